/*
 * Sets up app-wide services at startup, then drives Estimote beacon monitoring and ranging and
 * posts local notifications. onCreate prepares preferences, time zone data, Volley, Flurry, the
 * beacon manager and Facebook's callback manager. startBeaconMonitoring must come after onCreate,
 * because it uses mBeaconManager. Entering any monitored region, or the service becoming ready,
 * calls startRanging, and the isRanging flag keeps the global region from being ranged twice.
 * Subclasses supply the UUID prefix, Flurry key, app name and notification resources.
 */
package com.velsaro.digitallandscapecommon;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.EstimoteSDK;
import com.estimote.sdk.Region;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.flurry.android.FlurryAgent;
import com.velsaro.digitallandscapecommon.ObjectModel.CarBeacon;
import com.velsaro.digitallandscapecommon.toolbox.Prefs;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import net.danlew.android.joda.JodaTimeAndroid;
import net.danlew.android.joda.ResourceZoneInfoProvider;

import org.joda.time.DateTimeZone;

public abstract class AppBase extends Application {

    public static final String TAG = "AppBase";
    private static final String NOTIFICATION_CHANNEL_ID = "zones";
    private static final int NOTIFICATION_ID = 1;
    //region Members

    private BeaconManager mBeaconManager;
    private CallbackManager mFacebookCallbackManager;
    /**
     * Shared by the monitoring listener and the service-ready callback, so repeated region entries
     * start ranging only once until stopRanging clears it.
     */
    private boolean isRanging = false;
    /**
     * Null until startBeaconMonitoring sets it, so ranging started before then passes a null
     * region.
     */
    private Region mGlobalRegion;

    //endregion

    //region Getters
    public BeaconManager getBeaconManager() {
        return mBeaconManager;
    }

    public CallbackManager getCallbackManager() {
        return mFacebookCallbackManager;
    }

    public Region getGlobalRegion() {
        return mGlobalRegion;
    }

    //endregion

    //region FlavorOptions

    abstract public String getUUIDPrefix();

    abstract public String getFlurryKey();

    /**
     * Also used as the user-visible name of the notification channel.
     */
    abstract public String getAppName();

    //endregion

    @Override
    public void onCreate() {
        super.onCreate();

        // Stores preferences under the package name and also enables the default shared
        // preferences.
        new Prefs.Builder()
                .setContext(this)
                .setMode(MODE_PRIVATE)
                .setPrefsName(getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();

        JodaTimeAndroid.init(this);
        // This version's init is empty (an androidx.startup initializer, not served here, did the
        // work): the time zones are read from its resources here.
        try {
            DateTimeZone.setProvider(new ResourceZoneInfoProvider(this));
        } catch (IOException e) {
            Log.e(TAG, "No time zone data", e);
        }
        MyVolley.init(this);
        FlurryAgent.init(this, getFlurryKey());

        mBeaconManager = new BeaconManager(this);
        // Region entry restarts ranging if it was stopped; exit only logs, so ranging goes on
        // until stopRanging is called.
        mBeaconManager.setMonitoringListener(new BeaconManager.MonitoringListener() {
            @Override
            public void onEnteredRegion(Region region, List<Beacon> list) {
                Log.d(TAG, "Enter Region: " + region.getIdentifier());
                startRanging();
            }

            @Override
            public void onExitedRegion(Region region) {
                Log.d(TAG, "Exit Region: " + region.getIdentifier());
            }
        });

        EstimoteSDK.enableDebugLogging(false);

        // initialize FB code

        FacebookSdk.sdkInitialize(getApplicationContext());
        // Created after the SDK is initialized; activities reach it through getCallbackManager.
        mFacebookCallbackManager = CallbackManager.Factory.create();
    }

    /**
     * Requires a non-empty array and a namespace of at least 8 characters in the first beacon.
     * Only that first namespace is read, so every region shares one UUID.
     */
    public void startBeaconMonitoring(final CarBeacon[] carBeacons) {
        final UUID uuid = UUID.fromString(getUUIDFromNamespace(carBeacons[0].beacon_namespace));
        // Null major and minor make this region match every beacon with the UUID.
        mGlobalRegion = new Region("Global", uuid, null, null);

        // Monitoring can only start once the beacon service is connected, so the regions are
        // created in this callback.
        mBeaconManager.connect(new BeaconManager.ServiceReadyCallback() {
            @Override
            public void onServiceReady() {

                for (CarBeacon carBeacon : carBeacons) {
                    // One region per beacon, keyed by zone name and the major from getMajor; a
                    // null major makes that region match any major.
                    mBeaconManager.startMonitoring(
                            new Region(carBeacon.zone_name, uuid, carBeacon.getMajor(), null));
                    Log.d(TAG, "Region created: " + carBeacon.zone_name + " uuid: " + uuid + " Major: " + carBeacon.getMajor());
                }
                startRanging();
            }
        });
    }

    /**
     * Does nothing when already ranging, so it can be called from both callbacks.
     */
    public void startRanging() {
        if (!isRanging) {
            isRanging = true;
            Log.d(TAG, "startRanging");
            mBeaconManager.startRanging(getGlobalRegion());
        }
    }

    public void stopRanging() {
        Log.d(TAG, "stopRanging");
        if (isRanging) {
            isRanging = false;
            mBeaconManager.stopRanging(getGlobalRegion());
        }
    }

    /**
     * With prefix "aaaaaaaa" and namespace "bbbbccccdddddddddddd" this gives
     * "aaaaaaaa-bbbb-cccc-dddddddddddd", a form UUID.fromString accepts. A namespace shorter than
     * 8 characters throws StringIndexOutOfBoundsException.
     */
    private String getUUIDFromNamespace(String namespace) {
        String uuid = String.format("%s-%s-%s-%s", getUUIDPrefix(),
                namespace.substring(0, 4), namespace.substring(4, 8), namespace.substring(8, namespace.length()));

        Log.d(TAG, "namespace: " + namespace + " uuid: " + uuid);

        return uuid;
    }

    //region Notification functions

    abstract public int getNotificationIconId();

    abstract public Intent getNotificationIntent();

    abstract public int getNotificationColor();

    /**
     * Every call uses the same notification ID, so a new notification replaces the one already
     * shown.
     */
    public void showNotification(String title, String text) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From Oreo on, a notification is shown only in a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does nothing, so this is safe to repeat on
            // each call.
            notificationManager.createNotificationChannel(
                    new NotificationChannel(NOTIFICATION_CHANNEL_ID, getAppName(), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing intent with request code 0.
        // FLAG_IMMUTABLE stops other apps from changing it.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, getNotificationIntent(),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(getNotificationIconId())
                .setColor(getNotificationColor())
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        // Auto-cancel set above removes the notification once the user taps it.
        notificationManager.notify(NOTIFICATION_ID, notification);
    }


    //endregion
}
