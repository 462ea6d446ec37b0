/*
 * Lists skill titles with icons, each row expandable to show its sub-items. titles, icons and
 * subItems are parallel arrays indexed by position, and the length of titles gives the count. Each
 * row is inflated once and cached, so its open state survives scrolling. The wanted state is a
 * Boolean tag on the clickable header, the arrow's tag records the state last drawn, and
 * updateOpen redraws only when they differ. Tapping a sub-item posts MSG_SKILLS_ITEM to
 * MainActivity's UI handler.
 */
package com.dranolor.matt.data;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranolor.matt.MainActivity;
import com.dranolor.matt.R;

public class SkillsAdapter extends BaseAdapter {	
	

	String[] titles;
	String[][] subItems;
	int[] icons;
	
	private MainActivity mainActivity;

    private SparseArray<View> viewsCache = new SparseArray<View>();
	
    public SkillsAdapter(MainActivity activity, int[] icons, String[] titles, String[][] subItems)
        {
                mainActivity = activity;
                this.titles = titles;
                this.subItems = subItems;
                this.icons = icons;
        }

	public int getCount() {
		return titles.length;
	}

	public Object getItem(int position) 
        {
		// Neither getItem nor getItemId identifies a row; rows are told apart only by their
		// position.
		return null;
	}

	public long getItemId(int position) 
        {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewGroup v = (ViewGroup) loadFromCache(position);
		if ( v == null ){
			v = createItem(position);	
			viewsCache.put(position, v);
			
		}
		Log.d("SA", "update new view, " + position);
		ViewGroup vg = (ViewGroup) v.findViewById(R.id.click_skill_item);
		// Runs on every getView; on a fresh row both tags are false, so nothing is redrawn.
		updateOpen(vg);
		
		return v;
	}
	
	// syncs the arrow icon and sub-item visibility with the open flag stored in the clickable's tag
	private void updateOpen(ViewGroup vg){
		// Both tags are unboxed, so they must already hold Booleans, as createItem sets them.
		boolean vgOpen = (Boolean) vg.getTag();
		ImageView iv = (ImageView) vg.findViewById(R.id.skill_item_arrow);
		boolean ivOpen = (Boolean) iv.getTag();
		// The sub-item container is a sibling of the header, so it is looked up from the header's
		// parent.
		ViewGroup vgSubItems = (ViewGroup) ((ViewGroup) vg.getParent()).findViewById(R.id.root_skill_subitem);
		 if ( vgOpen != ivOpen ){
         	if ( vgOpen ){
         		iv.setImageResource(R.drawable.arrow_opened);
         		vgSubItems.setVisibility(View.VISIBLE);
         	}else{
         		iv.setImageResource(R.drawable.arrow_closed);
         		vgSubItems.setVisibility(View.GONE);
         	}
         	iv.setTag(vgOpen);
         }
	}
	
	 public ViewGroup createItem( int position ) 
		{
			Log.d("SA", "create new view, " + position);
			ViewGroup v = (ViewGroup) View.inflate(mainActivity, R.layout.skill_item, null);
			TextView tv = (TextView) v.findViewById(R.id.skill_item_topic);
			tv.setText(titles[position]);
			
			ImageView ivIcon = (ImageView) v.findViewById(R.id.skill_item_icon);
			ivIcon.setImageResource(icons[position]);
			
			final ViewGroup vg = (ViewGroup) v.findViewById(R.id.click_skill_item);
			vg.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                        Log.d("SA", "onClick");
                                        // The flip goes into the tag first, and updateOpen then
                                        // sees it differ from the arrow's tag and redraws.
                                        boolean open = !(Boolean) vg.getTag();
                                        vg.setTag(open);
                                        updateOpen(vg);
                                }
			});
			vg.setTag(Boolean.FALSE);
			
			ImageView iv = (ImageView) v.findViewById(R.id.skill_item_arrow);
			iv.setTag(Boolean.FALSE);
			
			ViewGroup vgRootSubItems = (ViewGroup) v.findViewById(R.id.root_skill_subitem);
			for ( int i = 0; i < subItems[position].length; i++ ){
				ViewGroup vgSubItem = (ViewGroup) View.inflate(mainActivity, R.layout.skill_subitem, null);
				TextView tvSub = (TextView) vgSubItem.findViewById(R.id.skill_subitem_topic);
				tvSub.setText(subItems[position][i]);
				// When the container already holds a child from the layout, each sub-item goes in
				// just before that last child, which keeps the sub-items in array order above it.
				vgRootSubItems.addView(vgSubItem, vgRootSubItems.getChildCount() - 1);
				ViewGroup vgClickable = (ViewGroup) vgSubItem.findViewById(R.id.skill_subitem_click);
				final int itemId = position;
				final int subitemId = i;
				vgClickable.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Handler h = MainActivity.getUIHandler();
						// The ids are packed in base 100: position 3, sub-item 2 sends 302, which
						// decodes uniquely only while a row has fewer than 100 sub-items.
						h.sendMessage(Message.obtain(h, MainActivity.MSG_SKILLS_ITEM, new Integer(itemId * 100 + subitemId)));
					}
		        });
			}
			return v;
		}
	
    private View loadFromCache(int position){
    	return viewsCache.get(position);
    }
}
