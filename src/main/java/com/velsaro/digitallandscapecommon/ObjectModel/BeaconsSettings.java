/*
 * Plain holder of radii and timeouts that Gson fills from the JSON fields object.
 */
package com.velsaro.digitallandscapecommon.ObjectModel;

public class BeaconsSettings {

    public double far_radius_android;

    public double near_radius_android;

    public double immediate_radius_android;

    public double non_zone_timeout;

    public double beacon_timeout;

}
