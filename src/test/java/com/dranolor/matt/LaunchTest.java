/*
 * Checks the two splash activities. Each writes the server settings into MainActivity's statics
 * during creation, one in a production form and one in a development form. Each then opens
 * MainActivity at the three-second mark and finishes. afterSplash pins that timing, and the last
 * test shows that a splash destroyed early starts nothing.
 */
package com.dranolor.matt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


/** The splash screens set the server settings and open MainActivity after 3 s. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Nothing may start within 2900 ms, and the start must happen within the next 100 ms, which
     * places it at the 3000 ms mark; the splash must be finishing by then.
     */
    static Intent afterSplash(Activity splash) {
        AppTestBase.idleFor(2900);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        AppTestBase.idleFor(100);
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void splashSetsProductionSettingsAndOpensMainAfterThreeSeconds() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The settings are read right after setup, before any delay has passed, so the splash sets
        // them while it is created.
        assertEquals("https://", MainActivity.BASE_URL_PREFIX);
        assertEquals("api.assistant.example", MainActivity.BASE_URL_DOMAIN_ONLY);
        // BASE_URL_PREFIX_PRO is MainActivity's own default and must still hold the production
        // prefix after the splash has run.
        assertEquals("MainActivity's own production default", "https://", MainActivity.BASE_URL_PREFIX_PRO);
        assertFalse(MainActivity.DEVELOPMENT_BUILD);
        assertEquals(MainActivity.class.getName(), afterSplash(splash).getComponent().getClassName());
    }

    @Test
    public void devSplashSetsDevelopmentSettings() {
        SplashActivityDev splash = Robolectric.buildActivity(SplashActivityDev.class).setup().get();
        assertEquals("http://", MainActivity.BASE_URL_PREFIX);
        assertEquals("dev.app.example", MainActivity.BASE_URL_DOMAIN_ONLY);
        assertTrue(MainActivity.DEVELOPMENT_BUILD);
        assertEquals(MainActivity.class.getName(), afterSplash(splash).getComponent().getClassName());
    }

    @Test
    public void splashClosedEarlyOpensNothing() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash is destroyed one second into its three-second wait; the looper then runs well
        // past the mark and no activity may be started.
        AppTestBase.idleFor(1000);
        controller.pause().stop().destroy();
        AppTestBase.idleFor(5000);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
