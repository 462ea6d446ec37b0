package com.dranolor.matt;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubs.BotServer;

/**
 * The app's start, with Robolectric as its Android host: the launcher (SplashActivity) runs, the
 * server settings are pointed at the bot server stand-in on this machine, and after the splash's
 * 3 s MainActivity opens; what its screen shows is printed. Not a test: run it as the README says.
 * The phone's contacts provider is the tests' one, with no contacts.
 * -Dbot.port=N uses a stand-in already running on that port, else one is started here.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        String port = System.getProperty("bot.port");
        BotServer bot = port == null ? new BotServer(0) : null;
        if (bot != null)
            port = "" + bot.port();

        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppTestBase.pointAt(Integer.parseInt(port));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("splash finished: " + splash.isFinishing() + ", opens " + next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        long end = System.currentTimeMillis() + 10000;
        while (MainActivity.currentSpeechFrame.answer == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("main screen of " + MainActivity.BASE_URL_PREFIX + MainActivity.BASE_URL_DOMAIN_ONLY + MainActivity.BASE_URL_PORT + ":");
        print(main.getWindow().getDecorView(), "  ");
        if (bot != null)
            bot.stop();
    }

    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        String name = view.getClass().getSimpleName();
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView && ((TextView) view).length() > 0)
            System.out.println(indent + name + id + ": \"" + ((TextView) view).getText() + "\"");
        else if (view instanceof com.dranolor.assistant.view.AvatarView)
            System.out.println(indent + name + id + ": emotion " + ((com.dranolor.assistant.view.AvatarView) view).getEmotionId());
        else if (!(view instanceof ViewGroup) || id.length() > 0)
            System.out.println(indent + name + id);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
