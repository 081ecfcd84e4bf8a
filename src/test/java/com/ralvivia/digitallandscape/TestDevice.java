/*
 * Static helpers that set device state through Robolectric's shadows and read what the app shows,
 * used by both the tests and the launcher. The setters act on application-wide system services, so
 * tests call them before launch or between steps. waitFor is how background work is allowed to
 * finish: it alternates idling the main looper with short sleeps until a condition holds or ten
 * seconds pass.
 */
package com.ralvivia.digitallandscape;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.BooleanSupplier;

/**
 * The device as the tests and the launcher drive it: its state through Robolectric's shadows, and
 * waiting for the app's threads.
 */
public class TestDevice {

    /**
     * Mobile network and Bluetooth on, location on and granted, last known at the backend's current show.
     */
    public static void plain() {
        Application application = RuntimeEnvironment.getApplication();
        // Granted on the shadow application so the app's runtime permission checks pass without a
        // prompt.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        setLocationEnabled(true);
        setLocation(34.0401, -118.2720);
    }

    public static void setLocationEnabled(boolean enabled) {
        shadowOf(locationManager()).setLocationEnabled(enabled);
    }

    public static void setLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // A new Location has time 0; stamping it with the current time makes the fix look recent.
        location.setTime(System.currentTimeMillis());
        // Only the GPS provider's last known location is replaced.
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * A connected network of that type, or none for a negative type.
     */
    public static void setNetwork(int type) {
        ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection, so tests pass -1 to go offline; any type from
        // zero up gives a connected network of that type.
        shadowOf(connectivityManager).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Runs the main looper until the condition holds, letting other threads work in between.
     */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first delivers results that background threads posted to the main looper, so
            // each check sees the latest state.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition that turns true on the
            // last pass still succeeds.
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting");
            }
            try {
                // The 20 ms pause lets worker threads, such as network requests, make progress
                // between idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static ShadowWebView webView(Fragment fragment) {
        // Needs the fragment's view to exist; the web view is looked up by id inside it.
        return shadowOf((WebView) fragment.getView().findViewById(R.id.webview));
    }

    public static Fragment shown(FragmentActivity activity) {
        // Returns whatever fragment the support manager holds in the main container, or null if
        // none.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
