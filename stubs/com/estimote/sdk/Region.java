// Stand-in for the Estimote SDK's Region: the beacons of one UUID, and of one major and minor
// where they are given.
package com.estimote.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Region {
    private final String mIdentifier;
    private final UUID mProximityUUID;
    private final Integer mMajor;
    private final Integer mMinor;

    public Region(String identifier, UUID proximityUUID, Integer major, Integer minor) {
        mIdentifier = identifier;
        mProximityUUID = proximityUUID;
        mMajor = major;
        mMinor = minor;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * The beacons of the list that belong to this region, in list order.
     */
    List<Beacon> matching(List<Beacon> beacons) {
        List<Beacon> result = new ArrayList<>();
        for (Beacon beacon : beacons) {
            if ((mProximityUUID == null || mProximityUUID.equals(beacon.getProximityUUID()))
                    && (mMajor == null || mMajor == beacon.getMajor())
                    && (mMinor == null || mMinor == beacon.getMinor())) {
                result.add(beacon);
            }
        }
        return result;
    }
}
