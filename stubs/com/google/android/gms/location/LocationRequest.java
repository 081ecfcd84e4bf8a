// Stand-in for Google Play services' LocationRequest. Only the settings of a request are checked
// here and no updates are delivered, so the intervals change nothing.
package com.google.android.gms.location;

public class LocationRequest {

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }
}
