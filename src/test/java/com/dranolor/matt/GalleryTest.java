/*
 * Gallery tests that feed synthetic touch sequences to the answer gallery, which MainActivity's
 * gesture detector sees first. They check that swiping moves between frames and restores each
 * frame's emotion and mini browser, and that a slow instruction reply stays with its own frame
 * after a swipe. They also check that an upward swipe hides the question while a tap on the answer
 * shows it again, and that tapping an earlier question copies it back into the field.
 */
package com.dranolor.matt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.dranolor.assistant.view.AvatarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Swiping between answers, hiding and showing questions, reusing an earlier question. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest extends AppTestBase {

    Gallery gallery() {
        return (Gallery) activity.findViewById(R.id.gallery);
    }

    int emotion() {
        return ((AvatarView) activity.findViewById(R.id.avatar)).getEmotionId();
    }

    /** A quick swipe over the gallery from (x1, y1) to (x2, y2); MainActivity's gesture detector sees it first. */
    void swipe(float x1, float y1, float x2, float y2) {
        // The swipe is a down event, four evenly spaced moves 10 ms apart and an up at 40 ms. From
        // 40 to 280 the moves land at x 100, 160, 220 and 280.
        long t = SystemClock.uptimeMillis();
        gallery().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 4; i++)
            gallery().dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4, 0));
        gallery().dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x2, y2, 0));
        // Advancing the clock by 100 ms lets the selection animation and any posted work finish.
        idleFor(100);
    }

    @Test
    public void swipesMoveBetweenAnswersBringingBackEmotionAndMiniBrowser() {
        startMain();
        ask("browser.openMiniUrl {\"url\":\"http://127.0.0.1:" + bot.port() + "/image.png\"}");
        ask("are you sad?");
        ask("what?");
        // The greeting is at 0 and three questions follow, so the last answer is at 3.
        assertEquals(3, gallery().getSelectedItemPosition());
        View miniBrowser = activity.findViewById(R.id.container_mini_browser_with_buttons);

        // A left-to-right swipe goes back one frame, to "are you sad?", whose sad emotion returns
        // and which has no mini browser.
        swipe(40, 200, 280, 200);
        assertEquals(2, gallery().getSelectedItemPosition());
        assertEquals(AvatarView.EMOTION_SAD, emotion());
        assertEquals(View.GONE, miniBrowser.getVisibility());

        swipe(40, 200, 280, 200);
        // Frame 1 answered openMiniUrl, so going back to it shows the mini browser and its show
        // button again.
        assertEquals(1, gallery().getSelectedItemPosition());
        assertEquals(View.VISIBLE, miniBrowser.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.show_mini_browser).getVisibility());

        // Right-to-left goes forward again and hides the mini browser.
        swipe(280, 200, 40, 200);
        assertEquals(2, gallery().getSelectedItemPosition());
        assertEquals(View.GONE, miniBrowser.getVisibility());
    }

    @Test
    public void instructionAnsweredAfterASwipeStaysWithItsQuestion() throws Exception {
        CountDownLatch swiped = new CountDownLatch(1);
        String page = "http://127.0.0.1:" + bot.port() + "/image.png";
        // This server holds back its reply to "open the page" until the test counts down the
        // latch, so the swipe happens while the answer is still pending.
        serveOwn(params -> {
            if (!params.get("query").equals("open the page"))
                return "{\"key\":\"k\",\"reply\":\"Hi\"}";
            try {
                swiped.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return "{\"reply\":\"Opening\",\"instruction\":{\"name\":\"browser.openUrl\",\"data\":\"{\\\"url\\\":\\\"" + page + "\\\"}\"}}";
        });
        startMain();
        activity.editQuestion.setText("open the page");
        activity.findViewById(R.id.btn_sendit).performClick();
        idle();
        swipe(40, 200, 280, 200);
        // The swipe leaves the gallery on the greeting at 0 before the reply arrives.
        assertEquals(0, gallery().getSelectedItemPosition());
        swiped.countDown();
        awaitAnswers(2);
        // The page address is stored on the question's own frame 1, not on the greeting frame that
        // was selected when the reply came, and the browser still loads it.
        assertNull(MainActivity.speechFrames.get(0).data);
        assertEquals(page, MainActivity.speechFrames.get(1).data);
        assertEquals(page, shadowOf(activity.getBrowser()).getLastLoadedUrl());
    }

    @Test
    public void swipeUpHidesQuestionAndTapOnAnswerShowsIt() {
        startMain();
        ask("hello there");
        View question = gallery().getSelectedView().findViewById(R.id.question_container);
        assertEquals(View.VISIBLE, question.getVisibility());

        // An upward swipe sets hideQuestion on the current frame and hides its question view.
        swipe(160, 300, 160, 60);
        assertTrue(MainActivity.currentSpeechFrame.hideQuestion);
        assertEquals(View.GONE, gallery().getSelectedView().findViewById(R.id.question_container).getVisibility());

        gallery().getSelectedView().findViewById(R.id.tv_answer).performClick();
        idle();
        assertFalse(MainActivity.currentSpeechFrame.hideQuestion);
        assertEquals(View.VISIBLE, gallery().getSelectedView().findViewById(R.id.question_container).getVisibility());
    }

    @Test
    public void tapOnEarlierQuestionPutsItBackInField() {
        startMain();
        ask("first question");
        ask("second question");
        // Going back one frame from 2 selects frame 1, whose question is "first question";
        // clicking that question text puts it back in the field.
        swipe(40, 200, 280, 200);
        gallery().getSelectedView().findViewById(R.id.tv_prev_question).performClick();
        idle();
        assertEquals("first question", activity.editQuestion.getText().toString());
    }
}
