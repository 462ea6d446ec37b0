/*
 * Base for the app's Robolectric tests. Before each test it starts a BotServer on a free local
 * port, points MainActivity's server address at it and clears the static conversation state; after
 * each test it pauses the activity and stops the servers. Tests call startMain first, then ask or
 * set the text and click. awaitAnswers polls MainActivity.speechFrames while advancing the main
 * looper, because answers come back on another thread. serveOwn swaps in a per-test server that
 * records each request's form parameters.
 */
package com.dranolor.matt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;

import com.dranolor.matt.data.SpeechFrame;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import stubs.BotServer;

/**
 * Starts the bot server stand-in on this machine and points the app's server settings at it, as
 * the start does, with the host's contacts provider (empty until a test adds contacts);
 * MainActivity's statics are reset, since Robolectric keeps them between tests.
 */
public abstract class AppTestBase {

    protected BotServer bot;
    protected HttpServer ownServer;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startBot() throws IOException {
        // Port 0 lets the server take any free port, which is then read back and handed to
        // pointAt.
        bot = new BotServer(0);
        pointAt(bot.port());
        MainActivity.speechFrames.clear();
        MainActivity.currentSpeechFrame = null;
        // Without these resets a frame list, resume code or location manager left by an earlier
        // test would change how the next activity starts.
        MainActivity.resumeCode = MainActivity.RESUME_EMPTY_CODE;
        MainActivity.resumeData = null;
        MainActivity.DEVELOPMENT_BUILD = false;
        MainActivity.locationManager = null;
        MainActivity.skipAnswerClickTime = -1;
        FakeContacts.contacts.clear();
        FakeContacts.data.clear();
        // Registering FakeContacts under the contacts authority makes the activity's contacts
        // queries read the rows tests add to its static lists.
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
    }

    @After
    public void stopServers() {
        // a paused activity's avatar stops blinking, which would reach the next test's activity through the shared handler
        if (controller != null && !controller.get().isDestroyed())
            controller.pause();
        // The bot stops only after the pause, so nothing the paused activity still does reaches
        // the next test's server.
        bot.stop();
        if (ownServer != null)
            ownServer.stop(0);
    }

    static void pointAt(int port) {
        MainActivity.BASE_URL_PREFIX = "http://";
        MainActivity.BASE_URL_DOMAIN_ONLY = "127.0.0.1";
        MainActivity.BASE_URL_PORT = ":" + port;
    }

    /** The form parameters of each request that the test's own server got. */
    protected final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();

    /** A server of the test's own that answers each request with reply(its form parameters). */
    protected void serveOwn(Function<Map<String, String>, String> reply) throws IOException {
        // Port 0 asks the OS for a free port, and backlog 0 keeps the system default.
        ownServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ownServer.createContext("/", exchange -> {
            Map<String, String> params = BotServer.form(exchange);
            requests.add(params);
            BotServer.send(exchange, "application/json", reply.apply(params).getBytes(StandardCharsets.UTF_8));
        });
        ownServer.start();
        // This overrides startBot's pointAt, so from now on requests go here and not to the bot.
        pointAt(ownServer.getAddress().getPort());
    }

    /** MainActivity as the launcher opens it, once its start question is answered. */
    protected MainActivity startMain() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Waiting for the first frame makes sure the start question has been answered before the
        // test acts.
        awaitAnswers(1);
        return activity;
    }

    /** The intent that the activity started for a result with the action; the ones before it are passed over. */
    protected static IntentForResult startedForResult(Activity started, String action) {
        IntentForResult next;
        // Each call consumes one started intent, so intents with other actions that come before
        // the match are dropped for later calls.
        while ((next = shadowOf(started).getNextStartedActivityForResult()) != null)
            if (action.equals(next.intent.getAction()))
                return next;
        throw new AssertionError("not started for a result: " + action);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Waits until there are count frames and the last one is answered, running the UI thread and its clock meanwhile;
     * then it gives the answering thread a moment to post the messages that show the answer, and runs them.
     */
    protected static SpeechFrame awaitAnswers(int count) {
        // A 10-second wall-clock limit, after which the assertion below reports the frame count
        // reached.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idleFor(10);
            // count must be at least 1 whenever the size check passes, because last() reads
            // lastElement, which fails on an empty list.
            boolean answered = MainActivity.speechFrames.size() >= count && last().answer != null;
            try {
                // Once the last frame has an answer, the extra 50 ms gives the answering thread
                // time to post its UI messages before idle() runs them.
                Thread.sleep(answered ? 50 : 10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            if (answered) {
                idle();
                return last();
            }
        }
        throw new AssertionError("no answer " + count + ", frames " + MainActivity.speechFrames.size());
    }

    protected static SpeechFrame last() {
        return MainActivity.speechFrames.lastElement();
    }

    /** Types the question and presses Send, as the user does. */
    protected SpeechFrame ask(String question) {
        // The frame count is read before sending so that the wait is for exactly one new frame.
        int frames = MainActivity.speechFrames.size();
        activity.editQuestion.setText(question);
        View send = activity.findViewById(R.id.btn_sendit);
        // The send button is enabled only when the field has text, so this fails fast if setText
        // didn't take effect.
        assertTrue(send.isEnabled());
        send.performClick();
        return awaitAnswers(frames + 1);
    }
}
