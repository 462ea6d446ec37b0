/*
 * Checks how MainActivity answers the server's phone.geolocation instruction, using a shadowed
 * geocoder and the Robolectric location manager. Each test first seeds a last-known GPS fix. It
 * then has the local server reply to one question with the instruction and its data. Finally it
 * polls the recorded requests for the silent "systemclient geolocation" query and parses that
 * query's data as JSON. The tests check which fix is chosen, whether it is marked as last known,
 * and when "undefined" is sent instead.
 */
package com.dranolor.matt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** phone.geolocation sends the best recent fix, a fresh one, or "undefined" after the timeout. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeolocationTest.TownGeocoder.class)
public class GeolocationTest extends AppTestBase {

    /** The host's geocoder: every place is in one town. */
    @Implements(Geocoder.class)
    public static class TownGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.ENGLISH);
            address.setAddressLine(0, "1 Main Street");
            address.setLocality("Springfield");
            address.setCountryCode("US");
            return Collections.singletonList(address);
        }
    }

    /**
     * Shadow of the application's location manager, set before each test by enableGps; tests use
     * it to seed the last known GPS fix and to push new fixes.
     */
    ShadowLocationManager locations;

    @Before
    public void enableGps() {
        // Runs before each test body, so GPS is already enabled when askForLocation starts
        // MainActivity.
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        locations = shadowOf(manager);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * The fix is stamped age milliseconds in the past: fix(60000, 50) is one minute old with 50 m
     * accuracy, and fix(0, 5) is stamped now with 5 m accuracy.
     */
    static Location fix(long age, float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.78);
        fix.setLongitude(-89.65);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis() - age);
        return fix;
    }

    /** Starts MainActivity, then has the server answer a question with phone.geolocation and the data. */
    void askForLocation(String data) throws Exception {
        startMain();
        // The data holds double quotes that would end the JSON string it sits in; URL-encoding
        // turns them into %22, so the instruction stays valid JSON.
        String instruction = "{\"reply\":\"Let me see\",\"instruction\":{\"name\":\"phone.geolocation\",\"data\":\""
                + URLEncoder.encode(data, "UTF-8") + "\"}}";
        // Only the user's question gets the instruction; the app's own "systemclient" queries get
        // a plain reply, so reporting the location does not trigger another lookup.
        serveOwn(params -> params.get("query").startsWith("systemclient") ? "{\"reply\":\"Thanks\"}" : instruction);
        ask("where am I?");
    }

    JSONObject sentLocation() throws Exception {
        // Polls for up to five seconds of real time, running the looper 10 ms per round, because
        // the report may only follow a timeout or a simulated fix. It returns the data of the
        // first exact "systemclient geolocation" request and requires that request to be silent.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            idleFor(10);
            for (Map<String, String> request : requests)
                if ("systemclient geolocation".equals(request.get("query"))) {
                    assertEquals("silent", request.get("type"));
                    return new JSONObject(request.get("data"));
                }
        }
        throw new AssertionError("no location sent");
    }

    @Test
    public void recentAccurateLastKnownFixIsSentWithAddress() throws Exception {
        // A one-minute-old 50 m fix, checked against dist 100 and time 600000 (ten minutes), is
        // expected to be sent as is, with lastknow true.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(60000, 50));
        askForLocation("{\"dist\":\"100\",\"time\":\"600000\"}");
        JSONObject sent = sentLocation();
        assertEquals(39.78, sent.getDouble("latitude"), 1e-9);
        assertEquals(-89.65, sent.getDouble("longitude"), 1e-9);
        assertEquals("gps", sent.getString("provider"));
        assertTrue(sent.getBoolean("lastknow"));
        assertEquals("Springfield", sent.getString("locality"));
        // The address is the single address line followed by a newline; postalcode reads
        // "undefined" because the geocoder above never sets one.
        assertEquals("1 Main Street\n", sent.getString("address"));
        assertEquals("undefined", sent.getString("postalcode"));
    }

    @Test
    public void freshRequestSendsTheNewFixOnce() throws Exception {
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(60000, 50));
        // Although a recent last-known fix exists, fresh true makes the app wait for a new one, so
        // the simulated 5 m fix is sent, with lastknow false.
        askForLocation("{\"fresh\":\"true\",\"timeout\":\"1000\"}");
        locations.simulateLocation(fix(0, 5));
        JSONObject sent = sentLocation();
        assertEquals(39.78, sent.getDouble("latitude"), 1e-9);
        assertTrue(!sent.getBoolean("lastknow"));
        // Sleeps past the 1000 ms timeout and then counts the systemclient requests: there must be
        // exactly one, so the timeout adds no "undefined" report after a fix was already sent.
        Thread.sleep(1300);
        idle();
        assertEquals(1, requests.stream().filter(r -> r.get("query").startsWith("systemclient")).count());
    }

    @Test
    public void oldOrInaccurateFixWaitsAndSendsUndefinedAfterTimeout() throws Exception {
        // A two-hour-old fix is not used even at 5 m accuracy; no new fix arrives, so after the
        // 200 ms timeout every field reads "undefined".
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(2 * 3600 * 1000, 5));
        askForLocation("{\"dist\":\"100\",\"timeout\":\"200\"}");
        JSONObject sent = sentLocation();
        assertEquals("undefined", sent.getString("latitude"));
        assertEquals("undefined", sent.getString("provider"));
    }
}
