/*
 * Checks the screens reached through bot.show, the settings links, and how the main view reacts to
 * the keyboard, rotation, Back and a long pause. Most tests open a screen with show and then
 * assert on views, intents or the activity state. The background tests rely on real sleeps,
 * because the chosen background is applied only after a delay. Rotation goes through
 * RuntimeEnvironment qualifiers and the controller's configurationChange, and the open screen must
 * survive it.
 */
package com.dranolor.matt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dranolor.assistant.view.MainLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screens, the keyboard, orientation, Back and the idle timeout. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTestBase {

    /**
     * Opens a screen by asking the bot.show instruction with the view's name.
     */
    void show(String view) {
        ask("bot.show {\"view\":\"" + view + "\"}");
    }

    @Test
    public void settingsItemsOpenFeedbackMailAndSite() {
        startMain();
        show("settings");
        // The feedback item starts a SENDTO mail intent and the about item opens the site with a
        // VIEW intent.
        activity.findViewById(R.id.list_speaktous).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@assistant.example", mail.getDataString());
        activity.findViewById(R.id.list_about).performClick();
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://assistant.example", site.getDataString());
    }

    @Test
    public void chosenBackgroundIsAppliedAfterHalfASecondInBothOrientations() throws Exception {
        startMain();
        show("appearance");
        ((Gallery) activity.findViewById(R.id.gallery_background)).setSelection(2);
        // The choice is not applied at once: 200 ms in, the id is still 0, and after a further 500
        // ms it is 2. Real sleeps, not looper time alone, move this delay forward.
        idle();
        Thread.sleep(200);
        idle();
        assertEquals(0, activity.getBackgroundId());
        Thread.sleep(500);
        idle();
        assertEquals(2, activity.getBackgroundId());
        ((Gallery) activity.findViewById(R.id.gallery_background)).setSelection(1);
        Thread.sleep(800);
        idle();
        assertEquals(1, activity.getBackgroundId());
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue("the wallpaper shows behind the live-wallpaper background", (flags & WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER) != 0);
        // Two Backs leave appearance through settings for the main view, where the background
        // image is shown.
        activity.onBackPressed();
        activity.onBackPressed();
        ImageView port = (ImageView) activity.findViewById(R.id.im_background);
        // The portrait and landscape backgrounds are different images, told apart by their bitmap
        // widths, 480 and 854.
        assertEquals(480, ((BitmapDrawable) port.getDrawable()).getBitmap().getWidth());

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        ImageView land = (ImageView) activity.findViewById(R.id.im_background);
        assertEquals(854, ((BitmapDrawable) land.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void skillsShowTenAndAnExampleIsAsked() {
        startMain();
        show("skills");
        idle();
        ListView list = (ListView) activity.findViewById(R.id.skills_scrolview);
        assertEquals(10, list.getAdapter().getCount());
        // The first skill is "Talk"; its examples stay hidden until the item is clicked, and
        // clicking an example asks its text without the quotes and returns to the main view.
        View talk = list.getChildAt(0);
        assertEquals("Talk", ((TextView) talk.findViewById(R.id.skill_item_topic)).getText().toString());
        View examples = talk.findViewById(R.id.root_skill_subitem);
        assertEquals(View.GONE, examples.getVisibility());
        talk.findViewById(R.id.click_skill_item).performClick();
        assertEquals(View.VISIBLE, examples.getVisibility());
        assertEquals("\"Tell me a joke\"", ((TextView) ((ViewGroup) examples).getChildAt(1).findViewById(R.id.skill_subitem_topic)).getText().toString());

        ((ViewGroup) examples).getChildAt(1).findViewById(R.id.skill_subitem_click).performClick();
        assertEquals("Tell me a joke", awaitAnswers(3).question);
        assertNotNull(activity.findViewById(R.id.gallery));
    }

    @Test
    public void keyboardInPortraitHidesAvatarAndShiftsBackground() {
        // The recognizer is installed the way VoiceAndSpeechTest does it before MainActivity
        // starts.
        VoiceAndSpeechTest.installRecognizer();
        startMain();
        MainLayout layout = (MainLayout) activity.findViewById(R.id.root).getParent();
        int w = layout.getWidth(), h = layout.getHeight();
        // Shrinking the layout by 200 px in portrait hides the avatar's container, shows the send
        // button and moves the background up by the same 200 px. Index 5 of the 3x3 matrix values
        // is the Y translation. Restoring the full height reverses all three.
        layout.layout(0, 0, w, h - 200);
        idleFor(100);
        assertEquals(View.GONE, ((View) activity.findViewById(R.id.avatar).getParent()).getVisibility());
        ImageView background = (ImageView) activity.findViewById(R.id.im_background);
        float[] shift = new float[9];
        background.getImageMatrix().getValues(shift);
        assertEquals(-200f, shift[5], 0.1f);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_sendit).getVisibility());

        layout.layout(0, 0, w, h);
        idleFor(100);
        assertEquals(View.VISIBLE, ((View) activity.findViewById(R.id.avatar).getParent()).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_sendit).getVisibility());
    }

    @Test
    public void turningSwitchesLayoutsAndKeepsTheScreen() {
        startMain();
        // The portrait root sits in a MainLayout and the landscape one does not; the open screen
        // (gallery or skills) is kept across both changes.
        assertTrue(activity.findViewById(R.id.root).getParent() instanceof MainLayout);
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertFalse(activity.findViewById(R.id.root).getParent() instanceof MainLayout);
        assertNotNull(activity.findViewById(R.id.gallery));

        show("skills");
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertNotNull(activity.findViewById(R.id.root_skills));
    }

    @Test
    public void backGoesToMainViewOrSettingsOrHome() {
        startMain();
        show("appearance");
        // Back from appearance goes to settings and then to the main view; from skills and from
        // the browser it goes straight to the main view. From the main view it starts home without
        // finishing.
        activity.onBackPressed();
        assertNotNull(activity.findViewById(R.id.root_settings));
        activity.onBackPressed();
        assertNotNull(activity.findViewById(R.id.gallery));
        show("skills");
        activity.onBackPressed();
        assertNotNull(activity.findViewById(R.id.gallery));
        ask("browser.openUrl {\"url\":\"http://127.0.0.1:" + bot.port() + "/image.png\"}");
        activity.onBackPressed();
        assertNotNull(activity.findViewById(R.id.gallery));

        activity.onBackPressed();
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void twentyMinutesInBackgroundFinishes() {
        startMain();
        controller.pause();
        // Pausing schedules killTask for 1200000 ms, twenty minutes, with up to 1 s of slack for
        // the time between scheduling and measuring. Resuming cancels it, so cancel() then returns
        // false.
        long due = activity.killTask.scheduledExecutionTime() - System.currentTimeMillis();
        assertTrue("due in " + due, due > 1200000 - 1000 && due <= 1200000);
        controller.resume();
        assertFalse(activity.killTask.cancel());

        controller.pause();
        // The task is run directly rather than waiting twenty minutes; running it finishes the
        // activity.
        activity.killTask.run();
        assertTrue(activity.isFinishing());
    }
}
