/*
 * Checks how LocationService.geocodeForward turns a geocoded address into a zone. A Robolectric
 * shadow of Geocoder answers with whatever the test put in a static field, geocodeForward replies
 * through a Messenger, and geocode returns the what code of the first reply. RSSManager's zone is
 * then read to see what was stored. setUp removes ZONE_NAME, so any zone found comes from the
 * lookup under test; in these cases a reply of 32 goes with a zone and 33 with none.
 */
package net.elnolor.replica.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.elnolor.host.AppHost;
import net.elnolor.replica.RSSManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Matching a location's address to a zone of res/raw/zones (north: postal code 1####, south: country US). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationServiceTest.Geocoding.class)
public class LocationServiceTest {
    private AppHost host;
    /**
     * The what codes of the replies in arrival order; the main-looper handler in geocode appends
     * to it and geocode reads the first.
     */
    private final List<Integer> replies = new ArrayList<Integer>();

    /** Robolectric's Geocoder answers each instance alone; this one answers every instance with the same addresses. */
    @Implements(Geocoder.class)
    public static class Geocoding {
        /**
         * Static, so every Geocoder instance sees the list the current test set; geocode sets it
         * to null to model a geocoder that gives no answer.
         */
        public static List<Address> addresses = Collections.emptyList();

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Coordinates and maxResults are ignored; every call gets the list from the static
            // field, null included.
            return addresses;
        }
    }

    public static Address address(String postalCode, String countryCode) {
        // Only the postal code and the country code are set, the two fields the zone rules in
        // these tests turn on.
        Address a = new Address(Locale.US);
        a.setPostalCode(postalCode);
        a.setCountryCode(countryCode);
        return a;
    }

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // A zone left over from an earlier run would make the null checks meaningless, so it is
        // removed before each test.
        host.app.getSharedPreferences("iReplica_prefs", Context.MODE_PRIVATE).edit().remove("ZONE_NAME").commit();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void otherPostalCodeFallsBackToCountry() {
        // 30301 does not have the 1#### form, so the postal rule fails and the US country code
        // gives the south zone.
        assertEquals(32, geocode(address("30301", "US")));
        assertEquals("south", RSSManager.getInstance(host.app).getZone());
    }

    @Test
    public void noMatchingCodeLeavesTheChoiceToTheReader() {
        // Neither this postal code nor country CA matches a zone, so the reply is 33 and nothing
        // is stored.
        assertEquals(33, geocode(address("H2X 1Y4", "CA")));
        assertNull(RSSManager.getInstance(host.app).getZone());
    }

    @Test
    public void geocoderWithoutAnswerLeavesTheChoiceToTheReader() {
        assertEquals(33, geocode(null));
        assertNull(RSSManager.getInstance(host.app).getZone());
    }

    private int geocode(Address address) {
        // null stands for a geocoder that answers nothing; otherwise the list holds the one
        // address.
        Geocoding.addresses = address == null ? null : Collections.singletonList(address);
        // replies.add returns true, which doubles as the Handler.Callback result marking each
        // message handled.
        Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper(), msg -> replies.add(msg.what)));
        LocationService.geocodeForward(host.app, replyTo, new Location("network"));
        // The reply is delivered on the main looper, so settle must run it; its result is not
        // checked, and get(0) throws if no reply arrived.
        host.settle(5000, () -> !replies.isEmpty());
        return replies.get(0);
    }
}
