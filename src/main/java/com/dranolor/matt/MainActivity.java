/*
 * Runs the assistant's single screen. The user types or speaks a question, sendQuestion posts it
 * to the bot server on a worker thread, and the reply is spoken, shown as a SpeechFrame in a
 * swipeable answer gallery, and may carry an instruction that processCommand turns into a phone
 * action such as dial, SMS, email, contact lookup, app launch, location or browser. Nearly all
 * view work goes through the static UIHandler, which worker and timer threads reach through
 * getUIHandler, so views are only touched on the main thread. The screen is a small state machine
 * (main, appearance, settings, skills, full browser). Its shared views (bottom bar, avatar,
 * gallery and one reused WebView) are moved between the landscape and portrait containers by
 * setMainView. Settings, the server key and the first-run flag are loaded in onCreate and saved in
 * onPause and onDestroy.
 */
package com.dranolor.matt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings.Secure;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.dranolor.assistant.view.AvatarView;
import com.dranolor.assistant.view.CustomWebView;
import com.dranolor.assistant.view.FriendlyGallery;
import com.dranolor.assistant.view.MainLayout;
import com.dranolor.contacts.ContactHelper;
import com.dranolor.contacts.Person;
import com.dranolor.matt.data.AnswersAdapter;
import com.dranolor.matt.data.ImageAdapter;
import com.dranolor.matt.data.SkillsAdapter;
import com.dranolor.matt.data.SpeechFrame;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself the click, touch and long-click listener for several child views: onClick
 * switches on the view id, and onTouch passes the event to the shared gesture detector.
 */
public class MainActivity extends Activity  implements OnClickListener, OnTouchListener, OnLongClickListener{
    /**
     * Created only in onActivityResult when the TTS data check passes, so it stays null where
     * voice data is missing, and every use first checks it for null; onDestroy shuts it down.
     */
    private static TextToSpeech mTts = null;
    static final String TAG						= MainActivity.class.getSimpleName();
    /**
     * Built in onCreate around MyGestureDetector and fed by onTouch, which is registered on the
     * avatar view and on the answer gallery.
     */
    static GestureDetector gestureDetector = null;
    /**
     * Created lazily in geoLocationOtherWay the first time the server asks for a location; the
     * location helpers below assume that has happened.
     */
    static LocationManager locationManager;
    /**
     * Request code passed to the speech recognizer and matched in onActivityResult. It has the
     * same value as MSG_HIDE_KEYBOARD, but the two never meet: one is an activity request code and
     * the other a Handler message code.
     */
    final static int VOICE_RECOGNITION_REQUEST_CODE = 1001;
    /**
     * The message object carries the emotion name string, which UIHandler hands to
     * avatarView.setAvatar along with the current avatar id.
     */
    public static final int MSG_SET_EMOTION			= 1006;
    /**
     * Request code for the TTS data check started at the end of initViews; the result decides
     * whether mTts is created or an install dialog is shown.
     */
    private static final int MY_DATA_CHECK_CODE = 5002;

    /**
     * Message codes read by UIHandler.handleMessage, which switches on msg.what, so every MSG_
     * value must stay distinct from the others, including MSG_SET_EMOTION and MSG_REQUEST_KEY
     * declared elsewhere in the class.
     */
    public static final int MSG_HIDE_KEYBOARD 					= 1001;
    public static final int MSG_SHOW_KEYBOARD					= 1002;
    public static final int MSG_SEND_TEXT 						= 1003;
    public static final int MSG_SHOW_PROGRESS 					= 1004;
    public static final int MSG_HIDE_PROGRESS 					= 1005;
    public static final int MSG_SET_TEXT 						= 1007;
    public static final int MSG_SET_SELECTION 					= 1008;
    public static final int MSG_UPDATE_GALLERY 					= 1009;
    public static final int MSG_START_STT 						= 1010;
    public static final int MSG_MOVE_BACK 						= 1011;
    public static final int MSG_MEASURE_ANSWER 					= 1012;
    public static final int MSG_SHOW_MINI_BROWSER 				= 1013;
    public static final int MSG_HIDE_MINI_BROWSER 				= 1014;
    public static final int MSG_SHOW_BROWSER 					= 1015;
    public static final int MSG_CLOSE_BROWSER 					= 1016;
    public static final int MSG_SHOW_AVATAR 					= 1017;
    public static final int MSG_HIDE_AVATAR 					= 1018;
    public static final int MSG_BROWSER_DATA 					= 1019;
    public static final int MSG_SEND_SILENT_TEXT 				= 1020;
    public static final int MSG_REQUEST_GEO 					= 1021;
    public static final int MSG_REMOVE_MINI_BROWSER 			= 1022;
    public static final int MSG_SHOW_HIDDEN_MINI_BROWSER 		= 1023;
    public static final int MSG_RESET_BACK 						= 1024;
    public static final int MSG_HIDE_QUESTION 					= 1025;
    public static final int MSG_PROCESS_URL 					= 1026;
    public static final int MSG_SET_BACKGROUND 					= 1027;
    public static final int MSG_SKILLS_ITEM 					= 1028;
    public static final int MSG_SHOWVIEW 					    = 1029;
    public static final int MSG_START_TTS 						= 1030;
    public static final int MSG_CONTACTS_LIST 					= 1031;


    /**
     * Background image views from the portrait and landscape layouts; setBackgroundId puts the
     * same decoded bitmap into both so that a rotation does not need a reload unless the drawable
     * differs.
     */
    private ImageView imBackgroundPort 					= null;
    private ImageView imBackgroundLand 					= null;
    /**
     * Besides showing the avatar, this view takes touches for gestures and clicks that start
     * speech recognition through the R.id.avatar case in onClick.
     */
    private AvatarView avatarView						= null;
    private ViewGroup vgAvatar      					= null;
    private Button btnMiniBrowserHide 					= null;
    private Button btnMiniBrowserShow 					= null;
    private Button btnMiniBrowserFull 					= null;
    /**
     * Inflated once in initViews and holding the hide, show and full buttons plus the WebView
     * host; setMainView moves it between the landscape and portrait containers.
     */
    private ViewGroup vgMiniBrowser 					= null;
    /**
     * The only WebView in the activity. createWebView builds it on first use and afterwards only
     * re-parents it, so the page, history and clients survive moves between the mini and the full
     * browser.
     */
    private WebView wvMiniBrowser   					= null;
    /**
     * Inner container of vgMiniBrowser that hosts the WebView when it is not in the full-screen
     * browser; hideMiniBrowser and showMiniBrowser toggle its visibility.
     */
    private ViewGroup vgBrowserContainerOnly			= null;
    private ViewGroup vgGallery         				= null;
    private ViewGroup vgBottom							= null;
    private ViewGroup vgGesture         				= null;
    private ViewGroup vgSettings 						= null;
    private ViewGroup vgSkills 							= null;
    private ViewGroup vgAppearance 						= null;
    private ViewGroup vgFullBrowser 					= null;
    private ListView listSkills							= null;

