/*
 * Unit checks of the beacon and show models, built by hand without starting the app: which
 * proximities a beacon's distance zone accepts, how a beacon's major is cut from its instance id,
 * how a show finds a beacon by that major, and how a show converts its radius and start time.
 */
package com.velsaro.digitallandscapecommon.ObjectModel;

import static org.junit.Assert.*;

import com.estimote.sdk.Utils.Proximity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarBeaconAndShowTest {

    private static CarBeacon beacon(String instance, String distance) {
        CarBeacon beacon = new CarBeacon();
        beacon.beacon_instance = instance;
        beacon.beacon_distance = distance;
        return beacon;
    }

    @Test
    public void aZoneAcceptsItsDistanceAndCloser() {
        // A zone accepts its own proximity and every closer one; the distance text is matched
        // without regard to case, as "NEAR" shows.
        CarBeacon far = beacon("a", "far");
        assertTrue(far.isProximityAccepted(Proximity.FAR) && far.isProximityAccepted(Proximity.IMMEDIATE));
        assertFalse(far.isProximityAccepted(Proximity.UNKNOWN));
        CarBeacon near = beacon("a", "NEAR");
        assertTrue(near.isProximityAccepted(Proximity.NEAR) && near.isProximityAccepted(Proximity.IMMEDIATE));
        assertFalse(near.isProximityAccepted(Proximity.FAR));
        CarBeacon immediate = beacon("a", "immediate");
        assertTrue(immediate.isProximityAccepted(Proximity.IMMEDIATE));
        assertFalse(immediate.isProximityAccepted(Proximity.NEAR));
        // A beacon with no distance accepts nothing, not even IMMEDIATE.
        assertFalse(beacon("a", null).isProximityAccepted(Proximity.IMMEDIATE));
    }

    @Test
    public void theMajorIsTheInstancesLastFourDigits() {
        // The last four characters "0012" parse to 12; an instance of exactly four digits is its
        // own major.
        assertEquals(Integer.valueOf(12), beacon("A1B2C3D40012", null).getMajor());
        assertEquals(Integer.valueOf(1234), beacon("1234", null).getMajor());
        // Fewer than four characters, or no instance, give a null major.
        assertNull(beacon("123", null).getMajor());
        assertNull(beacon(null, null).getMajor());
    }

    @Test
    public void aShowFindsItsBeaconsByMajorAndKeepsItsRadiusAndWindow() {
        Show show = new Show();
        show.beacons = new CarBeacon[]{beacon("AB0101", "near"), beacon("AB0102", "far")};
        // "AB0102" ends in 0102, so major 102 finds the second beacon; no beacon ends in 0103.
        assertSame(show.beacons[1], show.getBeacon(102));
        assertNull(show.getBeacon(103));
        assertEquals(0, show.getShowRadius(), 0);
        show.show_radius_miles = "2";
        // The radius is in miles and returned in meters: 2 × 1609.34 = 3218.68; an unset radius
        // gives 0.
        assertEquals(3218.68, show.getShowRadius(), 1e-9);
        show.show_start = 1500000000L;
        // show_start is in epoch seconds and becomes milliseconds: 1500000000 × 1000.
        assertEquals(1500000000000L, show.getShowStart().getMillis());
    }
}
