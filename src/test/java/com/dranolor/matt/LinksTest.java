package com.dranolor.matt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.widget.Gallery;
import android.widget.TextView;

import com.dranolor.matt.data.SpeechFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;

/** Job 13: links and images in HTML answers, and sti:// addresses in the browser. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest extends AppTestBase {

    Spanned shownAnswer() {
        Gallery gallery = (Gallery) activity.findViewById(R.id.gallery);
        return (Spanned) ((TextView) gallery.getSelectedView().findViewById(R.id.tv_answer)).getText();
    }

    @Test
    public void stiLinkRunsCommandOtherLinkLoadsInMiniBrowserImagesAreFetched() {
        startMain();
        ask("show me a link");
        Spanned answer = shownAnswer();
        ClickableSpan[] links = answer.getSpans(0, answer.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        ImageSpan[] images = answer.getSpans(0, answer.length(), ImageSpan.class);
        assertEquals(32, ((BitmapDrawable) images[0].getDrawable()).getBitmap().getWidth());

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
    }
}
