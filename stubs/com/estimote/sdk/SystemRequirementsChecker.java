// Stand-in for the Estimote SDK's SystemRequirementsChecker: checks what beacon scanning needs and
// asks Android for what is missing.
package com.estimote.sdk;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

public class SystemRequirementsChecker {
    private static final int REQUEST_CODE = 0xE570;

    /**
     * true when Bluetooth is on and the location permission is granted. Otherwise the location
     * permission is asked for and Android is asked to turn Bluetooth on.
     */
    public static boolean checkWithDefaultDialogs(Activity activity) {
        boolean ready = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE);
            ready = false;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            if (adapter != null) {
                activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            }
            ready = false;
        }
        return ready;
    }
}
