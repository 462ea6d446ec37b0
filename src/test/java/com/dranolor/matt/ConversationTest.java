/*
 * Conversation tests that run MainActivity against the local bot server, or against a per-test
 * server from serveOwn. They cover the silent first-start greeting, the welcome back on later
 * starts, typed and Enter-key questions, and key renewal after a stale key. They also check how
 * server errors, unreachable servers and replies that are not JSON turn into answer text and an
 * avatar emotion, and that "##" questions are answered without the server.
 */
package com.dranolor.matt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.Gallery;

import org.robolectric.RuntimeEnvironment;

import com.dranolor.assistant.view.AvatarView;
import com.dranolor.matt.data.SpeechFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The start question and typed questions, against the bot server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest extends AppTestBase {

    static String[] lines(int arrayId) {
        return RuntimeEnvironment.getApplication().getResources().getStringArray(arrayId);
    }

    @Test
    public void firstStartGetsKeyAndSendsSilentFirstStartQuestion() {
        startMain();
        SpeechFrame greeting = MainActivity.speechFrames.get(0);
        // The greeting frame has an empty question that is hidden, so only the bot's answer shows.
        assertTrue(greeting.hideQuestion);
        assertEquals("", greeting.question);
        assertTrue(greeting.answer, greeting.answer.startsWith("Hello, I'm Matt! Nice to meet you on your "));
        assertEquals(AvatarView.EMOTION_SMILE, ((AvatarView) activity.findViewById(R.id.avatar)).getEmotionId());
        // The key the app stored is also set as the stiKey cookie for the server's host, so the
        // WebView sends it too.
        assertTrue(CookieManager.getInstance().getCookie("127.0.0.1").contains("stiKey=" + activity.stiKey));
        assertEquals("Matt", JSONHelper.getString("{\"key\":\"k\",\"botid\":\"Matt\"}", "botid"));
    }

    @Test
    public void laterStartSendsStartQuestion() {
        // With firstrun set to false in the prefs, the app sends the later start question and the
        // answer begins with "Welcome back".
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean("firstrun", false).commit();
        startMain();
        assertTrue(last().answer.startsWith("Welcome back"));
    }

    @Test
    public void typedQuestionShowsThinkingThenAnswerPage() {
        startMain();
        Button send = (Button) activity.findViewById(R.id.btn_sendit);
        // With the field still empty the send button is disabled.
        assertFalse(send.isEnabled());
        // A tap on the field opens a dialog that is dismissed again, which the next line checks on
        // the latest dialog.
        activity.editQuestion.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
        assertTrue("the tap's dialog is let go", shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed());
        activity.editQuestion.setText("what time is it?");
        assertTrue(send.isEnabled());
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Sending shows a ProgressDialog while the answer is awaited, and it is no longer showing
        // once the answer arrives.
        send.performClick();
        SpeechFrame answer = awaitAnswers(2);
        assertTrue(ShadowDialog.getShownDialogs().size() > dialogs);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals("what time is it?", answer.question);
        // The server echoes the question with its word count and last word, so "what time is it?"
        // gives 4 words ending in "it?".
        assertEquals("You said \"what time is it?\": 4 words, the last one \"it?\".", answer.answer);
        // The greeting holds index 0, so the new answer is selected at 1.
        assertEquals(1, ((Gallery) activity.findViewById(R.id.gallery)).getSelectedItemPosition());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(AvatarView.EMOTION_SURPRISED, ((AvatarView) activity.findViewById(R.id.avatar)).getEmotionId());
        assertEquals("", activity.editQuestion.getText().toString());
    }

    @Test
    public void enterSendsAndEmptyFieldSendsNothing() {
        startMain();
        // Calling onClick with an empty field adds no frame, so the count stays at the greeting's
        // 1.
        activity.onClick(activity.findViewById(R.id.btn_sendit));
        idle();
        assertEquals(1, MainActivity.speechFrames.size());

        activity.editQuestion.setText("hello");
        activity.editQuestion.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("hello", awaitAnswers(2).question);
    }

    @Test
    public void staleKeyGetsNewKeyAndAsksAgain() {
        // The server rejects the stored "stale" key. The app gets a new key and asks the start
        // question again, so the greeting arrives and the key changes.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString("stikey", "stale").commit();
        startMain();
        assertTrue(last().answer.startsWith("Hello, I'm Matt!"));
        assertFalse("stale".equals(activity.stiKey));
    }

    @Test
    public void serverErrorShowsMessageAndCode() throws Exception {
        startMain();
        // An error object comes back as its message, ". Code = " and its code.
        serveOwn(request -> "{\"error\":{\"code\":\"042\",\"message\":\"Bot is busy\"}}");
        assertEquals("Bot is busy. Code = 042", ask("hi").answer);
    }

    @Test
    public void noAnswerShowsNetworkErrorSad() throws Exception {
        startMain();
        // With the bot stopped the request fails: the answer is one of the network_errors lines
        // and the avatar turns sad.
        bot.stop();
        SpeechFrame frame = ask("hi");
        assertTrue(frame.answer, Arrays.asList(lines(R.array.network_errors)).contains(frame.answer));
        assertEquals("sad", frame.emotion);
        assertEquals(AvatarView.EMOTION_SAD, ((AvatarView) activity.findViewById(R.id.avatar)).getEmotionId());
    }

    @Test
    public void replyThatIsNotJsonShowsServerErrorSurprised() throws Exception {
        startMain();
        // A reply that is not JSON gives one of the server_errors lines, with a surprised emotion.
        serveOwn(request -> "<html>Bad gateway</html>");
        SpeechFrame frame = ask("hi");
        assertTrue(frame.answer, Arrays.asList(lines(R.array.server_errors)).contains(frame.answer));
        assertEquals("surprised", frame.emotion);
    }

    @Test
    public void hashQuestionAnswersLocally() {
        startMain();
        bot.stop();
        // "##3" is answered with the bot stopped, as "Test." repeated three times with a happy
        // emotion; "##abc" gives an empty answer.
        activity.editQuestion.setText("##3");
        activity.findViewById(R.id.btn_sendit).performClick();
        SpeechFrame frame = awaitAnswers(2);
        assertEquals("Test.Test.Test.", frame.answer);
        assertEquals("happy", frame.emotion);
        activity.editQuestion.setText("##abc");
        activity.findViewById(R.id.btn_sendit).performClick();
        assertEquals("", awaitAnswers(3).answer);
    }
}
