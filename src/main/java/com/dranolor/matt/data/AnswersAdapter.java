/*
 * Feeds a gallery with one page per SpeechFrame: the frame's question above or beside its answer,
 * which is rendered from HTML. getView inflates the page, places both containers by orientation,
 * makes MainActivity the click and touch listener of the page and both text views, and writes the
 * containers back onto the frame. setHtml fetches remote images on worker threads into the images
 * map and calls notifyDataSetChanged when one arrives, so the page is built again with it. Link
 * spans become CustomClickableSpan so that link clicks reach MainActivity's handler.
 */
package com.dranolor.matt.data;

import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.URLSpan;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranolor.assistant.view.MyLinkMovementMethod;
import com.dranolor.matt.CommonHelper;
import com.dranolor.matt.MainActivity;
import com.dranolor.matt.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Vector;

public class AnswersAdapter extends BaseAdapter {
	
	static final String TAG = AnswersAdapter.class.getSimpleName();

	private final MainActivity mainActivity;
	
	/**
	 * The caller's vector itself is kept, so getCount and getView see its current contents.
	 */
	private Vector<SpeechFrame> speechFrames;
	
	private SparseArray<ViewGroup> viewsCache = new SparseArray<ViewGroup>();

	private SparseArray<String> textCache = new SparseArray<String>();

	/**
	 * The answers' images by source, read and written on the UI thread; a source that is being
	 * fetched maps to null.
	 */
	private HashMap<String, Drawable> images = new HashMap<String, Drawable>();
	
	public AnswersAdapter(MainActivity mainActivity, Vector<SpeechFrame> speechFrames)
	{
		this.mainActivity = mainActivity;
		this.speechFrames = speechFrames;
	}

	public int getCount()
	{
		return speechFrames.size();
	}

	public Object getItem(int position)
	{
		return position;
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		boolean create = true;
		// a fresh item view is inflated for every call
		LinearLayout v = (LinearLayout) View.inflate(mainActivity, R.layout.gallery_item, null);

		v.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		v.setId(R.layout.gallery_item);
        SpeechFrame frame = speechFrames.get(position);

        v.setOnClickListener(mainActivity);
    	v.setOnTouchListener(mainActivity);
    	
        LinearLayout questionContainer = (LinearLayout) v.findViewById(R.id.question_container);
        // Landscape puts the question at bottom-right and the answer at bottom-left; portrait puts
        // the question at bottom-left and the answer at top-right.
        if ( MainActivity.getCurrentOrientation() == Configuration.ORIENTATION_LANDSCAPE )
        	questionContainer.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
        else
        	questionContainer.setGravity(Gravity.LEFT | Gravity.BOTTOM);

        RelativeLayout answerContainer = (RelativeLayout) v.findViewById(R.id.answer_container);
        if ( MainActivity.getCurrentOrientation() == Configuration.ORIENTATION_LANDSCAPE )
        	answerContainer.setGravity(Gravity.LEFT | Gravity.BOTTOM);
        else
        	answerContainer.setGravity(Gravity.TOP | Gravity.RIGHT);

    	TextView tvAnswer = (TextView) v.findViewById(R.id.tv_answer);
    	// The position as tag lets a listener tell which frame a tapped view belongs to.
    	tvAnswer.setTag(new Integer(position));
    	tvAnswer.setId(R.id.tv_answer);
    	tvAnswer.setOnTouchListener(mainActivity);
    	tvAnswer.setLongClickable(false);
    	tvAnswer.setClickable(true);
    	tvAnswer.setOnClickListener(mainActivity);
    	
        TextView tvQuestion = (TextView) v.findViewById(R.id.tv_prev_question);
        tvQuestion.setOnTouchListener(mainActivity);
        tvQuestion.setTag(new Integer(position));
        tvQuestion.setClickable(true);
        tvQuestion.setText(frame.question);
        tvQuestion.setOnClickListener(mainActivity);
        
		if (frame.answer != null && frame.answer.length() > 0)
    	{
    		answerContainer.setVisibility(View.VISIBLE);
			if ( create || textCache.indexOfKey(position) < 0 || !textCache.get(position).equals(frame.answer) ){
	    		textCache.put(position, frame.answer);
	    		setHtml(position, tvAnswer);
			}
    	}
    	else
    	{
    		// A null or empty answer hides the answer box but keeps its space, while a hidden or
    		// empty question collapses its box with GONE.
    		answerContainer.setVisibility(View.INVISIBLE);
    	}

    	// frame.question must not be null here, since its length is read and it was already passed
    	// to setText.
    	if (!frame.hideQuestion && frame.question.length() != 0)
    	{
    		questionContainer.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		questionContainer.setVisibility(View.GONE);
    	}
        
		questionContainer.invalidate();
		answerContainer.invalidate();
		
    	// Each call replaces these with the containers of the view just built for the frame.
    	frame.vgAnswer = answerContainer;
        frame.vgQuestion = questionContainer;
        // The page's tag is its answer view.
        v.setTag(tvAnswer);
        
        return v;
	}
    
