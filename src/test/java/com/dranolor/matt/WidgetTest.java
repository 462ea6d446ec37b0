package com.dranolor.matt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The widget's three taps and the two activities it opens. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends AppTestBase {

    static String opens(View widget, int id) {
        widget.findViewById(id).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void widgetTapsOpenMainVoiceAndText() {
        Context context = RuntimeEnvironment.getApplication();
        RemoteViews[] update = new RemoteViews[1];
        AppWidgetManager host = new AppWidgetManager(context, null) {
            @Override
            public void updateAppWidget(ComponentName provider, RemoteViews views) {
                assertEquals(DranoLorWidget.class.getName(), provider.getClassName());
                update[0] = views;
            }
        };
        new DranoLorWidget().onUpdate(context, host, new int[] {1});
        View widget = update[0].apply(context, new FrameLayout(context));
        assertEquals(MainActivity.class.getName(), opens(widget, R.id.widget_icon));
        assertEquals(StartSTTActivity.class.getName(), opens(widget, R.id.widget_btn_sayit));
        assertEquals(StartTextActivity.class.getName(), opens(widget, R.id.widget_textview));
    }

    @Test
    public void widgetVoiceResultIsAskedByMainActivity() {
        Activity stt = Robolectric.buildActivity(StartSTTActivity.class).setup().get();
        IntentForResult recognizer = shadowOf(stt).getNextStartedActivityForResult();
        assertEquals(1001, recognizer.requestCode);
        shadowOf(stt).receiveResult(recognizer.intent, Activity.RESULT_OK, VoiceAndSpeechTest.matches("weather tomorrow"));
        assertTrue(stt.isFinishing());
        Intent main = shadowOf(stt).getNextStartedActivity();

        controller = Robolectric.buildActivity(MainActivity.class, main).setup();
        assertEquals("weather tomorrow", awaitAnswers(1).question);
        assertEquals(1, MainActivity.speechFrames.size());
    }

    @Test
    public void widgetVoiceCancelOnlyFinishes() {
        Activity stt = Robolectric.buildActivity(StartSTTActivity.class).setup().get();
        shadowOf(stt).receiveResult(shadowOf(stt).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(stt.isFinishing());
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(stt).getNextStartedActivity().getAction());
        assertNull(shadowOf(stt).getNextStartedActivity());
    }

    @Test
    public void widgetTextOpensMainWithKeyboardAndNoStartQuestion() throws Exception {
        ActivityController<StartTextActivity> text = Robolectric.buildActivity(StartTextActivity.class).setup();
        assertTrue(text.get().isFinishing());
        Intent main = shadowOf(text.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        controller = Robolectric.buildActivity(MainActivity.class, main).setup();
        activity = controller.get();
        idleFor(400);
        Thread.sleep(300);
        idleFor(100);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        assertEquals(0, MainActivity.speechFrames.size());

        shadowOf(activity).clickMenuItem(R.id.mi_share);
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; )
            assertFalse("nothing to share yet", Intent.ACTION_CHOOSER.equals(started.getAction()));
    }
}
