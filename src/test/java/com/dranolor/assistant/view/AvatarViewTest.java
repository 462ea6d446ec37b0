/*
 * Robolectric tests that drive the avatar's blink and reset TimerTasks by hand. Each task is run
 * directly and the main looper is idled so the UI work it posts takes effect. assertDue then
 * checks when the replacement task is scheduled. A second test checks that many AvatarView
 * instances don't each start their own timer thread.
 */
package com.dranolor.assistant.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dranolor.matt.MainActivity;
import com.dranolor.matt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The avatar blinks every 3 to 6 s in one cycle, shows an answer's emotion and goes back to neutral. */
@RunWith(RobolectricTestRunner.class)
public class AvatarViewTest {

    /**
     * Measures how long until the task's scheduled time and accepts values in (from-100, to]. For
     * 3000 to 6000, anything from 2901 to 6000 ms passes; the 100 ms slack covers the time spent
     * between scheduling and this check.
     */
    static void assertDue(java.util.TimerTask task, long from, long to) {
        long in = task.scheduledExecutionTime() - System.currentTimeMillis();
        assertTrue("due in " + in, in > from - 100 && in <= to);
    }

    @Test
    public void blinksEveryThreeToSixSecondsAndEmotionsReturnToNeutral() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AvatarView avatar = (AvatarView) activity.findViewById(R.id.avatar);
        avatar.startAnimation();
        assertEquals(AvatarView.EMOTION_NEUTRAL, avatar.getEmotionId());
        assertDue(avatar.blinkTask, 3000, 6000);

        // Running the task directly skips the real delay. Idling the main looper then runs what
        // the task posted, so the emotion change becomes visible.
        avatar.blinkTask.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AvatarView.EMOTION_BLINK, avatar.getEmotionId());
        // A blink holds for exactly 300 ms before the reset is due.
        assertDue(avatar.resetTask, 300, 300);

        avatar.resetTask.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AvatarView.EMOTION_NEUTRAL, avatar.getEmotionId());
        assertDue(avatar.blinkTask, 3000, 6000);

        // A named emotion holds for 3000 ms and a wink for 500 ms, and a name the view doesn't
        // know falls back to neutral.
        avatar.setAvatar(0, "surprised");
        assertEquals(AvatarView.EMOTION_SURPRISED, avatar.getEmotionId());
        assertDue(avatar.resetTask, 3000, 3000);
        avatar.setAvatar(0, "wink");
        assertDue(avatar.resetTask, 500, 500);
        avatar.setAvatar(0, "unknown");
        assertEquals(AvatarView.EMOTION_NEUTRAL, avatar.getEmotionId());

        // cancel() returns false for a task that never ran only if it was already cancelled. So
        // false proves the reset replaced this pending blink rather than adding a second one.
        java.util.TimerTask pendingBlink = avatar.blinkTask;
        avatar.setAvatar(0, "happy");
        avatar.resetTask.run();
        assertFalse("the pending blink was replaced", pendingBlink.cancel());
        assertDue(avatar.blinkTask, 3000, 6000);
        avatar.stopAnimation();
    }

    @Test
    public void viewsShareTheirTimerThreads() {
        // The first view may create the shared timer threads, so threads are counted only after
        // it. Ten more views must then add fewer than ten threads.
        new AvatarView(RuntimeEnvironment.getApplication());
        int threads = Thread.activeCount();
        for (int i = 0; i < 10; i++)
            new AvatarView(RuntimeEnvironment.getApplication());
        assertTrue(Thread.activeCount() < threads + 10);
    }
}
