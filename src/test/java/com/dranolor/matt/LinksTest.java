package com.dranolor.matt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.widget.Gallery;
import android.widget.TextView;

import com.dranolor.matt.data.SpeechFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.BotServer;

/** Links and images in HTML answers, and sti:// addresses in the browser. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest extends AppTestBase {

    /**
     * Reads the answer text view of the gallery's selected item; the cast to Spanned works because
     * the answer is shown with link and image spans.
     */
    Spanned shownAnswer() {
        Gallery gallery = (Gallery) activity.findViewById(R.id.gallery);
        return (Spanned) ((TextView) gallery.getSelectedView().findViewById(R.id.tv_answer)).getText();
    }

    @Test
    public void stiLinkRunsCommandOtherLinkLoadsInMiniBrowserImagesAreFetched() throws Exception {
        startMain();
        ask("show me a link");
        Spanned answer = shownAnswer();
        ClickableSpan[] links = answer.getSpans(0, answer.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        awaitPicture();

        links[1].onClick(activity.findViewById(R.id.gallery));
        idle();
        assertEquals("http://127.0.0.1:" + bot.port() + "/image.png", shadowOf(activity.getBrowser()).getLastLoadedUrl());

        links[0].onClick(activity.findViewById(R.id.gallery));
        SpeechFrame chained = awaitAnswers(3);
        assertEquals("hello", chained.question);
    }

    @Test
    public void browserGoingToStiAddressRunsCommand() throws Exception {
        startMain();
        String url = "sti://bot.silentQuestion?data=" + URLEncoder.encode("{\"text\":\"systemclient page done\"}", "UTF-8");
        assertTrue(activity.helloWebViewClient.shouldOverrideUrlLoading(activity.getBrowser(), url));
        SpeechFrame frame = awaitAnswers(2);
        assertTrue(frame.hideQuestion);
        assertEquals("Got page done.", frame.answer);
        assertTrue(activity.helloWebViewClient.shouldOverrideUrlLoading(activity.getBrowser(), "sti://bot.close"));
    }

    /**
     * True only once the first image span holds a bitmap 32 px wide, the image served at
     * /image.png, rather than whatever drawable it shows before the fetch finishes.
     */
    boolean pictureShown() {
        Spanned answer = shownAnswer();
        Drawable image = answer.getSpans(0, answer.length(), ImageSpan.class)[0].getDrawable();
        return image instanceof BitmapDrawable && ((BitmapDrawable) image).getBitmap().getWidth() == 32;
    }

    void awaitPicture() throws InterruptedException {
        // Up to 500 rounds of 10 ms looper time plus a 10 ms real sleep, about five seconds in
        // all; the sleep lets the fetching thread progress while the looper delivers its result.
        for (int i = 0; i < 500 && !pictureShown(); i++) {
            idleFor(10);
            Thread.sleep(10);
        }
        assertTrue(pictureShown());
    }

    @Test
    public void answerShowsWhileItsImageIsFetched() throws Exception {
        // The latch holds back the image response until the test has seen the answer without its
        // picture, proving the text is not held up by the fetch.
        CountDownLatch shown = new CountDownLatch(1);
        serveOwn(params -> "{\"key\":\"k\",\"reply\":\"Look: <img src=\\\"http://127.0.0.1:"
                + ownServer.getAddress().getPort() + "/slow.png\\\"/>\"}");
        ownServer.createContext("/slow.png", exchange -> {
            try {
                shown.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so an interrupt is wrapped in one.
                throw new IOException(e);
            }
            // Once released, relays the bytes of the bot server's image.png, so the bitmap has the
            // width pictureShown looks for.
            BotServer.send(exchange, "image/png", new URL("http://127.0.0.1:" + bot.port() + "/image.png").openStream().readAllBytes());
        });
        startMain();
        assertFalse(pictureShown());
        shown.countDown();
        awaitPicture();
    }
}
