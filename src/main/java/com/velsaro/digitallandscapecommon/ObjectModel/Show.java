/*
 * One show as parsed by Gson, covering schedule, location, currency and fuel settings, page links
 * and its beacon table. The getters turn string coordinates and radius into numbers and
 * Unix-second times into Instants. They also find beacons by major through a map built on first
 * use.
 */
package com.velsaro.digitallandscapecommon.ObjectModel;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import org.joda.time.Instant;

public class Show {

    public String title;
    public String show_name;
    public long show_start;
    public long show_end;
    public String latitude;
    public String longitude;
    public String show_radius_miles;

    public boolean facebook_enabled;
    public String consumption_measurement_units;
    public String show_currency;
    public float fuel_per_gallon;

    @SerializedName("show_landing_page")
    public String showLandingPage;

    @SerializedName("vr_assets_path")
    public String vrAssetsPath;

    @SerializedName("show_thankyou_page")
    public String showThanksPage;

    @SerializedName("beacon_table")
    public CarBeacon[] beacons;
    /**
     * Built on the first getBeacon call and never rebuilt, so later changes to beacons are not
     * seen.
     */
    private HashMap<Integer, CarBeacon> mBeaconMap;

    //region Json Collection type

    public static Type getCollectionType() {
        // The anonymous subclass keeps the generic type Collection<Show>, so Gson can read a JSON
        // array of shows.
        return new TypeToken<Collection<Show>>() {
        }.getType();
    }

    //endregion

    //region Getters

    public double getLatitude() {
        // Null or empty gives 0; text that is not a number throws NumberFormatException.
        if (TextUtils.isEmpty(latitude)) {
            return 0;
        } else {
            return Double.parseDouble(latitude);
        }
    }

    public double getLongitude() {
        if (TextUtils.isEmpty(longitude)) {
            return 0;
        } else {
            return Double.parseDouble(longitude);
        }
    }

    public Instant getShowStart() {
        // Seconds to milliseconds: show_start 60 gives an Instant 60000 ms after the epoch.
        return new Instant(show_start * 1000);
    }

    public Instant getShowEnd() {
        return new Instant(show_end * 1000);
    }

    // radius in meters
    public double getShowRadius() {
        if (TextUtils.isEmpty(show_radius_miles)) {
            return 0;
        } else {
            // Miles to meters: "2" gives 3218.68.
            return Double.parseDouble(show_radius_miles) * 1609.34;
        }
    }

    /**
     * Returns the beacon whose getMajor equals major, or null. Requires beacons to be non-null. If
     * two beacons share a major, the later one in the array wins.
     */
    public CarBeacon getBeacon(int major) {
        CarBeacon beacon = null;

        if (mBeaconMap == null) {
            mBeaconMap = new HashMap<Integer, CarBeacon>(this.beacons.length);

            for (CarBeacon carBeacon : this.beacons) {
                mBeaconMap.put(carBeacon.getMajor(), carBeacon);
            }
        }

        if (mBeaconMap.containsKey(major)) {
            beacon = mBeaconMap.get(major);
        }

        return beacon;
    }

    //endregion

    //region Overrides

    @Override
    public String toString() {
        return "Show{" +
                "title='" + title + '\'' +
                ", show_name='" + show_name + '\'' +
                ", show_start=" + show_start +
                ", show_start=" + getShowStart() +
                ", show_end=" + show_end +
                ", show_end=" + getShowEnd() +
                ", latitude='" + latitude + '\'' +
                ", longitude='" + longitude + '\'' +
                ", facebook_enabled=" + facebook_enabled +
                ", consumption_measurement_units='" + consumption_measurement_units + '\'' +
                ", show_currency='" + show_currency + '\'' +
                ", fuel_per_gallon=" + fuel_per_gallon +
                ", showLandingPage='" + showLandingPage + '\'' +
                ", vrAssetsPath='" + vrAssetsPath + '\'' +
                ", showThanksPage='" + showThanksPage + '\'' +
                ", beacons=" + Arrays.toString(beacons) +
                '}';
    }

    //endregion
}
