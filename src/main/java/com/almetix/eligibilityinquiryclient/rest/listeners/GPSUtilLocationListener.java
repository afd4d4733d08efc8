/*
 * Receives each fix that the location utility keeps as its current location.
 */
package com.almetix.eligibilityinquiryclient.rest.listeners;

import android.location.Location;

public interface GPSUtilLocationListener {
    public void onLocationChanged(Location location);
}
