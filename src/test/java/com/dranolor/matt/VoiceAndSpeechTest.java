package com.dranolor.matt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;

/** Questions by voice, and answers spoken. */
@RunWith(RobolectricTestRunner.class)
public class VoiceAndSpeechTest extends AppTestBase {

    static void installRecognizer() {
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "com.example.voice";
        recognizer.activityInfo.name = "com.example.voice.Recognizer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
    }

    static Intent matches(String... matches) {
        return new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(matches)));
    }

    @Test
    public void micShowsWithRecognizerAndItsFirstMatchIsAsked() {
        installRecognizer();
        startMain();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_sayit).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_sendit).getVisibility());

        activity.findViewById(R.id.btn_sayit).performClick();
        idle();
        IntentForResult started = startedForResult(activity, RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        assertEquals(MainActivity.VOICE_RECOGNITION_REQUEST_CODE, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, matches("good morning", "good mourning"));
        assertEquals("good morning", awaitAnswers(2).question);
    }

    @Test
    public void avatarTapAndLongPressStartRecognizer() {
        installRecognizer();
        startMain();
        View avatar = activity.findViewById(R.id.avatar);
        avatar.performClick();
        idle();
        assertEquals(MainActivity.VOICE_RECOGNITION_REQUEST_CODE,
                startedForResult(activity, RecognizerIntent.ACTION_RECOGNIZE_SPEECH).requestCode);

        long now = SystemClock.uptimeMillis();
        activity.onTouch(avatar, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        idleFor(ViewConfiguration.getLongPressTimeout() + 100);
        assertEquals(MainActivity.VOICE_RECOGNITION_REQUEST_CODE,
                startedForResult(activity, RecognizerIntent.ACTION_RECOGNIZE_SPEECH).requestCode);
    }

    @Test
    public void withoutRecognizerSendShowsAndMicHides() {
        startMain();
        assertEquals(View.GONE, activity.findViewById(R.id.btn_sayit).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_sendit).getVisibility());
    }

    @Test
    public void missingTtsDataOffersInstall() {
        startMain();
        shadowOf(activity).receiveResult(startedForResult(activity, TextToSpeech.Engine.ACTION_CHECK_TTS_DATA).intent,
                TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void answersAreSpokenWithoutRefs() {
        startMain();
        shadowOf(activity).receiveResult(startedForResult(activity, TextToSpeech.Engine.ACTION_CHECK_TTS_DATA).intent,
                TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        ask("show me a link");
        assertEquals("Here is a question to ask.", tts.getLastSpokenText());
    }
}
