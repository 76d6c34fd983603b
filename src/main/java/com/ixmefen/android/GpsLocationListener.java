/*
 * Declares one callback that receives a known latitude and longitude.
 */
package com.ixmefen.android;

/**
 * Told the device's location once it is known.
 */
public interface GpsLocationListener {
    void location(double latitude, double longitude);
}
