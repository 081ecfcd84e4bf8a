/*
 * Static helpers that each build a new Location with provider "mock" and fixed coordinates. Each
 * call returns a fresh object, so a caller can change one without affecting others.
 */
package com.velsaro.digitallandscapecommon.toolbox;

import android.location.Location;

public class LocationUtils {
    public static Location getLosAngeles() {
        Location mockLocation = new Location("mock");
        mockLocation.setLatitude(34.05);
        mockLocation.setLongitude(-118.25);
        return mockLocation;
    }

    public static Location getLosAngelesShow() {
        Location mockLocation = new Location("mock");
        mockLocation.setLatitude(34.039797);
        mockLocation.setLongitude(-118.271773);
        return mockLocation;
    }

    public static Location getDetroitShow() {
        Location mockLocation = new Location("mock");
        mockLocation.setLatitude(42.330486);
        mockLocation.setLongitude(-83.046104);
        return mockLocation;
    }
}
