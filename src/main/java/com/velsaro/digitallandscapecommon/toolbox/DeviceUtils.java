/*
 * Static checks of the device's network and Bluetooth state. The two network checks share
 * getActiveNetworkInfo and answer false when Android reports no active network.
 */
package com.velsaro.digitallandscapecommon.toolbox;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class DeviceUtils {

    public static boolean hasInternetConnection(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        // True on any connected network type, mobile as well as Wi-Fi.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean hasInternetConnectionThroughWifi(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        // A connected mobile network gives false here.
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * With Bluetooth off and a request code given, asks Android to turn it on; the answer comes to
     * the activity's onActivityResult with that code. A device without Bluetooth gives false.
     */
    public static boolean isBluetoothEnabled(Activity activity, Integer requestCode) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean enabled = adapter != null && adapter.isEnabled();
        // A null requestCode turns this into a plain check that never prompts.
        if (!enabled && adapter != null && requestCode != null) {
            activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode);
        }
        // This is the state read before any prompt, so the call returns false even if the user
        // then turns Bluetooth on.
        return enabled;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, a case that both callers check.
        return connectivityManager.getActiveNetworkInfo();
    }
}
