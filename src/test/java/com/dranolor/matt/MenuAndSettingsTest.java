/*
 * Checks the options menu (share, settings and the speech switch) and the settings MainActivity
 * keeps in shared preferences. prefs opens the same file by MainActivity.PREFS_NAME, so tests can
 * read what the activity saved on pause or seed values before it starts. The restart test builds a
 * second MainActivity in the same process and checks that it reads back what the first one saved.
 */
package com.dranolor.matt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The menu, and the settings kept between starts. */
@RunWith(RobolectricTestRunner.class)
public class MenuAndSettingsTest extends AppTestBase {

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Test
    public void menuOpensSettingsAndSharesLastExchange() {
        startMain();
        ask("hello");
        // Share starts a chooser around a send intent whose text quotes the last question and the
        // shown answer.
        shadowOf(activity).clickMenuItem(R.id.mi_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I said: \"hello\". Matt answered: \"You said \"hello\": 1 word, the last one \"hello\".\"",
                share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.mi_setting);
        assertNotNull(activity.findViewById(R.id.root_settings));
        assertNull(activity.findViewById(R.id.gallery));
    }

    @Test
    public void speechItemTurnsSpokenAnswersOffAndShowsIt() {
        startMain();
        // Feeds a passing result to the activity's TTS data check, which startedForResult finds by
        // its action; without it, speech is not reported as on.
        shadowOf(activity).receiveResult(startedForResult(activity, TextToSpeech.Engine.ACTION_CHECK_TTS_DATA).intent,
                TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        Menu menu = new RoboMenu(activity);
        // The menu is built on a RoboMenu and onMenuOpened is called again after each click,
        // because the speech item's title is set when the menu opens.
        activity.onCreateOptionsMenu(menu);
        activity.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, menu);
        assertEquals("Speech is ON", menu.findItem(R.id.mi_speech).getTitle());

        shadowOf(activity).clickMenuItem(R.id.mi_speech);
        activity.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, menu);
        assertEquals("Speech is OFF", menu.findItem(R.id.mi_speech).getTitle());
        ask("are you there?");
        // With speech off, the answer to the next question never reaches the text-to-speech
        // engine.
        assertNull(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void settingsAreSavedOnPauseAndComeBackAtNextStart() {
        startMain();
        activity.setBackgroundId(2);
        shadowOf(activity).clickMenuItem(R.id.mi_speech);
        String key = activity.stiKey;
        // Pausing is what writes the settings: background id, speech flag, key, the first-run
        // flag, now false, and avatar 0.
        controller.pause();
        assertEquals(2, prefs().getInt("back", -1));
        assertFalse(prefs().getBoolean("tts", true));
        assertEquals(key, prefs().getString("stikey", null));
        assertFalse(prefs().getBoolean("firstrun", true));
        assertEquals(0, prefs().getInt("avatar", -1));

        // A new MainActivity reads the saved values back: the background id and key match, the
        // speech title is OFF, and since this is not the first run the greeting starts "Welcome
        // back".
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity next = controller.get();
        awaitAnswers(2);
        assertEquals(2, next.getBackgroundId());
        assertEquals(key, next.stiKey);
        assertTrue(last().answer.startsWith("Welcome back"));
        Menu menu = new RoboMenu(next);
        next.onCreateOptionsMenu(menu);
        next.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, menu);
        assertEquals("Speech is OFF", menu.findItem(R.id.mi_speech).getTitle());
    }

    @Test
    public void developmentBuildKeepsItsOwnKey() {
        // A development build saves its key under "stikey_dev" and leaves the seeded "stikey"
        // value untouched.
        prefs().edit().putString("stikey", "production").commit();
        MainActivity.DEVELOPMENT_BUILD = true;
        startMain();
        controller.pause().stop().destroy();
        assertEquals("production", prefs().getString("stikey", null));
        assertEquals(activity.stiKey, prefs().getString("stikey_dev", null));
    }
}
