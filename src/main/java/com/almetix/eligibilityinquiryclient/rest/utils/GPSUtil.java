/*
 * Tracks the device location by registering one listener with the platform location manager for
 * the network and GPS providers and keeping the best fix seen so far. start registers with each
 * provider that is both enabled and listed, and stop removes the registrations. Between those
 * calls, each incoming fix is compared with the stored one, and the winner is stored and forwarded
 * to an optional callback. getLocation returns the stored fix, which stays null until the first
 * update arrives.
 */
package com.almetix.eligibilityinquiryclient.rest.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.almetix.eligibilityinquiryclient.rest.CoreConstants;
import com.almetix.eligibilityinquiryclient.rest.listeners.GPSUtilLocationListener;

public class GPSUtil {
    private Context context = null;
    private LocationManager locationManager = null;
    private Location currentLocation = null;
    private GPSUtilLocationListener gpsUtilLocationListener = null;

    public GPSUtil(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            // The stored fix may stay unchanged, but the callback still fires on every update with
            // whichever fix won.
            currentLocation = getBetterLocation(location, currentLocation);

            if (gpsUtilLocationListener != null)
                gpsUtilLocationListener.onLocationChanged(currentLocation);
        }

        // Example: a fix four minutes newer wins outright, and one four minutes older loses.
        // Within three minutes either way, the new fix wins if its accuracy radius is smaller, if
        // it is newer and not less accurate, or if it is newer, from the same provider and at most
        // 200 worse.
        private Location getBetterLocation(Location location, Location previousLocation) {
            if (previousLocation == null) {
                return location;
            }

            long timeDelta = location.getTime() - previousLocation.getTime();

            boolean isSignificantNewer = timeDelta > CoreConstants.THREE_MINUTES;
            boolean isSignificantOlder = timeDelta < -1 * CoreConstants.THREE_MINUTES;
            boolean isNewer = timeDelta > 0;

            boolean providersAreSame = false;
            boolean isMoreAccurate = false;

            if (!isSignificantNewer) {
                if (isSignificantOlder) {
                    return previousLocation;
                }

                // The cast truncates, so differences under one metre count as equal: 10.4 against
                // 10.0 gives 0, which is neither more nor less accurate.
                int accuracyDelta = (int) (location.getAccuracy() - previousLocation.getAccuracy());

                boolean isLessAccurate = accuracyDelta > 0;
                isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                providersAreSame = isSameProvider(location.getProvider(), previousLocation.getProvider());

                boolean isNewerAndNotLessAccurate = isNewer && !isLessAccurate;
                boolean isNewerFromSameProviderAndNotSignificantlyLessAccurate = isNewer && !isSignificantlyLessAccurate && providersAreSame;

                if (isMoreAccurate || isNewerAndNotLessAccurate || isNewerFromSameProviderAndNotSignificantlyLessAccurate)
                    return location;
                else
                    return previousLocation;
            }

            // A significantly newer fix always replaces the previous one
            return location;
        }

        // Null-safe comparison in which two null providers count as the same.
        private boolean isSameProvider(String provider1, String provider2) {
            if (provider1 == null) {
                return provider2 == null;
            }

            return provider1.equals(provider2);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };

    public boolean isNetworkProviderEnabled() {
        // The provider must be both enabled and present in the device's provider list.
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER);
    }

    public boolean isGPSProviderEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER);
    }

    /**
     * Returns the more recent last-known fix. A missing fix counts as time zero, so on a tie, or
     * when GPS has none, the network fix is returned, and that may be null.
     */
    private Location getLastKnownLocation() {
        Location locationGPS = this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location locationNet = this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        long GPSLocationTime = 0;

        if (null != locationGPS) {
            GPSLocationTime = locationGPS.getTime();
        }

        long NetLocationTime = 0;

        if (null != locationNet) {
            NetLocationTime = locationNet.getTime();
        }

        if (0 < GPSLocationTime - NetLocationTime) {
            return locationGPS;
        } else {
            return locationNet;
        }
    }

    public void start() {
        if (this.isNetworkProviderEnabled()) {
            // Zero minimum time and distance request every update. Both providers feed the same
            // listener, so their fixes compete in getBetterLocation.
            this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        }
        if (this.isGPSProviderEnabled()) {
            this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        }
    }

    public void stop() {
        // Unregisters the listener from every provider at once. The stored fix and the callback
        // are kept.
        this.locationManager.removeUpdates(this.locationListener);
    }

    /**
     * Replaces any earlier callback, and null stops the forwarding.
     */
    public void setOnLocationListener(GPSUtilLocationListener gpsUtilLocationListener) {
        this.gpsUtilLocationListener = gpsUtilLocationListener;
    }

    public Location getLocation() {
        return this.currentLocation;
    }
}
