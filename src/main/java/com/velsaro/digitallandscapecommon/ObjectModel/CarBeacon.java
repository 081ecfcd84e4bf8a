/*
 * One beacon zone of a show as parsed from JSON. Its instance ID gives the major number used to
 * build regions, and its distance setting decides which ranged proximities count.
 */
package com.velsaro.digitallandscapecommon.ObjectModel;

import com.estimote.sdk.Utils;

public class CarBeacon {

    public static final String PROXIMITY_FAR = "far";
    public static final String PROXIMITY_NEAR = "near";
    public static final String PROXIMITY_IMMEDIATE = "immediate";

    public String zone_name;

    public String short_code;

    public String beacon_namespace;

    public String beacon_instance;

    public String page;

    public String beacon_distance;

    public boolean wifi_recommended;

    //region Overrides

    @Override
    public String toString() {
        return "CarBeacon{" +
                "zone_name='" + zone_name + '\'' +
                ", short_code='" + short_code + '\'' +
                ", beacon_namespace='" + beacon_namespace + '\'' +
                ", beacon_instance='" + beacon_instance + '\'' +
                ", page='" + page + '\'' +
                ", beacon_distance='" + beacon_distance + '\'' +
                '}';
    }

    /**
     * Matches on namespace and instance only. A null argument gives false, but a null namespace or
     * instance on this object throws NullPointerException.
     */
    public boolean sameAs(CarBeacon carBeacon) {
        return ((carBeacon != null) &&
                beacon_namespace.equals(carBeacon.beacon_namespace) &&
                beacon_instance.equals(carBeacon.beacon_instance));
    }

    /**
     * beacon_distance acts as a threshold, compared ignoring case: "far" accepts far, near and
     * immediate; "near" accepts near and immediate; "immediate" accepts only immediate. Any other
     * value, null included, rejects everything. For example, "Near" with FAR gives false.
     */
    public boolean isProximityAccepted(Utils.Proximity proximity) {

        boolean accepted = false;

        if (PROXIMITY_FAR.equalsIgnoreCase(beacon_distance)) {
            accepted =
                    (proximity == Utils.Proximity.FAR) ||
                            (proximity == Utils.Proximity.NEAR) ||
                            (proximity == Utils.Proximity.IMMEDIATE);
        } else if (PROXIMITY_NEAR.equalsIgnoreCase(beacon_distance)) {
            accepted =
                    (proximity == Utils.Proximity.NEAR) ||
                            (proximity == Utils.Proximity.IMMEDIATE);
        } else if (PROXIMITY_IMMEDIATE.equalsIgnoreCase(beacon_distance))
            accepted = (proximity == Utils.Proximity.IMMEDIATE);

        return accepted;
    }
    //endregion

    //region Getters

    public Integer getMajor() {
        // The major is the decimal value of the last four characters of beacon_instance:
        // "ab001234" gives 1234. A null or shorter instance gives null, and non-digits throw
        // NumberFormatException.
        Integer major = null;

        String beaconInstance = this.beacon_instance;
        if (beaconInstance != null) {
            int majorStartIndex = beaconInstance.length() - 4;

            if (majorStartIndex >= 0) {
                major = Integer.parseInt(beaconInstance.substring(majorStartIndex, beaconInstance.length()));
            }
        }

        return major;
    }

    //endregion
}
