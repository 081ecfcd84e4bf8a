/*
 * Holds the CarBeacon to navigate to, passed in at construction and read back unchanged.
 */
package com.velsaro.digitallandscapecommon.ObjectModel.Events;

import com.velsaro.digitallandscapecommon.ObjectModel.CarBeacon;

public class EventNavigateTo {

    private final CarBeacon mCarBeacon;

    public EventNavigateTo(CarBeacon carBeacon) {
        mCarBeacon = carBeacon;
    }

    public CarBeacon getCarBeacon() {
        return mCarBeacon;
    }
}
