// Stand-in for the Estimote SDK's Utils: proximity zones, and the distance of a beacon from its
// signal.
package com.estimote.sdk;

public class Utils {

    public enum Proximity {
        UNKNOWN,
        IMMEDIATE,
        NEAR,
        FAR
    }

    /**
     * Distance in metres by log-distance path loss in free space (exponent 2): the measured power is
     * the signal at one metre, and each tenfold distance costs 20 dB.
     */
    public static double computeAccuracy(Beacon beacon) {
        return Math.pow(10.0, (beacon.getMeasuredPower() - beacon.getRssi()) / 20.0);
    }
}