    /**
     * Renders the answer at pos as HTML. An image not fetched yet shows as null while imageGetter
     * fetches it on a thread of its own; once it is in, the answers are rendered again.
     */
    private void setHtml( int pos, TextView tv ){
    	// Blocking download, called only from the worker thread below; any failure, a malformed
    	// URL included, yields null.
    	final Html.ImageGetter imageGetter = new Html.ImageGetter() {
    		public Drawable getDrawable(String source) {
    			Drawable d = null;
				try {
					d = new BitmapDrawable(CommonHelper.getRemoteImage(new URL(source)));
					d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
    			return d;
    		}
    	};
    	Html.ImageGetter fetchedImageGetter = new Html.ImageGetter() {
    		public Drawable getDrawable(final String source) {
    			// containsKey rather than get: a source mapped to null is already being fetched,
    			// so no second thread starts for it.
    			if (!images.containsKey(source)) {
    				images.put(source, null);
    				new Thread(new Runnable() {
    					public void run() {
    						final Drawable d = imageGetter.getDrawable(source);
    						mainActivity.runOnUiThread(new Runnable() {
    							public void run() {
    								// a failed fetch is tried again at the next rendering
    								if (d == null) {
    									images.remove(source);
    								} else {
    									images.put(source, d);
    									// Rebuilding the pages calls setHtml again, and this time
    									// the stored drawable is returned at once.
    									notifyDataSetChanged();
    								}
    							}
    						});
    					}
    				}).start();
    			}
    			return images.get(source);
    		}
    	};

    	SpannableStringBuilder strHtml = (SpannableStringBuilder) Html.fromHtml(speechFrames.get(pos).answer, fetchedImageGetter, null);
    	URLSpan [] spans = strHtml.getSpans(0, strHtml.length(), URLSpan.class);
    	// With links, the link movement method handles taps on spans; without links, the text only
    	// scrolls.
    	if ( spans.length > 0 ){
    		tv.setMovementMethod(MyLinkMovementMethod.getInstance());
    		tv.setOnClickListener(mainActivity);
    	}else{
    		tv.setMovementMethod(ScrollingMovementMethod.getInstance());
    		tv.setOnClickListener(mainActivity);
    	}
    	// replace plain link spans with spans that route clicks through the UI handler
    	for ( URLSpan urlSpan: spans ){
    		// Start and end are read before removeSpan, because a removed span no longer has a
    		// range in the text.
    		int start = strHtml.getSpanStart(urlSpan);
    		int end = strHtml.getSpanEnd(urlSpan);
    		strHtml.removeSpan(urlSpan);
    		// Exclusive on both ends, so text inserted at either edge of the link is not part of
    		// it.
    		strHtml.setSpan(new CustomClickableSpan(urlSpan.getURL()), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    	}
    	tv.setText(strHtml);
    }
    
    private ViewGroup loadFromCache(int position){
    	return viewsCache.get(position);
    }
}
