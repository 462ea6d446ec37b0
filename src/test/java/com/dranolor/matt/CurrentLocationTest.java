/*
 * Tests CurrentLocation against Robolectric's shadow LocationManager, recording each callback's
 * location, provider name and call count. A simulated fix stands for the first real fix. The
 * wait's fallback is driven by cancelling the timer and running GetLastLocation directly, and a
 * third case checks what happens when no provider is enabled.
 */
package com.dranolor.matt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/** CurrentLocation reports the first fix, else after the wait the newer last-known one. */
@RunWith(RobolectricTestRunner.class)
public class CurrentLocationTest {

    final Context context = RuntimeEnvironment.getApplication();
    ShadowLocationManager locations;
    final CurrentLocation current = new CurrentLocation();
    Location got;
    String gotProvider;
    int calls;

    /**
     * The callback keeps only the last location and provider it got and counts its calls, so a
     * test can prove it fired exactly once.
     */
    final CurrentLocation.LocationResult result = new CurrentLocation.LocationResult() {
        @Override
        public void gotLocation(Location location, String provider) {
            got = location;
            gotProvider = provider;
            calls++;
        }
    };

    @Before
    public void providers() {
        // Both providers are enabled before each test; the last test turns them off again.
        locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    static Location fix(String provider, long time) {
        Location fix = new Location(provider);
        fix.setTime(time);
        return fix;
    }

    @Test
    public void firstFixWinsAndStopsTheWait() {
        // getLocation returns true when at least one provider is enabled.
        assertTrue(current.getLocation(context, result));
        Location network = fix(LocationManager.NETWORK_PROVIDER, 1000);
        locations.simulateLocation(network);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1000, got.getTime());
        // A fix from the network provider is reported with the name "gsm".
        assertEquals("gsm", gotProvider);
        // A later GPS fix neither replaces the result nor calls back again, so calls stays 1.
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 2000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("gsm", gotProvider);
        assertEquals(1, calls);
    }

    @Test
    public void afterTheWaitTheNewerLastKnownFixOrNone() {
        assertTrue(current.getLocation(context, result));
        // Cancelling the timer stops the scheduled fallback from running on its own, so the test
        // decides when it runs.
        current.timer.cancel();
        current.new GetLastLocation().run();
        // With no last-known fixes the callback still fires once, with a null location.
        assertNull(got);
        assertEquals(1, calls);

        Location gps = fix(LocationManager.GPS_PROVIDER, 5000);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 4000));
        // The GPS fix at 5000 is newer than the network fix at 4000, so GPS wins and is named
        // "lastknown_gps".
        current.new GetLastLocation().run();
        assertSame(gps, got);
        assertEquals("lastknown_gps", gotProvider);
    }

    @Test
    public void falseWhenNeitherProviderIsOn() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With neither provider enabled, getLocation returns false and never calls back.
        assertFalse(current.getLocation(context, result));
        assertEquals(0, calls);
    }
}
