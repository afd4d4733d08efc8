/*
 * Checks GPSUtil against Robolectric's location manager. Starting registers for updates only with
 * enabled providers, each delivered fix replaces the kept location only when it counts as better,
 * the listener is told about the fix that wins, and stopping removes every registration. The fixes
 * below test age against accuracy: newer wins, a much older fix loses, and within a few minutes
 * better accuracy can beat age.
 */
package com.almetix.eligibilityinquiryclient.rest.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class GPSUtilTest {

    /**
     * Only provider, time and accuracy are set, the values these checks use to decide which
     * location is kept.
     */
    private static Location fix(String provider, long time, float accuracy) {
        Location location = new Location(provider);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    /**
     * Updates are delivered through the main looper, so it is idled to run them before any
     * assertion.
     */
    private static void deliver(ShadowLocationManager locations, Location fix) {
        locations.simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void keepsTheBestFixFromTheEnabledProviders() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowLocationManager locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        // Only GPS is enabled, so start must register with it and not with the network provider.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        GPSUtil gps = new GPSUtil(context);
        List<Location> heard = new ArrayList<>();
        gps.setOnLocationListener(heard::add);
        gps.start();
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertEquals(0, locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());

        long now = 10_000_000L;
        deliver(locations, fix(LocationManager.GPS_PROVIDER, now, 20));
        assertEquals(now, gps.getLocation().getTime());
        deliver(locations, fix(LocationManager.GPS_PROVIDER, now + 1000, 20));
        assertEquals(now + 1000, gps.getLocation().getTime());
        // significantly older, then newer but far less accurate: both lose
        deliver(locations, fix(LocationManager.GPS_PROVIDER, now - 240_000, 1));
        // One second newer but with accuracy 320 against 20, 300 worse, so it loses as well.
        deliver(locations, fix(LocationManager.GPS_PROVIDER, now + 2000, 20 + 300));
        assertEquals(now + 1000, gps.getLocation().getTime());
        // older within three minutes but more accurate: wins
        deliver(locations, fix(LocationManager.GPS_PROVIDER, now - 60_000, 5));
        assertEquals(now - 60_000, gps.getLocation().getTime());
        assertEquals(now - 60_000, heard.get(heard.size() - 1).getTime());

        gps.stop();
        // After stop no listener may remain on any provider.
        assertEquals(0, locations.getLocationUpdateListeners().size());
    }
}