    /**
     * Containers from both orientation layouts are kept, so setMainView can detach shared views
     * from whichever one held them before and attach them to the one for the new orientation.
     */
    private ViewGroup vgContainerAvatarLand 			= null;
    private ViewGroup vgContainerGalleryLand 			= null;
    private ViewGroup vgContainerMiniBrowserLand        = null;
    private ViewGroup vgContainerAvatarPort 			= null;
    private ViewGroup vgContainerGalleryPort 			= null;
    private ViewGroup vgContainerMiniBrowserPort 		= null;
    private ViewGroup vgRootLand 						= null;
    private ViewGroup vgRootPort 						= null;
    private ViewGroup vgRootSkills 						= null;
    private ViewGroup vgRootSettings 					= null;
    private ViewGroup vgRootAppearance 					= null;
    /**
     * Decoded by setBackgroundId and shown in both background image views; it is recycled before
     * the next decode and in onDestroy, so no view may keep drawing it after either point.
     */
    @SuppressWarnings("unused")
    private Bitmap currentBackgroundBitmap 				= null;
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.d(TAG, "onWindowFocusChanged = " + hasFocus);
    }

    
    /**
     * Order matters here: the orientation is read before any layout is chosen, CookieSyncManager
     * is created before createWebView and setStiCookie use it, all layouts are inflated before
     * initViews wires them, and initViews must finish before onConfigurationChanged, which uses
     * the WebView and the containers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBA_8888);

        currentOrientation = getResources().getConfiguration().orientation;
        // Matching the two orientation fields means setBackgroundId reloads for a new id, not for
        // a change of orientation, until the configuration really changes.
        currentBackgroundOrientation = currentOrientation;

        CookieSyncManager.createInstance(this); 

        applicationListOtherWay = CommonHelper.getApplicationListOtherWay(this);

        androidID = Secure.getString(getContentResolver(),Secure.ANDROID_ID);
        // Devices that report no Android id use a fixed fallback, which requestKey then sends as
        // the deviceId parameter.
        if(androidID == null || androidID.trim().length() == 0)
            androidID = "emulator";
        gestureDetector = new GestureDetector(new MyGestureDetector());
        imm = ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE));
        // The handler is created on the main thread, so it runs on the main looper; every message
        // posted through getUIHandler from worker or timer threads is handled there.
        uiHandler   = new UIHandler();

        vgMainLand  = (ViewGroup) View.inflate(this, R.layout.main_land,   null);
        vgMainPort  = (MainLayout) View.inflate(this, R.layout.main_port,   null);
        
        vgAppearance= (ViewGroup) View.inflate(this, R.layout.appearance,   null);
        vgSettings  = (ViewGroup) View.inflate(this, R.layout.settings,   null);
        vgSkills    = (ViewGroup) View.inflate(this, R.layout.skills,   null);
        vgFullBrowser    = (ViewGroup) View.inflate(this, R.layout.full_browser,   null);

        initViews();
        // Called by hand to build the first screen: currentState starts at STATE_MAIN, so this
        // runs setMainView. Its setBackgroundId(-1) call only logs an out-of-range error, and the
        // saved background is applied by loadSettings on the next line.
        onConfigurationChanged(getResources().getConfiguration());
        loadSettings();

        // Contacts are read off the main thread into personList; processCommand calls
        // waitWhileContactsExtract, which joins this thread before it reads the list, so a lookup
        // never sees a half-filled list.
        requestPersonThread = new Thread(new Runnable() {
            public void run() {
                personList = ContactHelper.getContacts(MainActivity.this);
            }
        });
        requestPersonThread.start();
    }



    /**
     * Rebuilds whichever screen is current for the new orientation, reloads the background
     * drawable for that orientation, then queues resets for the background matrix and hint, avatar
     * visibility, gallery contents and the keyboard.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        currentOrientation = newConfig.orientation;
        // Focus is taken from the WebView first so the edit field can claim it before the views
        // are moved.
        wvMiniBrowser.clearFocus();

        if(editQuestion != null)
            editQuestion.requestFocusFromTouch();

        if(currentState == STATE_MAIN){
            setMainView();
        }

        if(currentState == STATE_APPEARANCE){
            setAppearanceView();
        }
        if(currentState == STATE_SETTINGS){
            setSettingsView();
        }
        if(currentState == STATE_SKILLS){
            setSkillsView();
        }
        if(currentState == STATE_BROWSER)
            setFullBrowserView();

        // Because currentOrientation has just changed, setBackgroundId sees a mismatch with
        // currentBackgroundOrientation and decodes the landscape or portrait drawable even though
        // the id is the same.
        setBackgroundId(currentBackgroundId);

        getUIHandler().sendEmptyMessage(MSG_RESET_BACK);
        getUIHandler().sendEmptyMessage(MSG_SHOW_AVATAR);
        getUIHandler().sendEmptyMessage(MSG_UPDATE_GALLERY);
        getUIHandler().sendEmptyMessage(MSG_HIDE_KEYBOARD);

        // Outside the full browser the WebView must not hold focus, otherwise typed keys and the
        // soft keyboard would go to the page instead of editQuestion.
        if(currentState != STATE_BROWSER){
            wvMiniBrowser.setFocusable(false);
            wvMiniBrowser.clearFocus();
            if(editQuestion != null)
                editQuestion.requestFocusFromTouch();
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * With full set (MSG_REMOVE_MINI_BROWSER) the mini browser containers and both buttons
     * disappear and only the avatar shows; without it (MSG_HIDE_MINI_BROWSER) the page is hidden
     * but a show button stays so the user can reopen it.
     */
    private void hideMiniBrowser(boolean full) {
        Log.d(TAG, "hide mini browser, full - " + full);
        vgContainerAvatarLand.setVisibility(View.VISIBLE);
        vgContainerAvatarPort.setVisibility(View.VISIBLE);
        if(full){
            vgContainerMiniBrowserLand.setVisibility(View.GONE);
            vgContainerMiniBrowserPort.setVisibility(View.GONE);
            btnMiniBrowserHide.setVisibility(View.GONE);
            btnMiniBrowserShow.setVisibility(View.GONE);
        }else{
            btnMiniBrowserHide.setVisibility(View.GONE);
            btnMiniBrowserFull.setVisibility(View.GONE);
            btnMiniBrowserShow.setVisibility(View.VISIBLE);
            vgBrowserContainerOnly.setVisibility(View.GONE);

            // The collapsed strip takes the avatar's current width in landscape and the full width
            // in portrait, where the mini browser sits in a row of its own.
            int width = avatarView.getWidth();
            if(currentOrientation == Configuration.ORIENTATION_PORTRAIT){
                width = LayoutParams.FILL_PARENT;
            }
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(width, LayoutParams.FILL_PARENT);
            llp.gravity = Gravity.LEFT;
            vgMiniBrowser.setLayoutParams(llp);
        }
    }

    //only for not full size mini browser
    private void showMiniBrowser(){
        // Does nothing when there is no current frame or the frame has no mini browser flag, so
        // selecting an ordinary answer never opens the browser.
        if(currentSpeechFrame != null){
            Log.d(TAG, "showMiniBrowser, has = " + currentSpeechFrame.hasShowMiniBrowser());
            if(currentSpeechFrame.hasShowMiniBrowser()){
                // The WebView is moved into the mini container first so the URL load posted below
                // targets a view that is already attached there.
                createWebView(vgBrowserContainerOnly);

                vgContainerAvatarLand.setVisibility(View.GONE);
                vgContainerAvatarPort.setVisibility(View.GONE);

                vgContainerMiniBrowserLand.setVisibility(View.VISIBLE);
                int miniBrowserWidth = (int) getResources().getDimension(R.dimen.mini_browser_width_land);
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(miniBrowserWidth, LayoutParams.FILL_PARENT);
                // In portrait the mini browser replaces the avatar in its slot, so it gets the
                // full width and the avatar's height; in landscape it gets the fixed width from
                // the dimension resource.
                if(currentOrientation == Configuration.ORIENTATION_PORTRAIT){
                    int avatarHeight = (int) getResources().getDimension(R.dimen.avatar_height);
                    llp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, avatarHeight);
                }

                llp.gravity = Gravity.LEFT;
                vgMiniBrowser.setLayoutParams(llp);

                vgContainerMiniBrowserPort.setVisibility(View.VISIBLE);

                btnMiniBrowserHide.setVisibility(View.VISIBLE);
                btnMiniBrowserShow.setVisibility(View.GONE);
                btnMiniBrowserFull.setVisibility(View.VISIBLE);
                vgMiniBrowser.setVisibility(View.VISIBLE);
                vgBrowserContainerOnly.setVisibility(View.VISIBLE);
                // The frame's data holds the URL that processCommand stored, still URL-encoded; it
                // is decoded here and loaded through MSG_BROWSER_DATA, which runs only after the
                // layout changes above.
                String data = URLDecoder.decode(currentSpeechFrame.data);
                Log.d(TAG, "show mini browser, url = " + data);
                getUIHandler().sendMessage(Message.obtain(getUIHandler(), MSG_BROWSER_DATA, data));
            }

        }
    }

    /**
     * The state is set before createWebView so the WebView is added with zero margins; it then
     * becomes focusable and takes focus on touch through browserTouchListenerIME so the keyboard
     * types into the page.
     */
    private void setFullBrowserView(){
        currentState = STATE_BROWSER;
        createWebView(vgFullBrowser);
        wvMiniBrowser.setFocusable(true);
        wvMiniBrowser.setOnTouchListener(browserTouchListenerIME);
        wvMiniBrowser.requestFocusFromTouch();
        setContentView(vgFullBrowser);
    }

    private void setAppearanceView(){
        setContentView(vgAppearance);
        currentState = STATE_APPEARANCE;
    }
    
    /**
     * The keyboard is hidden before the settings layout replaces the main one, so it does not stay
     * over the settings list.
     */
    private void setSettingsView(){

        getUIHandler().sendEmptyMessage(MSG_HIDE_KEYBOARD);        
        setContentView(vgSettings);
        currentState = STATE_SETTINGS;
    }

    private void setSkillsView(){
        setContentView(vgSkills);
        currentState = STATE_SKILLS;
    }

    
    /**
     * Rebuilds the main screen for the current orientation out of the shared views that initViews
     * inflated once.
     */
    private void setMainView(){
        Log.d(TAG, "setMainView");
        currentState = STATE_MAIN;

        // Each shared view is removed from both orientations' containers because it may sit in
        // either one from an earlier call, and Android's addView throws for a view that still has
        // a parent.
        vgContainerAvatarLand.removeView(vgAvatar);
        vgContainerAvatarPort.removeView(vgAvatar);

        vgContainerGalleryLand.removeView(vgGallery);
        vgContainerGalleryPort.removeView(vgGallery);
        vgContainerGalleryLand.removeView(vgGesture);
        vgContainerGalleryPort.removeView(vgGesture);

        vgRootLand.removeView(vgBottom);
        vgRootPort.removeView(vgBottom);
        
        // Moving the WebView back into the mini container also turns off its focus, so the edit
        // field keeps the input.
        createWebView(vgBrowserContainerOnly);
        wvMiniBrowser.setFocusable(false);
        wvMiniBrowser.clearFocus();
        editQuestion.requestFocusFromTouch();

        // While on the main screen any touch on the mini browser sends focus back to editQuestion
        // instead of the page.
        wvMiniBrowser.setOnTouchListener(browserTouchListenerClear);

        vgContainerMiniBrowserLand.removeView(vgMiniBrowser);
        vgContainerMiniBrowserPort.removeView(vgMiniBrowser);

        // In landscape the mini browser gets its fixed width, the avatar wraps its content, the
        // gallery and gesture layer fill their container, and the bottom bar is added to the
        // landscape root.
        if(currentOrientation == Configuration.ORIENTATION_LANDSCAPE){

            int miniBrowserWidth = (int) getResources().getDimension(R.dimen.mini_browser_width_land);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(miniBrowserWidth, LayoutParams.FILL_PARENT);
            llp.gravity = Gravity.LEFT;
            vgContainerMiniBrowserLand.addView(vgMiniBrowser,llp);

            vgContainerAvatarLand.addView(vgAvatar,new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT)
            );

            vgContainerGalleryLand.addView(vgGallery,new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
            if(vgGesture != null)
                vgContainerGalleryLand.addView(vgGesture,new LinearLayout.LayoutParams(
                        LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));

            vgRootLand.addView(vgBottom,new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));

            vgMainPort.setAvatarVisibility(View.VISIBLE);
            setContentView(vgMainLand);


        }else{
            // In portrait the avatar and the mini browser share the same avatar_height, so showing
            // one in place of the other keeps the layout height unchanged.
            int avatarHeight = (int) getResources().getDimension(R.dimen.avatar_height);

            vgContainerAvatarPort.addView(vgAvatar,new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT,avatarHeight));

            vgContainerMiniBrowserPort.addView(vgMiniBrowser,new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT,avatarHeight));


            vgContainerGalleryPort.addView(vgGallery,new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
            if(vgGesture != null)
                vgContainerGalleryPort.addView(vgGesture,new LinearLayout.LayoutParams(
                        LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
            vgRootPort.addView(vgBottom,new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));

            setContentView(vgMainPort);
        }
        // The edit field asks for focus again after setContentView, because switching the content
        // view can move focus elsewhere.
        editQuestion.requestFocus(View.FOCUS_DOWN);
        Log.d(TAG, "request focus - " + editQuestion.requestFocus());
    }






    /**
     * Wires every view and listener once per activity: skills list, background and avatar
     * galleries, answer gallery, bottom bar and mini browser. It ends by starting the TTS data
     * check whose result arrives in onActivityResult.
     */
    @SuppressWarnings("unused")
	private void initViews(){
        vgRootLand  = (ViewGroup) vgMainLand.findViewById(R.id.root);
        vgRootPort  = (ViewGroup) vgMainPort.findViewById(R.id.root);
        vgRootAppearance = (ViewGroup) vgAppearance.findViewById(R.id.root_appearance);
        vgRootSettings = (ViewGroup) vgSettings.findViewById(R.id.root_settings);
        vgRootSkills = (ViewGroup) vgSkills.findViewById(R.id.root_skills);

        // Icons, titles and item arrays are parallel, and their order must match the SKILL_
        // constants 0 to 9 that skills() switches on; SKILL_LOOKNICE, 10, is the one entry without
        // its own array here.
        int[] skillIcons = new int[]{R.drawable.icon_talk,R.drawable.icon_find,
                R.drawable.icon_call,R.drawable.icon_send,R.drawable.icon_update,
                R.drawable.icon_tellabout,R.drawable.icon_organize,R.drawable.icon_translate,
                R.drawable.icon_calculate,R.drawable.icon_chkin
        };
        String[] skillTitles = getResources().getStringArray(R.array.skill_titles);
        String[][] skillItems = {    getResources().getStringArray(R.array.skill_items_talk),
                getResources().getStringArray(R.array.skill_items_find),
                getResources().getStringArray(R.array.skill_items_call),
                getResources().getStringArray(R.array.skill_items_send),
                getResources().getStringArray(R.array.skill_items_update),
                getResources().getStringArray(R.array.skill_items_about),
                getResources().getStringArray(R.array.skill_items_organize),
                getResources().getStringArray(R.array.skill_items_translate),
                getResources().getStringArray(R.array.skill_items_calculate),
                getResources().getStringArray(R.array.skill_items_checkin)
        };
        listSkills = (ListView) vgRootSkills.findViewById(R.id.skills_scrolview);
        listSkills.setAdapter(new SkillsAdapter(this, skillIcons, skillTitles, skillItems));
        
        imBackgroundPort    = (ImageView)vgMainPort.findViewById(R.id.im_background);
        imBackgroundLand    = (ImageView)vgMainLand.findViewById(R.id.im_background);
        vgContainerMiniBrowserLand = (ViewGroup) vgRootLand.findViewById(R.id.container_mini_browser_with_buttons);        
        vgContainerMiniBrowserPort = (ViewGroup) vgRootPort.findViewById(R.id.container_mini_browser_with_buttons);        
        vgContainerGalleryLand = (ViewGroup) vgRootLand.findViewById(R.id.container_gallery);
        vgContainerGalleryPort = (ViewGroup) vgRootPort.findViewById(R.id.container_gallery);
        vgContainerAvatarLand = (ViewGroup) vgRootLand.findViewById(R.id.container_avatar);
        vgContainerAvatarPort = (ViewGroup) vgRootPort.findViewById(R.id.container_avatar);
        // These four layouts are inflated without a parent; setMainView attaches them to the
        // container for the current orientation.
        vgBottom            = (ViewGroup) View.inflate(this, R.layout.bottom_layout,   null);
        vgGallery           = (ViewGroup) View.inflate(this, R.layout.gallery_layout,   null);
        vgAvatar            = (ViewGroup) View.inflate(this, R.layout.avatar_layout,   null);
        vgMiniBrowser       = (ViewGroup) View.inflate(this, R.layout.mini_browser,   null);
        vgBrowserContainerOnly = (ViewGroup) vgMiniBrowser.findViewById(R.id.container_mini_browser_only);

        // The first call builds the WebView, since wvMiniBrowser is still null, so the listeners
        // below can refer to it.
        createWebView(vgBrowserContainerOnly);
        // Used in the full browser: on press or release the page takes focus if it lacks it, so
        // the soft keyboard types into web forms; returning false lets the WebView still handle
        // the touch.
        browserTouchListenerIME = new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    if (!v.hasFocus()) {
                        v.requestFocus();
                        v.requestFocusFromTouch();
                    }
                    break;
                }
                return false;
            }
        };
        // Used on the main screen: every press or release on the mini browser gives focus back to
        // editQuestion; returning false keeps scrolling and link taps working.
        browserTouchListenerClear = new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    Log.d(TAG, " " + "browserTouchListenerClear" + " " + v.hasFocus());
                    editQuestion.requestFocusFromTouch();
                    break;
                }
                return false;
            }
        };
        // The WebView starts without a touch listener; setMainView and setFullBrowserView install
        // the one that fits each screen.
        wvMiniBrowser.setOnTouchListener(null);
        btnMiniBrowserHide  = (Button) vgMiniBrowser.findViewById(R.id.hide_mini_browser);
        btnMiniBrowserShow  = (Button) vgMiniBrowser.findViewById(R.id.show_mini_browser);
        btnMiniBrowserFull  = (Button) vgMiniBrowser.findViewById(R.id.full_mini_browser);
        btnMiniBrowserShow.setOnClickListener(this);
        btnMiniBrowserHide.setOnClickListener(this);
        btnMiniBrowserFull.setOnClickListener(this);
        btMainSpeak         = (ImageButton) vgBottom.findViewById(R.id.btn_sayit);
        btMainSend          = (Button) vgBottom.findViewById(R.id.btn_sendit);
        
        btMainSpeak.setOnClickListener(this);
        btMainSend.setOnClickListener(this);

        // Swaps the microphone icon while the button is held; returning false lets the same touch
        // still produce the onClick that starts recognition.
        btMainSpeak.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    btMainSpeak.setImageResource(R.drawable.icon_microphone_2);
                }
                if(event.getAction() == MotionEvent.ACTION_UP){
                    btMainSpeak.setImageResource(R.drawable.icon_microphone_1);
                }
                return false;
            }
        });
        avatarView          = (AvatarView) vgAvatar.findViewById(R.id.avatar);
        avatarView.setOnTouchListener(this);
        avatarView.setOnClickListener(this);
        avatarView.setOnLongClickListener(this);
        
        editQuestion        = (EditText) vgBottom.findViewById(R.id.edit_question);
        editSetHint();
        // The cursor stays hidden until MSG_MOVE_BACK reports the keyboard open, and
        // MSG_RESET_BACK hides it again.
        editQuestion.setCursorVisible(false);
        editQuestion.setOnClickListener(this);
        // The send button is enabled only while the field holds at least one character, so an
        // empty question can't be sent from it.
        editQuestion.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {
                if(s.length() > 0){
                    btMainSend.setEnabled(true);
                }else{
                    btMainSend.setEnabled(false);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        // On release the keyboard is requested and any speech in progress is stopped; returning
        // false keeps the normal click and focus handling.
        editQuestion.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP){
                    getUIHandler().sendEmptyMessage(MSG_SHOW_KEYBOARD);
                    if(mTts != null && mTts.isSpeaking())
                        mTts.stop();
                    
                }
                return false;
            }
        });

        // The adapter reads the static speechFrames vector directly; code that appends a frame
        // follows up with MSG_SET_SELECTION, whose notifyDataSetChanged makes the gallery pick up
        // the new entry.
        answerGallery       = (FriendlyGallery)  vgGallery.findViewById(R.id.gallery);

        answerGallery.setAdapter(answersAdapter = new AnswersAdapter(this, speechFrames));
        answerGallery.setOnTouchListener(this);

        // Settings rows go through onClick: list_speaktous opens an email draft and list_about
        // opens an external browser.
        ViewGroup vgItemSpeaktous = (ViewGroup) vgRootSettings.findViewById(R.id.list_speaktous);
        vgItemSpeaktous.setOnClickListener(this);
        ViewGroup vgItemAbout = (ViewGroup) vgRootSettings.findViewById(R.id.list_about);
        View commentView = vgRootSettings.findViewById(R.id.list_comment);
        System.out.println(commentView);
        vgItemAbout.setOnClickListener(this);
        
        
        //create background gallery;
        Integer[] backIds = new Integer[]{
                R.drawable.back3_land_th,
                R.drawable.back3_land_th,
                R.drawable.back3_land_th,
                R.drawable.back3_land_th,
                R.drawable.back3_land_th,
                -1
        };

        //set select background, and fade true/false
        backGallery = (Gallery) vgRootAppearance.findViewById(R.id.gallery_background);
        backGallery.setHorizontalFadingEdgeEnabled(false);
        // The thumbnails are indexed like BACK_IDS_LAND and BACK_IDS_PORT, so the selected
        // position becomes the background id, and the last, -1 entry picks the transparent
        // background in setBackgroundId.
        ImageAdapter adapter = new ImageAdapter(this, backIds, ScaleType.FIT_XY, this);
        adapter.setSize(getResources().getDimensionPixelSize(R.dimen.image_gallery_size_x), getResources().getDimensionPixelSize(R.dimen.image_gallery_size_y));
        backGallery.setAdapter(adapter);


        // Selection is debounced: each new position cancels the pending task and schedules another
        // one 500 ms later, so scrolling across several thumbnails within half a second decodes
        // only the last. The timer thread posts MSG_SET_BACKGROUND so the decode happens on the
        // main thread.
        backGallery.setOnItemSelectedListener(new OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long rowId) {
                final int id = position;

                if(taskBack != null){
                    taskBack.cancel();
                }
                // purge drops cancelled tasks from the timer's queue so repeated scrolling does
                // not pile them up.
                timerBack.purge();
                taskBack = new TimerTask() {
                    public void run() {
                        getUIHandler().sendMessage(Message.obtain(getUIHandler(), MSG_SET_BACKGROUND, new Integer(id)));

                    }
                };
                timerBack.schedule(taskBack, 500L);

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }

        });        



        
        avatarGallery = (Gallery) vgRootAppearance.findViewById(R.id.gallery_avatar);
        avatarGallery.setHorizontalFadingEdgeEnabled(false);
        // Positions in this gallery are avatar ids; selecting one swaps the avatar and keeps the
        // emotion it currently shows.
        ImageAdapter avatarAdapter = new ImageAdapter(this, AvatarView.AVATAR_ICON_IDS, ScaleType.CENTER_INSIDE, this);
        avatarAdapter.setSize(getResources().getDimensionPixelSize(R.dimen.image_gallery_size_x), getResources().getDimensionPixelSize(R.dimen.image_gallery_size_y));
        avatarGallery.setAdapter(avatarAdapter);

        avatarGallery.setOnItemSelectedListener(new OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long rowId) {
                avatarView.setAvatar(position, avatarView.getEmotionId());
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }

        });  

        // Each item view's tag is an inner view whose own tag is the frame's index in
        // speechFrames. The selected frame becomes current, its emotion is applied, and its mini
        // browser comes back collapsed, or is removed if it has none.
        answerGallery.setOnItemSelectedListener(new OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position,
                    long rowId) {


                Log.d(TAG, "answerGallery.onItemSelected, arg2 = " + position);
                currentAnswerView = view;
                if(currentAnswerView != null){
                    View v = (View) currentAnswerView.getTag();
                    if(v != null){
                        Integer idx = (Integer) v.getTag();
                        if(idx != null){
                            currentSpeechFrame = speechFrames.get(idx);
                            getUIHandler().sendMessage(Message.obtain(getUIHandler(), MSG_SET_EMOTION, currentSpeechFrame.emotion));
                            if(currentSpeechFrame.hasShowMiniBrowser()){
                                getUIHandler().sendEmptyMessage(MSG_SHOW_HIDDEN_MINI_BROWSER);
                            }else{
                                getUIHandler().sendEmptyMessage(MSG_REMOVE_MINI_BROWSER);
                            }
                        }

                    }

                }

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }

        });  

        // Sends when the key event carries the editor-action flag or is Enter. A null event sends
        // nothing, and returning false leaves the default editor handling in place.
        editQuestion.setOnEditorActionListener(new OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.d(TAG, "onEditorAction, actionId = " + actionId);
                boolean send = false;
                if (event != null) {
                    if (event.getFlags() == KeyEvent.FLAG_EDITOR_ACTION
                            || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        send = true;
                    }
                }
                if (send && v.getText().length() > 0) {
                    getUIHandler().sendMessage(Message.obtain(getUIHandler(),
                            MSG_SEND_TEXT, editQuestion.getText().toString()));
                }
                if (editQuestion.getText().length() > 0) {
                    btMainSend.setEnabled(true);
                } else {
                    btMainSend.setEnabled(false);
                }

                return false;
            }
        }); 

        // If any activity handles speech recognition the microphone button shows and the send
        // button is hidden; otherwise the send button is the only way to submit. MSG_MOVE_BACK and
        // MSG_RESET_BACK later swap them only when recognition is supported.
        PackageManager pm = getPackageManager();
        
        List<ResolveInfo> activities = pm.queryIntentActivities(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);

        if (activities.size() != 0) {
            bSpeechToTextSupport = true;
            btMainSend.setVisibility(View.GONE);
        } else {
            bSpeechToTextSupport = false;
            btMainSpeak.setVisibility(View.GONE);
        }      
        
        //check and install tts
        Intent checkIntent = new Intent();
        // Asks the TTS engine whether voice data is present; onActivityResult with
        // MY_DATA_CHECK_CODE either creates mTts or offers to install the data.
        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);

    }

    
    public WebView getBrowser(){
        return wvMiniBrowser;
    }
    // small mini browser or full size
    private void createWebView(ViewGroup vg){
        // Keeps exactly one WebView. The first call creates it with the shared web and chrome
        // clients; every call detaches it from both possible hosts and adds it to vg with no
        // margins in the full browser, or 6 px at the sides and 10 px top and bottom elsewhere.
        Log.d(TAG, "createWebView");
        if(wvMiniBrowser != null){
            String URL = wvMiniBrowser.getOriginalUrl();
            Log.d(TAG, "last time url URL " + URL);
        }

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        // currentState must already hold the target state when this runs, which is why
        // setFullBrowserView assigns it before the call.
        if(currentState == STATE_BROWSER)
            lp.setMargins(0, 0, 0, 0);
        else
            lp.setMargins(6, 10, 6, 10);
        
        vgBrowserContainerOnly.removeView(wvMiniBrowser);
        vgFullBrowser.removeView(wvMiniBrowser);
        if(wvMiniBrowser == null){
            wvMiniBrowser = new CustomWebView(this);
            wvMiniBrowser.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            
            wvMiniBrowser.setWebViewClient(helloWebViewClient);
            wvMiniBrowser.setWebChromeClient(helloWebChromeClient);
        }    
        if(currentState != STATE_BROWSER){        	
            wvMiniBrowser.setFocusable(false);
            wvMiniBrowser.clearFocus();
            if(editQuestion != null)
                editQuestion.requestFocusFromTouch();
        }    
        
        // Cookies are synced before the WebView is attached, so a key cookie set by setStiCookie
        // is in the store before the next page load.
        CookieSyncManager.getInstance().sync();
        
        vg.addView(wvMiniBrowser, lp);
    }

    /**
     * Appearance goes back to settings, while the browser, settings and skills screens return to
     * the main screen. On the main screen the home screen is launched and the activity is not
     * finished, so the conversation is still there on return.
     */
    @SuppressWarnings("static-access")
	@Override
    public void onBackPressed() {
        if(currentState == STATE_BROWSER){
            setMainView();
        }else if(currentState == STATE_SETTINGS){
            setMainView();
        }else if(currentState == STATE_APPEARANCE){
            setSettingsView();
        }else if(currentState == STATE_SKILLS){
        	setMainView();
        }else{
            quitActivityWithoutFinish();
        }
    }


    /**
     * Adds a frame for the question right away and gets the answer on a worker thread. A question
     * starting with "##" is answered locally: "##3" gives "Test.Test.Test." with a happy emotion
     * and no network call, and a suffix that is not a number gives zero repetitions.
     */
    protected void sendQuestion(String text, boolean silent, JSONObject jObject){
        Log.d(TAG, "begin send question, text = " + text);

        if(text.startsWith("##")){
            int num = parseIntOrDefault(text.substring(2), 0);
            String answer = "";
            for(int i = 0;i < num;i++){
                answer += "Test.";
            }
            speechFrames.add(new SpeechFrame(answer, text, "happy"));
            getUIHandler().sendMessage(Message.obtain(getUIHandler(), MSG_SET_SELECTION, new Integer(speechFrames.size() - 1)));
        }else{

            Log.d(TAG, "update gallery (empty answer)...");
            // The placeholder frame has no answer yet; silent questions store no question text and
            // set hideQuestion, so no question bubble shows for them.
            currentSpeechFrame = new SpeechFrame(null, silent ? "" : text, null);
            if(silent)
                currentSpeechFrame.hideQuestion = true;
            speechFrames.add(currentSpeechFrame);
            // Selecting the newest frame, removing any mini browser and showing the progress
            // dialog all happen before the request starts, so the user sees the pending frame
            // while waiting.
            getUIHandler().sendMessage(Message.obtain(getUIHandler(), MSG_SET_SELECTION, new Integer(speechFrames.size() - 1)));
            getUIHandler().sendEmptyMessage(MSG_REMOVE_MINI_BROWSER);
            getUIHandler().sendEmptyMessage(MSG_SHOW_PROGRESS);

            new Thread(new Runnable() {
                // this question's frame: the static one moves on when the UI thread sends the next question
                final SpeechFrame currentSpeechFrame = MainActivity.currentSpeechFrame;
                public void run() {
                    
                    try {
                        Log.d(TAG, "start request, silent " + silent);
                        // The key is fetched only when none is stored, which happens on the first
                        // question after install or when no key was saved.
                        if(stiKey == null)
                            requestKey();
                        
                        // The request carries the question as query, "silent" as type for hidden
                        // questions, any extra JSON as data, and the bot id.
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("query", text);
                        if(silent)
                            params.put("type", "silent");
                        if(jObject != null)
                            params.put("data", jObject.toString());

                        params.put("botid", BOT_ID);
                        
                        String url = BASE_URL_PREFIX + BASE_URL_DOMAIN_ONLY + BASE_URL_PORT + URL_QUESTION_POSTFIX;
                        String response = CommonHelper.makeHTTPRequest(MainActivity.this, url, params, stiKey);
                        Log.d(TAG, "process request result = " + response);
                        String answer = "";

                        String currentEmotion = "";

                        String errorCode = "unknown";
                        // A server error code of "003" makes the worker fetch a new key and send
                        // the same request once more; any other code goes on to normal parsing.
                        if(response != null){
                            errorCode = JSONHelper.getStringInObject(response, "error", "code");
                            if(errorCode != null && errorCode.equals("003")){
                                requestKey();
                                response = CommonHelper.makeHTTPRequest(MainActivity.this, url, params, stiKey);
                            }
                        }

                        // From here on jObject names the parsed response; it hides the method
                        // parameter of the same name.
                        JSONObject jObject;
                        if(response != null){
                            jObject = new JSONObject(response);
                            // An error object turns into the answer text as the server's message
                            // followed by ". Code = " and the error code read earlier; otherwise
                            // the reply field is the answer.
                            if(!jObject.isNull("error")){
                                answer = jObject.getJSONObject("error").getString("message") + ". Code = " + errorCode;
                            }else{
                                answer = jObject.getString("reply");
                            }

                            final String fAnswer	= answer;

                            JSONObject predicates = null;
                            if(!jObject.isNull("predicates")){
                                predicates = jObject.getJSONObject("predicates");
                            }
                            Log.d(TAG, "JSONObject predicates =" + predicates);
                            if(predicates != null){
                                if(!predicates.isNull("emotion")){
                                    currentEmotion = predicates.getString("emotion");
                                }
                            }

                            // An instruction is run on this worker thread before the answer is
                            // spoken, so any messages it posts, such as opening a browser, are
                            // queued ahead of MSG_START_TTS. processCommand may block here while
                            // contacts are still loading.
                            if(!jObject.isNull("instruction")){
                                JSONObject instruction = jObject.getJSONObject("instruction");
                                Log.d(TAG, "JSONObject instruction =" + instruction);
                                String currentData  = "";
                                if(!instruction.isNull("data")){
                                    currentData = instruction.getString("data");
                                }
                                
                                if(!instruction.isNull("name")){
                                    currentSpeechFrame.instruction = instruction.getString("name");
                                    currentSpeechFrame.data = currentData;
                                    processCommand(currentSpeechFrame.instruction, currentSpeechFrame.data, currentSpeechFrame);
                                }
                            }                        
                            startTTS(fAnswer);
                            // Answer and emotion are written into the frame captured for this
                            // question, not the static current frame, so a later question can't
                            // receive this reply.
                            currentSpeechFrame.answer = answer;
                            currentSpeechFrame.emotion = currentEmotion;
                            Log.d(TAG, "update gallery (real answer)...");
                        }else{
                            // With no response at all the frame shows the HTTP helper's last error
                            // text and a sad emotion.
                            currentSpeechFrame.answer = CommonHelper.getLastErrorString();
                            currentSpeechFrame.emotion = "sad";
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        currentSpeechFrame.answer = CommonHelper.getRandomServerError(MainActivity.this);
                        currentSpeechFrame.emotion = "surprised";
                    }

                    // These five messages are sent on every path: emotion, selection of the newest
                    // frame, clearing the input field, measuring the answer and hiding the
                    // progress dialog.
                    getUIHandler().sendMessage(Message.obtain(getUIHandler(), MSG_SET_EMOTION, currentSpeechFrame.emotion));
                    getUIHandler().sendMessage(Message.obtain(getUIHandler(), MSG_SET_SELECTION, new Integer(speechFrames.size() - 1)));
                    getUIHandler().sendMessage(Message.obtain(getUIHandler(), MSG_SET_TEXT, ""));
                    getUIHandler().sendEmptyMessage(MSG_MEASURE_ANSWER);
                    getUIHandler().sendEmptyMessage(MSG_HIDE_PROGRESS);
                }
            }).start();
        }
    }
    
    /**
     * Speech is queued only when a TTS engine exists and the user has not muted it from the menu.
     */
    private void startTTS(String fAnswer){
        if(mTts != null && bTextToSpeech){
            getUIHandler().sendMessage(Message.obtain(getUIHandler(), MSG_START_TTS, fAnswer));
        }
    }

    public void onClick(View v) {
        Log.d(TAG, "onClick, id - " + v.getId());
        switch(v.getId()){
        // Taps on gallery items toggle the keyboard, but a tap within 500 ms of a fling is
        // ignored, so a swipe that ends on an item is not taken as a tap.
        case R.layout.gallery_item:
            if(SystemClock.uptimeMillis() - lastTimeFlingHappens > 500L){
                // In portrait the portrait layout tracks whether the keyboard is open, so a tap
                // closes it; otherwise the tap opens it.
                if(currentOrientation == Configuration.ORIENTATION_PORTRAIT && vgMainPort.mKeyboardOpen){
                    getUIHandler().sendEmptyMessage(MSG_HIDE_KEYBOARD);
                }else{
                    getUIHandler().sendEmptyMessage(MSG_SHOW_KEYBOARD);
                }
            }
            break;
            case R.id.avatar:
            case R.id.btn_sayit:
                getUIHandler().sendEmptyMessage(MSG_START_STT);
                break;
            case R.id.btn_sendit:
                if(editQuestion.length() > 0){
                    getUIHandler().sendMessage(Message.obtain(getUIHandler(), MSG_SEND_TEXT, editQuestion.getText().toString()));
                }
                break;
            // A tap within 500 ms after the time given to blockNextClickOnAnswer is swallowed; the
            // block is cleared after any tap, so it affects at most one click.
            case R.id.tv_answer:
                Log.d(TAG, "click on answer baloon");
                boolean skip = false;
                long cTime = SystemClock.uptimeMillis();
                if(skipAnswerClickTime > 0L && cTime - skipAnswerClickTime < 500L)
                    skip = true;
                
                skipAnswerClickTime = -1L;
                if(!skip){
                    if(currentOrientation == Configuration.ORIENTATION_PORTRAIT && vgMainPort.mKeyboardOpen){
                        getUIHandler().sendEmptyMessage(MSG_HIDE_KEYBOARD);
                    }else{
                        // Toggles whether the current frame's question is hidden; hideQuestion
                        // refreshes the gallery only when the value really changes.
                        hideQuestion(!currentSpeechFrame.hideQuestion);
                    }
                }
                
                break;
            // The view's tag holds the frame index; that frame's question is copied into the edit
            // field and the keyboard opened, so it can be edited and asked again.
            case R.id.tv_prev_question:
                if(currentOrientation == Configuration.ORIENTATION_PORTRAIT && vgMainPort.mKeyboardOpen){
                    getUIHandler().sendEmptyMessage(MSG_HIDE_KEYBOARD);
                }else{
                    String text = speechFrames.get((Integer)v.getTag()).question;
                    getUIHandler().sendMessage(Message.obtain(getUIHandler(), MSG_SET_TEXT, text));
                    getUIHandler().sendEmptyMessage(MSG_SHOW_KEYBOARD);
                }
                break;
            case R.id.hide_mini_browser:
                getUIHandler().sendEmptyMessage(MSG_HIDE_MINI_BROWSER);
                break;
            case R.id.show_mini_browser:
                getUIHandler().sendEmptyMessage(MSG_SHOW_MINI_BROWSER);
                break;
            case R.id.full_mini_browser:
                // Moves the mini browser's page into the full-screen browser without reloading it,
                // because the same WebView is re-parented.
                setFullBrowserView();
                break;
            case R.id.list_speaktous:
                getUIHandler().sendEmptyMessage(MSG_HIDE_KEYBOARD); 
                CommonHelper.showEmail(MainActivity.this,"feedback@assistant.example","Hello, Assistant! I'm chatting with Matt.","" );
                break;                
            case R.id.list_about:
                CommonHelper.showBrowser(MainActivity.this,"http://assistant.example");
                break;                
        }

    }
    
    /**
     * Handles two request codes: the recognizer result becomes a normal question, and the TTS
     * check result either creates the engine or offers to install voice data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE &&  resultCode == RESULT_OK) {
            // Only the first, best match is used; with an empty list an empty string is still sent
            // as the question.
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            StringBuilder result = new StringBuilder();
            if(matches.size() > 0){
                result.append(matches.get(0) );
            }
            getUIHandler().sendMessage(Message.obtain(getUIHandler(), MSG_SEND_TEXT, result.toString()));

        }
        if (requestCode == MY_DATA_CHECK_CODE) {
          if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
              // The engine is created without an init listener.
              mTts = new TextToSpeech(this, null);
          }
          else {
              // missing data, install it
              AlertDialog.Builder builder = new AlertDialog.Builder(this);
              builder.setMessage("You want install speech to text package?")
              .setCancelable(false)
              .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
              Intent installIntent = new Intent();
              installIntent.setAction(
                  TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
              startActivity(installIntent);
                      dialog.cancel();
                  }
              })
              .setNegativeButton("No", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                      dialog.cancel();
                  }
              });
              AlertDialog alert = builder.create();
              alert.show();
          }
        }  
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Inflates the root menu only on the first call and keeps it in mMenu; later calls add nothing
     * and only return true so the menu can show.
     */
    @SuppressWarnings("static-access")
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(mMenu == null){
            getMenuInflater().inflate(R.menu.root, menu);
            mMenu = menu;
        }else{
            menu = mMenu;
        }
        return true;
    }
    
    /**
     * The menu opens only on the main screen, where the speech item's icon and title are set to
     * match bTextToSpeech; in other states this returns false and nothing shows.
     */
    @SuppressWarnings("static-access")
	@Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        boolean valid = false;
        if(currentState == STATE_MAIN){
            menu.findItem(R.id.mi_speech).setIcon(bTextToSpeech ? R.drawable.menu_nomute : R.drawable.menu_mute);
            menu.findItem(R.id.mi_speech).setTitle(bTextToSpeech ? "Speech is ON" : "Speech is OFF");
            valid = super.onMenuOpened(featureId, menu);
        }
        return valid;
    }
    
    /**
     * The keyboard is hidden for every item. Share builds its text from the current frame and
     * strips HTML through processText, and the speech item flips the flag that startTTS checks.
     */
    @SuppressWarnings("static-access")
	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean valid = false;
        getUIHandler().sendEmptyMessage(MSG_HIDE_KEYBOARD);
        switch (item.getItemId()) {
            case R.id.mi_setting:
                setSettingsView();
                valid = true;
                break;
            case R.id.mi_share:
                if(currentSpeechFrame != null)
                    CommonHelper.showShareDialog(this, getResources().getText(R.string.dlg_title_share).toString(), processText("I said: \"" + currentSpeechFrame.question + "\". Matt answered: \"" + currentSpeechFrame.answer + "\""));
                valid = true;
                break;
            case R.id.mi_speech:
                bTextToSpeech = !bTextToSpeech;
                valid = true;
                break;
                default:
                    valid = super.onMenuItemSelected(featureId, item);
                    break;
        }
        return valid;
    }
    
    /**
     * Saves settings first, then releases the TTS engine, avatar animation, background bitmap and
     * cookie sync, and cancels both timers so their threads end with the activity.
     */
    @Override
    protected void onDestroy() {
        saveSettings();
        if (mTts != null) {
            mTts.shutdown();
        }
        if(avatarView != null)
            avatarView.stopAnimation();
        
        if(currentBackgroundBitmap != null)
            currentBackgroundBitmap.recycle();
        
        CookieSyncManager.getInstance().stopSync();
        killTimer.cancel();
        timerBack.cancel();
        
        super.onDestroy();
    }
    
    /**
     * Restarts the avatar animation and cookie sync, then cancels the pending finish that onPause
     * scheduled.
     */
    @SuppressWarnings("static-access")
	@Override
    protected void onResume() {
        if(avatarView != null)
            avatarView.startAnimation();

        CookieSyncManager.getInstance().startSync();
        
        super.onResume();   
        if(killTask != null)  
            killTask.cancel();
        killTimer.purge();

        // Launch actions are checked in order: a widget text request opens the keyboard after 300
        // ms, a widget speak request sends resumeData as a question, the first run after install
        // sends the install greeting, and any other first resume sends the normal greeting. Each
        // path clears the flags so it happens at most once.
        if(resumeCode == WIDGET_TEXT_REQUEST_CODE){
            firstRun = false;
            firstResume = false;
            getUIHandler().sendEmptyMessageDelayed(MSG_SHOW_KEYBOARD, 300L);
        }else if(resumeCode == WIDGET_SAYIT_REQUEST_CODE){
            firstRun = false;
            firstResume = false;
            if(resumeData != null){
                getUIHandler().sendMessage(Message.obtain(getUIHandler(), MSG_SEND_TEXT, resumeData));
            }
        }else if(firstRun){
            firstRun = false;
            firstResume = false;
            // Greetings are sent silently with device information as the extra data, so no
            // question bubble shows for them.
            sendQuestion(START_QUESTION_AFTER_INSTALL, true, JSONHelper.getDeviceInfo( this));
        }else if(firstResume){
            firstResume = false;
            sendQuestion(START_QUESTION, true, JSONHelper.getDeviceInfo( this));
        }
        // The code is reset so a later ordinary resume does not repeat the widget action.
        resumeCode = RESUME_EMPTY_CODE;
    }
    
    @SuppressWarnings("static-access")
	@Override
    protected void onPause() {
        // Cookies and settings are flushed, then a task is scheduled to finish the activity after
        // 1,200,000 ms, which is 20 minutes; onResume cancels it, so only an activity left paused
        // that long is closed.
        CookieSyncManager.getInstance().sync();
        saveSettings();
        if(avatarView != null)
            avatarView.stopAnimation();
        killTask = new TimerTask() {

            public void run() {
                finish();
            }
        }; 
        killTimer.schedule(killTask, 1200000L);
        super.onPause();
    }

    //avatars and backgrounds
    public int getAvatarId(){
        // Reads straight from avatarView, so it assumes initViews has run.
        return avatarView.getAvatarId();
    }



    public int getBackgroundId(){
        return currentBackgroundId;
    }

    /**
     * Does work only when no background is set yet (id below zero), the id changes, or the
     * orientation changed since the last load. For example, after a rotation with id 2 the
     * condition holds, and BACK_IDS_LAND[2] or BACK_IDS_PORT[2] is decoded.
     */
    public void setBackgroundId(int num){
        if((currentBackgroundId < 0) || (currentBackgroundId != num) || (currentBackgroundOrientation != currentOrientation)){
            currentBackgroundId = num;
            currentBackgroundOrientation = currentOrientation;
            int[] BACK_IDS = BACK_IDS_PORT;
            if(currentOrientation == Configuration.ORIENTATION_LANDSCAPE)
                BACK_IDS = BACK_IDS_LAND;
            
            Log.d(TAG, "set background, num " + num);
            // Ids outside the array, such as -1 from the first onConfigurationChanged call, only
            // log an error and change no view.
            if(num >= 0 && num < BACK_IDS.length){
                // A positive entry is decoded into a bitmap; the -1 entry at the end of each array
                // switches the roots and images to the transparent resource instead.
                if(BACK_IDS[num] > 0){
                    // The old bitmap is recycled before decoding the new one, so two full-size
                    // backgrounds are not held in memory at once.
                    if(currentBackgroundBitmap != null)
                        currentBackgroundBitmap.recycle();
                    currentBackgroundBitmap = BitmapFactory.decodeResource(getResources(), BACK_IDS[num]);
                    imBackgroundLand.setImageBitmap(currentBackgroundBitmap);
                    imBackgroundPort.setImageBitmap(currentBackgroundBitmap);
                    vgRootAppearance.setBackgroundResource(BACK_IDS[num]);
                }else{
                    vgRootLand.setBackgroundResource(R.drawable.transparent_background);
                    vgRootPort.setBackgroundResource(R.drawable.transparent_background);
                    imBackgroundLand.setImageResource(R.drawable.transparent_background);
                    imBackgroundPort.setImageResource(R.drawable.transparent_background);
                    vgRootAppearance.setBackgroundResource(R.drawable.transparent_background);
                }
            }else{
                Log.e(TAG, "Error: try set unknow background, num " + num);
            }
        }
        
    }




    /**
     * Writes background id, speech flag, server key, first-run flag and avatar id in one commit.
     * commit writes synchronously, so the data is on disk before onPause or onDestroy goes on.
     */
    private void saveSettings(){
        Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        editor.putInt("back", currentBackgroundId);
        editor.putBoolean("tts", bTextToSpeech);
        // Development and production keys use separate preference names, so switching
        // DEVELOPMENT_BUILD never sends one server's key to the other.
        if(DEVELOPMENT_BUILD)
            editor.putString("stikey_dev", stiKey);
        else
            editor.putString("stikey", stiKey);
        editor.putBoolean("firstrun", firstRun);
        if(avatarView != null)
            editor.putInt("avatar", avatarView.getAvatarId());
        editor.commit();                
    }

    /**
     * The key is loaded and put into the WebView cookie before anything else. A missing tts value
     * keeps the field's default of true, and avatar and background both default to index 0.
     */
    private void loadSettings(){
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if(DEVELOPMENT_BUILD)
            stiKey = sp.getString("stikey_dev", null);
        else
            stiKey = sp.getString("stikey", null);

        // The cookie is set even when no key was stored; requestKey sets it again once a key
        // arrives.
        setStiCookie();

        firstRun = sp.getBoolean("firstrun", true);

        bTextToSpeech = sp.getBoolean("tts", bTextToSpeech);

        int currentAvatar = sp.getInt("avatar", 0);
        if(avatarView != null)
            avatarView.setAvatar(currentAvatar, AvatarView.EMOTION_NEUTRAL);
        if(avatarGallery != null)
            avatarGallery.setSelection(currentAvatar);

        setBackgroundId(sp.getInt("back", 0));
    }

    /**
     * Makes a blocking HTTP request with the device id and bot id and no key. A null result leaves
     * stiKey as it was; otherwise the new key is stored and copied into the cookie. It must run
     * off the main thread, as it does inside sendQuestion.
     */
    private void requestKey(){

        Map<String, String> params = new HashMap<String, String>();

        params.put("deviceId", androidID);
        params.put("botid", BOT_ID);
        
        String result = CommonHelper.makeHTTPRequest(
                this, 
                BASE_URL_PREFIX + BASE_URL_DOMAIN_ONLY + BASE_URL_PORT + URL_AUTH_POSTFIX, 
                params, 
                null

                );
        Log.d(TAG, "requestKey result " + (result != null ? "received" : "null"));
        if(result == null)
            return;

        stiKey = JSONHelper.getString(result, "key");
        setStiCookie();
    }

    /**
     * Stores the key as a cookie named stiKey for the server domain, so pages the WebView loads
     * from that domain send it too; the sync calls push the cookie store to storage right away.
     */
    private void setStiCookie(){
            CookieManager cookieManager  = CookieManager.getInstance();
    
            String cookieString = "stiKey="+stiKey+"; domain="+BASE_URL_DOMAIN_ONLY;
            cookieManager.setCookie(BASE_URL_DOMAIN_ONLY, cookieString);
            
            CookieSyncManager.getInstance().startSync();
            CookieSyncManager.getInstance().sync();
    
    }

    /**
     * Returning the detector's result means a recognised gesture consumes the touch, so the view's
     * own handling is skipped.
     */
    public boolean onTouch(View view, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }
    
    /**
     * The data is URL-decoded and parsed as a JSON object; any JSONException ends all remaining
     * handling with only a stack trace. Commands are matched case-insensitively in separate if
     * blocks. Callers are the sendQuestion worker thread and processURL, so view changes are
     * posted to the UI thread.
     */
    public void processCommand(String command, String data, SpeechFrame currentSpeechFrame){
        Log.d(TAG, "process command " + command + " data " + data);
        String decodeData = URLDecoder.decode(data);
        try {
            JSONObject jObject = new JSONObject(decodeData);
            // The browser is closed on the UI thread; then a silentQuestion field, if present, is
            // sent hidden, and otherwise a question field is sent as a visible question.
            if(command.equalsIgnoreCase(INSTRUCTION_CLOSE_BROWSER)){
                runOnUiThread(new Runnable() {
                    public void run() {
                        setMainView();
                    }
                });
                if(!jObject.isNull("silentQuestion")){
                    String q = jObject.getString("silentQuestion");
                    getUIHandler().sendMessage(Message.obtain(
                                                getUIHandler(), 
                                                MSG_SEND_SILENT_TEXT,
                                                q));
                    
                }else if(!jObject.isNull("question")){
                    String q = jObject.getString("question");
                    getUIHandler().sendMessage(Message.obtain(
                            getUIHandler(), 
                            MSG_SEND_TEXT,
                            q));                    
                }
            }
            if(command.equalsIgnoreCase(INSTRUCTION_OPEN_URL)){
                if(!jObject.isNull("url")){
                    // The URL is stored in the frame as well, so the frame can reopen it, and
                    // MSG_SHOW_BROWSER decodes and loads it full screen.
                    currentSpeechFrame.data = jObject.getString("url");
                    getUIHandler().sendMessage(Message.obtain(getUIHandler(), MSG_SHOW_BROWSER, currentSpeechFrame.data));
                }
            }
            if(command.equalsIgnoreCase(INSTRUCTION_SILENT)){
                if(!jObject.isNull("text")){
                    String q = jObject.getString("text");
                    getUIHandler().sendMessage(Message.obtain(
                                                getUIHandler(), 
                                                MSG_SEND_SILENT_TEXT,
                                                q));
                }
            }
            
            if(command.equalsIgnoreCase(INSTRUCTION_QUESTION)){
                if(!jObject.isNull("text")){
                    String q = jObject.getString("text");
                    // Follow-up questions are delayed 200 ms, so the current answer's messages are
                    // handled before the next question starts.
                    getUIHandler().sendMessageDelayed(Message.obtain(
                                                getUIHandler(), 
                                                MSG_SEND_TEXT,
                                                q), 200L);
                }
            }
                        
            if(command.equalsIgnoreCase(INSTRUCTION_SHOW_MINI_BROWSER) ){
                if(!jObject.isNull("url")){
                    // MSG_SHOW_MINI_BROWSER reads the URL back from currentSpeechFrame, so it
                    // opens only if this frame is also the current one.
                    currentSpeechFrame.data = jObject.getString("url");
                    getUIHandler().sendEmptyMessage(MSG_SHOW_MINI_BROWSER);
                }
            }
            if( command.equalsIgnoreCase(INSTRUCTION_GEOLOCATION)){
                // The whole JSON object goes to MSG_REQUEST_GEO, which reads dist, time, timeout
                // and fresh from it with defaults.
                getUIHandler().sendMessage(Message.obtain(getUIHandler(), MSG_REQUEST_GEO,jObject));
            }
            // The address starts from the email field. A contact id replaces it with that person's
            // lastEmail, and a type replaces it again with the first entry of that type when one
            // exists; subject and text pass through unchanged.
            if(command.equalsIgnoreCase(INSTRUCTION_OPEN_EMAIL)){
                String email = "";
                String subject = "";
                String text = "";
                if(!jObject.isNull("email")){
                    email = jObject.getString("email");
                }
                if(!jObject.isNull("text")){
                    text = jObject.getString("text");
                }
                if(!jObject.isNull("subject")){
                    subject = jObject.getString("subject");
                }
                
                if(!jObject.isNull("id")){
                    // Blocks the calling thread until the contact loading thread from onCreate has
                    // ended, so personList is complete before the lookup.
                    waitWhileContactsExtract();
                    Person person = ContactHelper.getById(personList, jObject.getString("id"));
                    if(person != null && person.hasAnyEmail){
                        email = person.lastEmail;
                    }
                    if(person != null && !jObject.isNull("type")){
                        String type = jObject.getString("type");
                        String newEmail = person.getFirstDataByType(type);
                        if(newEmail != null){
                            email = newEmail;
                        }
                    }
                }
                CommonHelper.showEmail(MainActivity.this, email,subject,text);
            }
            // Same resolution order as email: the explicit number, then the contact's lastPhone,
            // then the first entry of the requested type.
            if(command.equalsIgnoreCase(INSTRUCTION_OPEN_SMS)){
                String number = "";
                String text = "";
                
                if(!jObject.isNull("number")){
                    number = jObject.getString("number");
                }
                if(!jObject.isNull("text")){
                    text = jObject.getString("text");
                }
                if(!jObject.isNull("id")){
                    waitWhileContactsExtract();
                    Person person = ContactHelper.getById(personList, jObject.getString("id"));
                    if(person != null && person.hasAnyPhone){
                        number = person.lastPhone;
                    }
                    if(person != null && !jObject.isNull("type")){
                        String type = jObject.getString("type");
                        String newNumber = person.getFirstDataByType(type);
                        if(newNumber != null){
                            number = newNumber;
                        }
                    }
                }
                CommonHelper.showSms(MainActivity.this, number, text);                
            }
            
            if(command.equalsIgnoreCase(INSTRUCTION_DIAL)){
                String number = "";
                boolean callnow = false;
                if(!jObject.isNull("number")){
                    number = jObject.getString("number");
                }
                
                // callnow defaults to false; it is passed through to CommonHelper.showDial
                // together with the resolved number.
                if(!jObject.isNull("callnow")){
                    callnow = jObject.getBoolean("callnow");
                }
                
                if(!jObject.isNull("id")){
                    waitWhileContactsExtract();
                    Person person = ContactHelper.getById(personList, jObject.getString("id"));
                    if(person != null && person.hasAnyPhone){
                        number = person.lastPhone;
                    }
                    if(person != null && !jObject.isNull("type")){
                        String type = jObject.getString("type");
                        String newNumber = person.getFirstDataByType(type);
                        if(newNumber != null){
                            number = newNumber;
                        }
                    }
                }
                CommonHelper.showDial(MainActivity.this, number, callnow);
            }
            if(command.equalsIgnoreCase(INSTRUCTION_CLOSE_BOT)){
                // Sends the app to the home screen without finishing, the same as Back on the main
                // screen.
                quitActivityWithoutFinish();
            }
            if(command.equalsIgnoreCase(INSTRUCTION_SHOW) && !jObject.isNull("view")){
                final String view = jObject.getString("view");
                getUIHandler().sendMessage(Message.obtain(getUIHandler(),MSG_SHOWVIEW,view));            
            }
            
            String q;
            // A found contact's JSON is sent back silently with a marker text that the server
            // reads as the question; an unknown id sends a not-found marker.
            if(command.equalsIgnoreCase(INSTRUCTION_CONTACTS_DATA) && !jObject.isNull("id")){
                String id = jObject.getString("id");
                waitWhileContactsExtract();
                Person person = ContactHelper.getById(personList, id);
                if(person != null){
                    JSONObject jPerson = person.getJSONData();
                    jPerson.put("text", "systemclient contacts data");
                    getUIHandler().sendMessage(Message.obtain(getUIHandler(), MSG_SEND_SILENT_TEXT,jPerson));
                }else{
                    q = "systemclient contacts data notfound";
                    getUIHandler().sendMessage(Message.obtain(getUIHandler(), MSG_SEND_SILENT_TEXT,q));
                }
            }
            
            // searchtype "email" or "phone" limits matches to people with that kind of data;
            // matches are offered in a picker dialog, and no match sends a not-found marker.
            if(command.equalsIgnoreCase(INSTRUCTION_CONTACTS_LIST) && !jObject.isNull("query")){
                String query = jObject.getString("query");
                waitWhileContactsExtract();
                boolean needEmail = false;
                boolean needPhone = false;
                if(!jObject.isNull("searchtype")){
                    String type = jObject.getString("searchtype");
                    if(type.equals("email"))
                        needEmail = true;
                    if(type.equals("phone"))
                        needPhone = true;
                    
                }
                ArrayList<Person> queryPersons = ContactHelper.query(personList, query, needEmail, needPhone);
                
                if(queryPersons.size() == 0){
                    q = "systemclient contacts search notfound";
                    getUIHandler().sendMessage(Message.obtain(getUIHandler(), MSG_SEND_SILENT_TEXT,q));
                }else{
                    getUIHandler().sendMessage(Message.obtain(getUIHandler(), MSG_CONTACTS_LIST,queryPersons));                    
                }
            }
            
            // Zero matches send a not-found marker, exactly one sends that person's data, and
            // several send a multi marker without any data.
            if(command.equalsIgnoreCase(INSTRUCTION_CONTACTS_SEARCH) && !jObject.isNull("query")){
                String query = jObject.getString("query");
                waitWhileContactsExtract();
                boolean needEmail = false;
                boolean needPhone = false;
                if(!jObject.isNull("searchtype")){
                    String type = jObject.getString("searchtype");
                    if(type.equals("email"))
                        needEmail = true;
                    if(type.equals("phone"))
                        needPhone = true;
                    
                }
                ArrayList<Person> queryPersons = ContactHelper.query(personList, query, needEmail, needPhone);
                
                if(queryPersons.size() == 0){
                    q = "systemclient contacts search notfound";
                    getUIHandler().sendMessage(Message.obtain(getUIHandler(), MSG_SEND_SILENT_TEXT,q));
                }else if(queryPersons.size() == 1){
                    JSONObject jPerson = queryPersons.get(0).getJSONData();
                    jPerson.put("text", "systemclient contacts search found");
                    getUIHandler().sendMessage(Message.obtain(getUIHandler(), MSG_SEND_SILENT_TEXT,jPerson));
                }else{
                    q = "systemclient contacts search multi";
                    getUIHandler().sendMessage(Message.obtain(getUIHandler(), MSG_SEND_SILENT_TEXT,q));
                }
            }
            
            if(command.equalsIgnoreCase(INSTRUCTION_APP_RUN) && !jObject.isNull("id")){                
                String id = jObject.getString("id");
                // runApp returns false when nothing matched, and only then is a not-found marker
                // sent back.
                if(!runApp(id, null)){
                    q = "system client openApp notfound";
                    getUIHandler().sendMessage(Message.obtain(getUIHandler(), MSG_SEND_SILENT_TEXT,q));
                }
            }
            
            if(command.equalsIgnoreCase(INSTRUCTION_APP_SEARCH)){                
                String id = null;
                if(!jObject.isNull("id")){
                    id = jObject.getString("id");
                }
                String name = null;
                if(!jObject.isNull("name")){
                    name = jObject.getString("name");
                }
                boolean run = false;
                if(!jObject.isNull("run")){
                    run = jObject.getBoolean("run");
                }

                // The search result is sent to the server before the app is launched, so the reply
                // is queued even if the launch takes the user away.
                JSONObject jApp = searchApp(id,name);
                jApp.put("text", "systemclient searchApp result");
                getUIHandler().sendMessage(Message.obtain(getUIHandler(), MSG_SEND_SILENT_TEXT,jApp));
                if(run)
                    runApp(id,name);                
            }
            
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * join returns at once when contact loading has already ended; an interrupt only prints the
     * trace, so the caller goes on with whatever personList holds.
     */
    private void waitWhileContactsExtract(){
        try {
            requestPersonThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }        
    }
    
    /**
     * Scans the launchable activities listed in onCreate and returns the first match as JSON with
     * id, name and a found flag.
     */
    private JSONObject searchApp(String id, String name){
        PackageManager pm = this.getPackageManager();
        JSONObject result = new JSONObject();
        try {
            
            // found is stored as the string "false" or "true"; org.json's getBoolean in runApp
            // accepts such strings, so the flag reads as a boolean.
            result.put("found", "false");
            
            CharSequence activityLabel;
            CharSequence activityRunName;
            for(ResolveInfo resolveInfo : applicationListOtherWay){
                activityLabel = resolveInfo.loadLabel(pm);
                activityRunName = resolveInfo.activityInfo.name;
                boolean equName = false;
                // An id wins over a name: the id must equal the activity class name ignoring case,
                // while a name only has to appear in the label ignoring case, so "mail" matches a
                // label like "Gmail".
                if(id != null){
                    if(activityRunName != null && 
                            activityRunName.toString().equalsIgnoreCase(id)){
                        equName = true;
                    }else{
                        equName = false;
                    }
                }else if(name != null){
                    if(activityLabel != null && activityLabel.toString().toLowerCase().contains(name.toLowerCase())){
                        equName = true;
                    }else{
                        equName = false;
                    }
                }
                
                if(equName){
                    if(activityRunName != null)
                        result.put("id", activityRunName);
                    if(activityLabel != null)
                        result.put("name", activityLabel);
                    result.put("found", "true");
                    break;
                }
                    

            }
        } catch (JSONException e) {
            e.printStackTrace();
        } 
        return result;
    }
    
    /**
     * Looks the app up again, finds the ResolveInfo with exactly that activity name, and starts it
     * in a new task after hiding the keyboard.
     */
    private boolean runApp(String id, String name){
        JSONObject jApp = searchApp(id,name);
        PackageManager pm = this.getPackageManager();
        try {
            if(jApp.getBoolean("found") ){
                ResolveInfo runActivity = null;
                String activityName =  jApp.getString("id");
                // The loop does not stop early, so if several entries share the name the last one
                // is launched.
                for(ResolveInfo resolveInfo : applicationListOtherWay){
                    if(resolveInfo.activityInfo.name.equals(activityName)){                              
                        runActivity = resolveInfo;
                    }
                }
                
                // Fire off an intent to launch the target application
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setComponent(new ComponentName(
                        runActivity.activityInfo.applicationInfo.packageName,
                        runActivity.activityInfo.name));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            imm.hideSoftInputFromWindow(editQuestion.getWindowToken(), 0);
                            startActivity(intent);
                            return true;
            }
        }catch (JSONException e) {
            e.printStackTrace();
        } 
        return false;
    }
    

    /**
     * Picks, among every provider's last known fix, the most accurate one younger than timeBefore
     * ms, then rejects it if its accuracy is worse than minDistance meters. With the defaults of
     * 1000 m and 30 minutes, a 10-minute-old fix at 50 m beats one at 200 m, while a best of 1500
     * m returns null.
     */
    private Location geoLastKnowLocation(int minDistance, long timeBefore){
        Location bestLocation = null;
        Location location;
        long time;
        long delta;
        float accuracy;
        float bestAccuracy = Float.MAX_VALUE;
        
        Log.d(TAG, "GLOC, request last best location");
        // The debug text uses HTML line breaks because debugFrame shows it as an answer; it is
        // shown only in development builds.
        String debug = "";
        List<String> matchingProviders = locationManager.getAllProviders();
        for (String provider: matchingProviders) {
            debug += provider + ": ";
            Log.d(TAG, "GLOC, check provider " + provider);
            location = locationManager.getLastKnownLocation(provider);
            debug += (location == null ? "not have last know location" : " have last know location");
            debug += "<br/>";
                    
            if(location == null){
                continue;
            }
            
            
            accuracy = location.getAccuracy();
            
            time = location.getTime();
            delta = System.currentTimeMillis() - time;
            debug += "accurancy " + accuracy + "<br/>";
            debug += "time " + delta/(60*1000) + " min ago<br/>";
            
            Log.d(TAG, "GLOC, location, time " + (time/1000) + " sec, dist " + accuracy);
            debug += "check with " + (timeBefore/(60*1000)) + "<br/>";
            // The strict less-than means a fix exactly timeBefore old, or one no more accurate
            // than the current best, never replaces it.
            if(delta < timeBefore && accuracy < bestAccuracy){
                bestLocation = location;
                bestAccuracy = accuracy;
                debug += "provider " + provider + " new best" + "<br/>";
                Log.d(TAG, "GLOC, new best location");
            }                      
        } 
        
        if(bestLocation == null || bestAccuracy > minDistance){
            //only for debug
            debug += "best provider is NULL or accurancy is NOT ok<br/>";
            if(DEVELOPMENT_BUILD)
                debugFrame(debug);
                
            Log.d(TAG, "GLOC, not found location with need time and dist, return null");
            bestLocation = null;
        }else{
            debug += "best provider accurancy is ok<br/>";
            if(DEVELOPMENT_BUILD)
                debugFrame(debug);
            
            Log.d(TAG, "GLOC, location, time " + (bestLocation.getTime()/1000) + " sec, dist " + bestLocation.getAccuracy());
        }
        return bestLocation;
    }
    
    /**
     * Appends an answer-only frame with the given text and selects it; a question-less frame, as
     * for silent questions.
     */
    public static void debugFrame(String text){
        currentSpeechFrame = new SpeechFrame(text, "", null);
        currentSpeechFrame.hideQuestion = true;
        speechFrames.add(currentSpeechFrame);
        getUIHandler().sendMessage(Message.obtain(getUIHandler(), MSG_SET_SELECTION, new Integer(speechFrames.size() - 1)));
        getUIHandler().sendEmptyMessage(MSG_REMOVE_MINI_BROWSER);
        getUIHandler().sendEmptyMessage(MSG_SHOW_PROGRESS);        
    }
    
    /**
     * Kept as a field so both the listener itself and the timeout task can unregister it.
     */
    LocationListener singleUpdateListener;
    /**
     * Asks the best enabled fine-accuracy provider for updates and sets a timeout; the first fix
     * is sent as a fresh location, and if none comes in time a null location is sent.
     */
    private void requestAndSendNewLocation(int timeOut){
        Criteria criteria = new Criteria(); 
        String debug = "begin request  fine location<br/>";
        // The timeout is in milliseconds; the default of 300,000 from MSG_REQUEST_GEO shows as 5
        // minutes here.
        debug += "timeout is " + (timeOut/60000) + " min<br/>";
        if(DEVELOPMENT_BUILD)
            debugFrame(debug);    
        
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        Log.d(TAG, "GLOC, request new location, timeout " + timeOut);
        final Timer stopTimer = new Timer();
        singleUpdateListener = new LocationListener() {
            public void onStatusChanged(String provider, int status, Bundle extras) {                
            }
            
            public void onProviderEnabled(String provider) {                
            }
            
            public void onProviderDisabled(String provider) {                
            }
            
            // The first fix stops the updates and cancels the timeout timer, so only this one
            // location is sent, marked as not last-known.
            public void onLocationChanged(Location location) {
                Log.d(TAG, "GLOC, single location update received: " + location.getLatitude() + "," + location.getLongitude());
                locationManager.removeUpdates(singleUpdateListener);              
                stopTimer.cancel();
                String provider = location.getProvider();
                
                String debug = "changed, provider = " + provider + "<br/>";
                if(DEVELOPMENT_BUILD)
                    debugFrame(debug);
                
                sendLocation(location,false,provider);                
            }
            
        };
                
        // With no enabled provider no update is requested, and only the timeout task eventually
        // reports back.
        String provider = locationManager.getBestProvider(criteria, true);
        Log.d(TAG, "GLOC, fastest provider is " + provider);
        if(provider != null)
            locationManager.requestLocationUpdates(provider, 0L , 0F, singleUpdateListener);
        
        TimerTask stopTask;
        // On timeout the listener is removed and a null location with the last-known flag is sent,
        // so the server always gets a reply.
        stopTask = new TimerTask() {
            public void run() {                
                locationManager.removeUpdates(singleUpdateListener);
                
                String debug = "timeout happen<br/>";
                
                if(DEVELOPMENT_BUILD)
                    debugFrame(debug);
                sendLocation(null,true,null);
            }
        };
        stopTimer.schedule(stopTask, timeOut);

    }

    /**
     * Uses a cached fix when one is recent and accurate enough, unless fresh is set; otherwise it
     * waits for a new fix up to timeOut ms.
     */
    private void geoLocationOtherWay(int minDistance, int minTime, int timeOut, boolean fresh) {

        Location location;
        
        Log.d(TAG, "GLOC, dist " + minDistance + " time " + minTime + " timeout " + timeOut);
        
        location = null;
        if(locationManager == null)
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        location = geoLastKnowLocation(minDistance,minTime);
        if(location == null || fresh){
            requestAndSendNewLocation(timeOut);
        }else{
            String provider = location.getProvider();
            sendLocation(location,true,provider);
        }
    }

    /**
     * Changes the current frame's flag and refreshes the gallery only when the value really
     * changes; with no current frame it does nothing.
     */
    private void hideQuestion(boolean value){
        if(currentSpeechFrame != null ){
            if(currentSpeechFrame.hideQuestion != value){
                Log.d(TAG, "Question change visbility");
                currentSpeechFrame.hideQuestion = value;
                getUIHandler().sendEmptyMessage(MSG_UPDATE_GALLERY);
            }else{
                Log.d(TAG, "Question already hide = " + value);
            }
        }
    }

    /**
     * Starts the home screen instead of finishing, so the activity keeps its state in the
     * background until the 20-minute task from onPause ends it.
     */
    private void quitActivityWithoutFinish(){
        Intent i= new Intent();
        i.setAction("android.intent.action.MAIN");
        i.addCategory("android.intent.category.HOME");
        startActivity(i);
    }

    /**
     * JSONHelper builds the location payload, including the marker text; MSG_SEND_SILENT_TEXT then
     * splits that text off as the query and sends the rest as data.
     */
    private void sendLocation(Location location, boolean lastknow, String provider){
        Log.d(TAG, "send location begin, " + location);
        Log.d(TAG, "mode " + provider);
        JSONObject jObject = JSONHelper.sendLocation(this, location, lastknow, provider);
        Log.d(TAG, "send geolocation response " + jObject.toString());
        getUIHandler().sendMessage(Message.obtain(getUIHandler(), MSG_SEND_SILENT_TEXT,jObject));
        Log.d(TAG, "send location end");
    }
    /**
     * Returns null until onCreate has created the handler, so worker threads may only post after
     * the activity is set up.
     */
    public static UIHandler getUIHandler(){
        return uiHandler;
    }

    public static int getCurrentOrientation(){
        return currentOrientation;
    }
    public static final String BASE_URL_PREFIX_DEV 			= "http://";
    public static final String BASE_URL_DEVELOPMENT 		= "dev.assistant.example";
    public static final String BASE_URL_PORT_DEV 			= "";

    public static final String BASE_URL_PREFIX_PRO  		= "https://";
    public static final String BASE_URL_PRODUCTION  		= "pa.assistant.example";
    public static final String BASE_URL_PORT_PRO  		= "";

    /**
     * Selects the preference names for the server key and turns on debug frames in the location
     * code. The BASE_URL_ fields below start with production values whatever this flag holds.
     */
    public static boolean DEVELOPMENT_BUILD 		= false;
    
    /**
     * Request URLs are built by concatenating prefix, domain, port and a postfix; the domain alone
     * is also the scope of the key cookie.
     */
    public static String BASE_URL_DOMAIN_ONLY 		= BASE_URL_PRODUCTION;
    public static String BASE_URL_PREFIX 			= BASE_URL_PREFIX_PRO;
    public static String BASE_URL_PORT 			= BASE_URL_PORT_PRO;

    /**
     * Sent as the botid parameter with every question and key request.
     */
    private static final String BOT_ID 				= "Matt";
    static final String URL_QUESTION_POSTFIX = "/sti/bots/";
    private static final String URL_AUTH_POSTFIX  	= "/sti/accounts/anonymous/";
    
    /**
     * URLs with this scheme are not loaded; processURL turns them into commands for
     * processCommand.
     */
    final String COMMAND_PREFIX                                     = "sti://";
    
    //STATE SCREENS
    private static final int STATE_MAIN                             = 0;
    private static final int STATE_APPEARANCE                       = 1;
    private static final int STATE_BROWSER                          = 2;
    private static final int STATE_SETTINGS                         = 3;
    private static final int STATE_SKILLS                           = 4;
    /**
     * Screen state read by onConfigurationChanged, onBackPressed, onMenuOpened and the fling
     * handler; the set*View methods are the only writers.
     */
    private int currentState                                        = STATE_MAIN;
    /**
     * Static, so static helpers can read it through getCurrentOrientation; onConfigurationChanged
     * updates it before rebuilding views.
     */
    private static int currentOrientation;
    //LAYOUTS

    public  EditText editQuestion                                   = null;
    private ImageButton btMainSpeak                                 = null;
    private Button btMainSend                                       = null;

    private AnimationDrawable progressAnimation                     = null;
    private View progressView                                       = null;
    private View currentAnswerView                                  = null;
    private ProgressDialog currentDialog                            = null; 

    private InputMethodManager imm                                  = null;

    /**
     * Static and shared with worker threads: the UI thread replaces it for each new question,
     * which is why the sendQuestion worker keeps its own copy.
     */
    static SpeechFrame currentSpeechFrame                           = null;
    private MainLayout vgMainPort                                   = null;
    private ViewGroup vgMainLand                                    = null;
    /**
     * Translated by MSG_MOVE_BACK to shift the portrait background with the keyboard, and reset to
     * identity by MSG_RESET_BACK.
     */
    private Matrix matrixBackground                                 = new Matrix();
    /**
     * Set true when MSG_MOVE_BACK receives a negative shift and false again on a positive shift or
     * a reset.
     */
    boolean bKeyboardOpenPort;
    /**
     * Persisted under "tts"; startTTS skips speaking when it is false.
     */
    private boolean bTextToSpeech                                   = true;
    private boolean bSpeechToTextSupport                            = false;

    /**
     * Fling thresholds in pixels and pixels per second: 120 px of travel for a swipe, 200 px/s
     * minimum speed, and 20 px of movement to count as a fling for the tap-suppression timer.
     */
    private static final int SWIPE_MIN_DISTANCE                     = 120;
    private static final int SWIPE_MAX_OFF_PATH                     = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY               = 200;
    private static final int SWIPE_NANO_DISTANCE                    = 20;


    //backgrounds
    private int currentBackgroundId                                 = -1;
    /**
     * Orientation for which the current background was decoded; -1 forces the first load.
     */
    private int currentBackgroundOrientation                        = -1;
    /**
     * Indexed by background id; the final -1 entry means transparent, and the array must stay the
     * same length as the portrait array and the thumbnail list.
     */
    public static final int[] BACK_IDS_LAND = new int[]{
        R.drawable.back3_land,
        R.drawable.back3_land,
        R.drawable.back3_land,
        R.drawable.back3_land,
        R.drawable.back3_land,
        -1,
    };
    
    public static final int[] BACK_IDS_PORT = new int[]{
        R.drawable.back3_port,
        R.drawable.back3_port,
        R.drawable.back3_port,
        R.drawable.back3_port,
        R.drawable.back3_port,
        -1,
    };
    Gallery backGallery                                             = null;
    /**
     * Timer whose thread runs the background-selection debounce; cancelled in onDestroy.
     */
    Timer timerBack                                                 = new Timer();
    TimerTask taskBack                                              = null; 

    //avatars
    Gallery avatarGallery                                           = null;

    /**
     * Launch codes for onResume; RESUME_EMPTY_CODE means nothing pending.
     */
    public static final int RESUME_EMPTY_CODE                       = -1;
    public static final int WIDGET_ICON_REQUEST_CODE                = 2001;
    public static final int WIDGET_SAYIT_REQUEST_CODE               = 2002;
    public static final int WIDGET_TEXT_REQUEST_CODE                = 2003;
    
    /**
     * Static, so it can be set before the activity resumes; onResume reads it once and resets it.
     */
    public static int resumeCode                                    = RESUME_EMPTY_CODE;
    public static String resumeData                                 = null;

    /**
     * Uptime of the last fling that moved more than 20 px; clicks on gallery items within 500 ms
     * of it are ignored.
     */
    long lastTimeFlingHappens                                       = 0;

    FriendlyGallery answerGallery                                   = null;
    AnswersAdapter answersAdapter                                   = null;

    /**
     * Static Vector of all frames, appended by the UI thread and read by the adapter; each frame's
     * index here is what item views carry as tags.
     */
    static Vector<SpeechFrame> speechFrames                         = new Vector<SpeechFrame>();
    List<ApplicationInfo> applicationList                           = null;
    List<ResolveInfo> applicationListOtherWay                       = null;
    List<ResolveInfo> applicationListSystemOtherWay                 = null;
    /**
     * Server key sent with each question and stored as a cookie; null until loaded or fetched.
     */
    String stiKey                                                   = null;
    static UIHandler uiHandler                                      = null;
    /**
     * Persisted under "firstrun"; cleared in onResume after the install greeting, so later starts
     * send the normal greeting.
     */
    Boolean firstRun                                                = true;
    Boolean firstResume                                             = true;

    public static final String START_QUESTION                       = "assistantstart";
    public static final String START_QUESTION_AFTER_INSTALL         = "assistantfirststart";


    /**
     * Name of the private preference file that holds all persisted settings.
     */
    static final String PREFS_NAME="DranoLor1";
    private String androidID;
    private static final String INSTRUCTION_CLOSE_BROWSER           = "browser.close";
    private static final String INSTRUCTION_OPEN_URL                = "browser.openUrl";
    private static final String INSTRUCTION_QUESTION                = "bot.question";
    private static final String INSTRUCTION_SILENT                  = "bot.silentQuestion";
    private static final String INSTRUCTION_SHOW_MINI_BROWSER       = "browser.openMiniUrl";
    private static final String INSTRUCTION_CONTACTS_DATA           = "phone.contacts.data";
    private static final String INSTRUCTION_CONTACTS_LIST           = "phone.contacts.list";
    private static final String INSTRUCTION_CONTACTS_SEARCH         = "phone.contacts.search";
    private static final String INSTRUCTION_APP_RUN                 = "phone.openApp";
    private static final String INSTRUCTION_APP_SEARCH              = "phone.searchApp";

    
    private static final String INSTRUCTION_CLOSE_BOT               = "bot.close";
    private static final String INSTRUCTION_SHOW                    = "bot.show";
    private static final String INSTRUCTION_GEOLOCATION             = "phone.geolocation";
    private static final String INSTRUCTION_OPEN_EMAIL              = "phone.openEmail";
    private static final String INSTRUCTION_OPEN_SMS                = "phone.openSms";
    private static final String INSTRUCTION_DIAL                    = "phone.dial";
    
    HelloWebClient helloWebViewClient                               = new HelloWebClient(this);
    HelloWebChromeClient helloWebChromeClient                       = new HelloWebChromeClient();
    /**
     * Timer behind the 20-minute finish scheduled in onPause; cancelled in onDestroy.
     */
    Timer killTimer                                                 = new Timer();
    TimerTask killTask                                              = null;
    public static final int MSG_REQUEST_KEY                         = 5012;

    /**
     * Started once in onCreate; waitWhileContactsExtract joins it before any contact lookup.
     */
    Thread requestPersonThread;
    ArrayList<Person> personList;
    
    Menu mMenu;
    
    /**
     * Turns long presses into speech recognition, upward swipes into hiding the question, and
     * horizontal swipes into programmatic flings of the answer gallery.
     */
    class MyGestureDetector extends SimpleOnGestureListener {
        float mDeceleration;
        public MyGestureDetector(){
            // Deceleration in pixels per second squared: with density 1.5, ppi is 240, and 9.8 ×
            // 39.37 × 240 ≈ 92,598 is then scaled by the platform scroll friction.
            final float ppi = getResources().getDisplayMetrics().density * 160.0f;
            mDeceleration = 9.8f 			// g (m/s^2)
            * 39.37f 									// inch/meter
            * ppi                    						// pixels per inch
            * ViewConfiguration.getScrollFriction();
        }
        @Override
        public void onLongPress(MotionEvent e) {
            // A long press on the avatar or gallery starts speech recognition, the same as the
            // microphone button.
            getUIHandler().sendEmptyMessage(MSG_START_STT);
            super.onLongPress(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Only the main screen reacts to flings; elsewhere the event is not consumed.
            if(currentState != STATE_MAIN)
                return false;

            try {
                // Any movement over 20 px on either axis records the time, so the following click
                // on a gallery item is ignored.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_NANO_DISTANCE) {
                    lastTimeFlingHappens = SystemClock.uptimeMillis();
                }
                if (Math.abs(e1.getX() - e2.getX()) > SWIPE_NANO_DISTANCE) {
                    lastTimeFlingHappens = SystemClock.uptimeMillis();
                }

                Log.d(TAG, "onFling, begin");
                if (Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                    Log.d(TAG, "onFling, threshold test done, check vertical");
                    // An upward swipe of more than 120 px at more than 200 px/s hides the current
                    // question.
                    if(e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE ){
                        hideQuestion(true);
                    }
                }
                if (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    Log.d(TAG, "onFling, threshold test done, check horizontal");                    
                    // A finger moving left by more than 120 px flings the gallery with negative
                    // velocity and a rightward move with positive velocity; allowProcessFling is
                    // true only for the duration of the call.
                    if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE ){
                    	FriendlyGallery.allowProcessFling = true;
                        answerGallery.publicAwakenScrollBars();
                    	// With constant deceleration a, a fling at v = √(width × a) travels v² /
                    	// 2a, which is half the gallery width.
                    	float velocity = (float) Math.sqrt(answerGallery.getWidth()*mDeceleration);
                        answerGallery.onFling(null, null, -velocity, 0.0f);  
                        FriendlyGallery.allowProcessFling = false;
                        Log.d(TAG, "onFling, scroll gallery right");    
                    }else if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE ){
                    	FriendlyGallery.allowProcessFling = true;
                        answerGallery.publicAwakenScrollBars();                        
                        float velocity = (float) Math.sqrt(answerGallery.getWidth()*mDeceleration);
                        answerGallery.onFling(null, null, velocity, 0.0f);                    	                        
                        FriendlyGallery.allowProcessFling = false;
                        Log.d(TAG, "onFling, scroll gallery left");    
                    }
                }else{
                    Log.d(TAG, "onFling, treshhold");                    
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The fling is always consumed on the main screen, even when neither threshold was
            // met.
            return true;
        }
    }

    /**
     * Returning false leaves long presses to the gesture detector and normal handling.
     */
    public boolean onLongClick(View v) {
        return false;
    }

    /**
     * Loads in the mini browser mode, so the WebView's cache, view and history are cleared before
     * a normal URL loads.
     */
    public void processURL(String url){
        processURL(wvMiniBrowser, url, false);
    }
    
    public String processText(String text){
        return Html.fromHtml(text).toString();
    }
    
    
    public boolean processURL(WebView view, String url, boolean inBrowser){
        boolean onlyLoaded = false;
        
        if(url.startsWith(COMMAND_PREFIX)){
            Log.d(TAG, "intercept redirect with sti:// prefix");
            int start = COMMAND_PREFIX.length();
            int end = url.indexOf("?");
            if (end < 0) {
                end = url.length();
            }
            String command = url.substring(start, end);
            
            String data = url.substring(Math.min(url.length(), end + "?data=".length()));
            processCommand(command, data, currentSpeechFrame);
            onlyLoaded = true;
        }else{
            if(!inBrowser){
                view.clearCache(false);
                view.clearView();
                view.clearHistory();
            }
            Log.d(TAG, "web browser start loading url " + url);
            wvMiniBrowser.loadUrl(url);
        }
        return onlyLoaded;
    } 
    
    /**
     * Records a press time; a click on the answer bubble within 500 ms after it is ignored once by
     * onClick.
     */
    public static void blockNextClickOnAnswer(long upTime){
        skipAnswerClickTime = upTime;
    }
    static long skipAnswerClickTime = -1;
    private OnTouchListener browserTouchListenerIME;
    private OnTouchListener browserTouchListenerClear;
    
    /**
     * The hint is set as small HTML text with a leading non-breaking space; MSG_MOVE_BACK removes
     * it while the keyboard is open and MSG_RESET_BACK restores it through this method.
     */
    private void editSetHint(){
    	String hintText = "Tap to type";
        String html = "<small>&nbsp "+hintText + "</small>";        
        editQuestion.setHint(Html.fromHtml(html));
        editQuestion.setGravity(Gravity.CENTER_VERTICAL);
    }
    
    /**
     * Turns a skills list choice into a canned question: item picks the string array and subitem
     * the entry in it, the text is sent as a normal question, and the main screen is shown.
     * SKILL_LOOKNICE with subitem 0 opens the appearance screen instead and returns.
     */
    void skills(int item, int subitem){
        String text = null;
        switch(item){
        case SKILL_TALK:
            text = getResources().getStringArray(R.array.skill_talk)[subitem];
            break;
        case SKILL_FIND:
            text = getResources().getStringArray(R.array.skill_find)[subitem];
            break;
        case SKILL_CALL:
            text = getResources().getStringArray(R.array.skill_call)[subitem];
            break;
        case SKILL_SEND:
            text = getResources().getStringArray(R.array.skill_send)[subitem];
            break;
        case SKILL_UPDATE:
            text = getResources().getStringArray(R.array.skill_update)[subitem];
            break;
        case SKILL_ABOUT:
            text = getResources().getStringArray(R.array.skill_about)[subitem];
            break;
        case SKILL_ORGANIZE:
            text = getResources().getStringArray(R.array.skill_organize)[subitem];
            break;
        case SKILL_TRANSLATE:
            text = getResources().getStringArray(R.array.skill_translate)[subitem];
            break;
        case SKILL_CALCULATE:
            text = getResources().getStringArray(R.array.skill_calculate)[subitem];
            break;
        case SKILL_CHECKIN:
            text = getResources().getStringArray(R.array.skill_checkin)[subitem];
            break;
        case SKILL_LOOKNICE:
            if(subitem == 0)
                setAppearanceView();
            return;
        }
        // An item value outside the listed cases leaves text null, so no question is sent but the
        // main screen still shows.
        if(text != null){
            getUIHandler().sendMessage(Message.obtain(getUIHandler(), MSG_SEND_TEXT, text));
        }
        setMainView();
    }
    
    /**
     * Removes every <refs>…</refs> block before speaking: "Hi<refs>a</refs> there" becomes "Hi
     * there". An opening tag with no closing tag cuts the text off at that tag.
     */
    private String cutRefs(String original){
	    int idx1;
	    int idx2;
	    idx1 = original.indexOf("<refs>");
	    while(idx1 >= 0){
	        idx2 = original.indexOf("</refs>", idx1);
	        if(idx2 < 0){
	            // unclosed tag: drop everything after it
	            original = original.substring(0,idx1);
	            break;
	        }
	        original = original.substring(0,idx1) + original.substring(idx2 + "</refs>".length());
	        idx1 = original.indexOf("<refs>");
	    }
	    return original;
    }

    // falls back to the default when the value is not a number
    private static int parseIntOrDefault(String value, int defaultValue){
        // Leading and trailing spaces are trimmed, so " 42 " gives 42, while "abc" gives the
        // default.
        if(value == null)
            return defaultValue;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    
    /**
     * Skill indexes shared with the skills adapter's item encoding, decoded by MSG_SKILLS_ITEM; 0
     * to 9 must stay in the order of the arrays built in initViews.
     */
    static final int SKILL_TALK         = 0;
    static final int SKILL_FIND         = 1;
    static final int SKILL_CALL         = 2;
    static final int SKILL_SEND         = 3;
    static final int SKILL_UPDATE       = 4;
    static final int SKILL_ABOUT        = 5;
    static final int SKILL_ORGANIZE     = 6;
    static final int SKILL_TRANSLATE    = 7;
    static final int SKILL_CALCULATE    = 8;
    static final int SKILL_CHECKIN      = 9;
    static final int SKILL_LOOKNICE     = 10;
    
    
    
    /**
     * Runs on the main thread because it is created there in onCreate; every view change from
     * worker threads, timers and listeners is funnelled through these cases.
     */
    class UIHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case MSG_HIDE_KEYBOARD:
                    Log.d("UIHandler", "hide keyboard...");
                    imm.hideSoftInputFromWindow(
                            editQuestion.getWindowToken(), 0);                     
                    break;
                // Focus is requested for the bottom bar and the edit field, then a progress dialog
                // is shown and dismissed at once, and the forced showSoftInput call is made about
                // 20 ms later: a 10 ms sleep on a new thread plus a 10 ms post delay.
                case MSG_SHOW_KEYBOARD:
                    Log.d("UIHandler", "trying show keyboard...");                    
                    Log.d("UIHandler", "request forcus for bottom - " + vgBottom.requestFocus());
                    Log.d("UIHandler", "request focus for edit - " + editQuestion.requestFocus());
                    Log.d("UIHandler", "window has focus =" + hasWindowFocus());
                    currentDialog = ProgressDialog.show(MainActivity.this,   
                                                        "",   
                                                        "", true);  
                    
                    currentDialog.show();                    
                    currentDialog.dismiss();                    
                    
                    final Runnable showKeyboard = new Runnable(){
                        public void run() {
                            boolean result = imm.showSoftInput(editQuestion, InputMethodManager.SHOW_FORCED);
                            Log.d("UIHandler", "show keyboard result = " + result);
                        }
                    };
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(10L);
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        postDelayed(showKeyboard, 10L);                                        
                                    }
                                });                                
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    break;
                // Sends a visible question and then closes the keyboard.
                case MSG_SEND_TEXT:
                    Log.d("UIHandler", "send text..");
                    String str = (String) msg.obj;
                    sendQuestion(str, false, null);
                    getUIHandler().sendEmptyMessage(MSG_HIDE_KEYBOARD);
                    break;
                // Any earlier dialog is cancelled first, so only one progress dialog exists; the
                // dialog's content is replaced by the thinking layout for the current orientation
                // and stretched to full screen.
                case MSG_SHOW_PROGRESS:                    
                    Log.d("UIHandler", "show progress dialog...");
                    if(currentDialog != null){
                        currentDialog.cancel();
                    }                     
                    currentDialog = ProgressDialog.show(MainActivity.this,    
                            "",   
                            "", true);
                    progressView = View.inflate(MainActivity.this, R.layout.thinking_port,   null);
                    if(currentOrientation == Configuration.ORIENTATION_LANDSCAPE)
                        progressView = View.inflate(MainActivity.this, R.layout.thinking_land,   null);
                    
                    currentDialog.setContentView(progressView);
                    currentDialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

                    currentDialog.show();

                    break;
                case MSG_HIDE_PROGRESS:
                    Log.d("UIHandler", "hide progress bar");
                    if(currentDialog != null){
                        currentDialog.cancel();
                        currentDialog.hide();
                    }
                    break;
                case MSG_SET_EMOTION:
                    String emotion = (String) msg.obj;
                    if(avatarView != null)
                        avatarView.setAvatar(avatarView.getAvatarId(), emotion);
                    break;
                // A null object clears the field, and the cursor is moved to the end of the new
                // text.
                case MSG_SET_TEXT:
                     String text = "";
                     if(msg.obj != null)
                         text = (String)msg.obj;
                     Log.d("UIHandler", "set edit text = ["+text+"]");
                     editQuestion.setText(text);
                     editQuestion.setSelection(editQuestion.getText().length());
                     break;
                // Selects the frame at the given index with animation and tells the adapter the
                // data changed, so new or updated frames appear.
                case MSG_SET_SELECTION:
                    Integer idx = (Integer) msg.obj;
                    Log.d("UIHandler", "set selection, idx = " + idx.intValue());
                    answerGallery.setSelection(idx.intValue(), true);
                    answersAdapter.notifyDataSetChanged();
                    break;
                case MSG_UPDATE_GALLERY:
                    Log.d("UIHandler", "update gallery");
                    answersAdapter.notifyDataSetChanged();
                    break;
                // The keyboard is closed and any speech stopped before the recognizer activity
                // starts; its result comes back in onActivityResult.
                case MSG_START_STT:
                    getUIHandler().sendEmptyMessage(MSG_HIDE_KEYBOARD);
                    if(mTts != null && mTts.isSpeaking())
                        mTts.stop();
                    
                    CommonHelper.startVoiceRecognitionActivity(MainActivity.this, VOICE_RECOGNITION_REQUEST_CODE);
                    break;
                // The object is a pixel shift for the portrait background. A negative shift means
                // the keyboard opened, so the cursor shows, the hint goes and, where recognition
                // exists, send replaces the microphone; a positive shift restores the closed
                // state.
                case MSG_MOVE_BACK:
                    if(imBackgroundPort != null){
                        int delta = ((Integer) msg.obj).intValue();
                        matrixBackground.postTranslate(0, delta);
                        imBackgroundPort.setImageMatrix(matrixBackground);
                        if(delta < 0){
                            editQuestion.setCursorVisible(true);
                            editQuestion.setHint(null);
                            if(bSpeechToTextSupport){
                            btMainSpeak.setVisibility(View.GONE);
                            btMainSend.setVisibility(View.VISIBLE);
                            }
                            bKeyboardOpenPort = true;
                        }else{
                            editQuestion.setCursorVisible(false);
                            editQuestion.setHint("Tap to type");
                            if(bSpeechToTextSupport){
                                btMainSpeak.setVisibility(View.VISIBLE);
                                btMainSend.setVisibility(View.GONE);
                            }
                            bKeyboardOpenPort = false;
                        }
                    }
                    break;
                case MSG_SHOW_MINI_BROWSER:
                    showMiniBrowser();
                    break;
                case MSG_HIDE_MINI_BROWSER:
                    hideMiniBrowser(false);
                    break;
                // The URL is decoded, the full browser is shown, and the load is queued as
                // MSG_BROWSER_DATA so it runs after the WebView has moved.
                case MSG_SHOW_BROWSER:
                    String data = URLDecoder.decode((String) msg.obj);
                    Log.d("UIHandler", "show fullscreen browser, url = " + data);
                    setFullBrowserView();
                    getUIHandler().sendMessage(Message.obtain(getUIHandler(), MSG_BROWSER_DATA, data));
                    break;
                case MSG_SHOW_AVATAR:
                    vgAvatar.setVisibility(View.VISIBLE);
                    break;
                case MSG_HIDE_AVATAR:
                    vgAvatar.setVisibility(View.GONE);
                    break;
                // clearView drops the previous page's content before the new URL loads.
                case MSG_BROWSER_DATA:
                    String url = (String)msg.obj;
                    wvMiniBrowser.clearView();                
                    Log.d("UIHandler", "web browser start loading url " + url);
                    wvMiniBrowser.loadUrl(url);
                    break;
                // A plain string becomes a hidden question. A JSON object supplies its "text"
                // field as the question and is sent as extra data without that field. In both
                // cases the keyboard is closed.
                case MSG_SEND_SILENT_TEXT:
                    if(msg.obj instanceof String){                    
                        str = (String) msg.obj;
                        Log.d("UIHandler", "send silent text, string " + str);
                        sendQuestion(str, true, null);
                    }else if(msg.obj instanceof JSONObject){
                        JSONObject jObject = (JSONObject) msg.obj;
                        str = "";
                        Log.d("UIHandler", "send silent text, data " + jObject);
                            try {
                                str = jObject.getString("text");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        jObject.remove("text");
                        sendQuestion(str, true, jObject);
                    }
                    getUIHandler().sendEmptyMessage(MSG_HIDE_KEYBOARD);
                    break;
                case MSG_REQUEST_KEY: 
                    requestKey();
                    break;
                // Missing or non-numeric fields fall back to 1000 m accuracy, 30 minutes
                // (1,800,000 ms) maximum age and a 5-minute (300,000 ms) timeout. fresh is true
                // only for the string "true" in any case.
                case MSG_REQUEST_GEO:
                    JSONObject jObject = (JSONObject) msg.obj;                    
                    String dist = "";
                    String time = "";
                    String timeout = "";
                    String fresh = "false";
                    try {
                        if(jObject != null ){
                            if(!jObject.isNull("dist")){
                                dist = jObject.getString("dist");
                            }
                            if(!jObject.isNull("time")){
                                time = jObject.getString("time");
                            }
                            if(!jObject.isNull("timeout")){
                                timeout = jObject.getString("timeout");
                            }
                            if(!jObject.isNull("fresh")){
                                fresh = jObject.getString("fresh");
                            }
                        }
                        int iDist = parseIntOrDefault(dist, 1000);
                        int iTime = parseIntOrDefault(time, 30*60*1000);
                        int iTimeout = parseIntOrDefault(timeout, 5*60*1000);
                        boolean bFresh = Boolean.parseBoolean(fresh);
                        geoLocationOtherWay(iDist, iTime, iTimeout, bFresh);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;                
                case MSG_REMOVE_MINI_BROWSER:
                    hideMiniBrowser(true);
                    break;
                // Loads the frame's page into the mini browser and collapses it right away,
                // leaving only the show button.
                case MSG_SHOW_HIDDEN_MINI_BROWSER:
                    showMiniBrowser();
                    hideMiniBrowser(false);
                    break;
                // Puts the portrait background back in place and the bottom bar into its
                // keyboard-closed look.
                case MSG_RESET_BACK:
                    matrixBackground.reset();
                    imBackgroundPort.setImageMatrix(matrixBackground);
                    editQuestion.setCursorVisible(false);
                    editSetHint();
                    if(bSpeechToTextSupport){
                        btMainSpeak.setVisibility(View.VISIBLE);
                        btMainSend.setVisibility(View.GONE);
                    }
                    bKeyboardOpenPort = false;
                    break;
                case MSG_HIDE_QUESTION:
                    hideQuestion(!currentSpeechFrame.hideQuestion);
                    break;
                case MSG_PROCESS_URL:
                    url = (String)msg.obj;
                    processURL(url);
                    break;
                case MSG_SET_BACKGROUND:
                    int id =  ((Integer) msg.obj).intValue();
                    setBackgroundId(id);
                    break;
                // The value packs item × 100 + subitem, so 305 means skill 3, entry 5.
                case MSG_SKILLS_ITEM:
                  int skillItem = ((Integer) msg.obj).intValue();
                  skills(skillItem/100,skillItem%100);
                  break;
                // "settings" and "preferences" both open the settings screen; an unknown name
                // changes nothing.
                case MSG_SHOWVIEW:
                    String view = ((String) msg.obj);
                    if(view.equals("settings"))
                        setSettingsView();
                    if(view.equals("preferences"))
                        setSettingsView();
                    if(view.equals("skills"))
                        setSkillsView();
                    if(view.equals("appearance"))
                        setAppearanceView();
                    break;                    
                // References and HTML are stripped before speaking, and QUEUE_ADD plays answers
                // one after another without cutting off speech in progress.
                case MSG_START_TTS:
                    final String fAnswer	= ((String) msg.obj);
                    Log.d("UIHandler", "start TTS...");
                    String cutAnswer = cutRefs(fAnswer);
                    mTts.speak(Html.fromHtml(cutAnswer).toString(), TextToSpeech.QUEUE_ADD, null);
                    break;                    
                // Shows a picker of display names; choosing one sends that person's JSON back as a
                // silent question with a marker text, and dismissing it sends nothing.
                case MSG_CONTACTS_LIST:
                    final ArrayList<Person> persons = (ArrayList)msg.obj;
                    ArrayList<CharSequence> itemsList = new ArrayList<CharSequence>();
                    for(Person person : persons){
                        itemsList.add(person.displayName);
                    }
                    CharSequence[] items = itemsList.toArray(new CharSequence[0]);

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("Select contact");
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int item) {
                            JSONObject jPerson = persons.get(item).getJSONData();
                            try {
                                jPerson.put("text", "systemclient contacts selected");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            getUIHandler().sendMessage(Message.obtain(getUIHandler(), MSG_SEND_SILENT_TEXT,jPerson));
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();

                   break;                    
          }
        }
    }
}
