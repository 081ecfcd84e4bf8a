// Stand-in for the Estimote SDK's BeaconManager (the device's beacon radio is not here). In place
// of the radio, beaconsInRange takes the beacons now in range and reports them to the listeners,
// region by region, on the main thread's terms: call it on the main thread.
package com.estimote.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BeaconManager {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Region> mMonitoredRegions = new LinkedHashMap<>();
    private final List<Region> mEnteredRegions = new ArrayList<>();
    private final List<Region> mRangedRegions = new ArrayList<>();
    private MonitoringListener mMonitoringListener;
    private RangingListener mRangingListener;

    public BeaconManager(Context context) {
    }

    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    public interface MonitoringListener {
        void onEnteredRegion(Region region, List<Beacon> beacons);

        void onExitedRegion(Region region);
    }

    public interface RangingListener {
        void onBeaconsDiscovered(Region region, List<Beacon> beacons);
    }

    public void setMonitoringListener(MonitoringListener listener) {
        mMonitoringListener = listener;
    }

    public void setRangingListener(RangingListener listener) {
        mRangingListener = listener;
    }

    /**
     * The service is ready at once; the callback runs on the main thread.
     */
    public void connect(final ServiceReadyCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onServiceReady();
            }
        });
    }

    /**
     * A region with the identifier of one already monitored takes its place.
     */
    public void startMonitoring(Region region) {
        mMonitoredRegions.put(region.getIdentifier(), region);
    }

    public void startRanging(Region region) {
        mRangedRegions.add(region);
    }

    public void stopRanging(Region region) {
        mRangedRegions.remove(region);
    }

    public void disconnect() {
        mMonitoredRegions.clear();
        mEnteredRegions.clear();
        mRangedRegions.clear();
    }

    /**
     * One scan: the monitoring listener hears of each monitored region entered or left since the
     * last scan, then the ranging listener gets, for each ranged region, the beacons of that region
     * (an empty list when there are none).
     */
    public void beaconsInRange(List<Beacon> beacons) {
        for (Region region : new ArrayList<>(mMonitoredRegions.values())) {
            List<Beacon> inRegion = region.matching(beacons);
            boolean wasInside = mEnteredRegions.contains(region);
            if (!inRegion.isEmpty() && !wasInside) {
                mEnteredRegions.add(region);
                if (mMonitoringListener != null) {
                    mMonitoringListener.onEnteredRegion(region, inRegion);
                }
            } else if (inRegion.isEmpty() && wasInside) {
                mEnteredRegions.remove(region);
                if (mMonitoringListener != null) {
                    mMonitoringListener.onExitedRegion(region);
                }
            }
        }
        for (Region region : new ArrayList<>(mRangedRegions)) {
            if (mRangingListener != null) {
                mRangingListener.onBeaconsDiscovered(region, region.matching(beacons));
            }
        }
    }
}
