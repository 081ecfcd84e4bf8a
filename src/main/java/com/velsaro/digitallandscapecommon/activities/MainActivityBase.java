/*
 * Runs the app's main screen flow: it checks internet, Bluetooth and location settings, loads
 * language, beacon settings and show data from remote JSON, picks the show whose area and time
 * window contain the user, and then uses beacon ranging to switch between zone screens. Control
 * comes together in proceedWithNavigation, which is called after the Play services connection,
 * after the location settings check, after resolution dialogs return, and after the show search.
 * It either starts the fetches on a splash screen or routes to the offline, thanks or in-show
 * screen that subclasses paint through abstract hooks. Fetches run on background threads and hand
 * results back on the UI thread. The language fetch leads to the show fetch, which leads to the
 * show search, which calls proceedWithNavigation again. Entering a zone pauses ranging for
 * beacon_timeout seconds, and a run of empty scans leads to the non-zone screen after
 * non_zone_timeout seconds.
 */
package com.velsaro.digitallandscapecommon.activities;

import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;
import com.estimote.sdk.SystemRequirementsChecker;
import com.estimote.sdk.Utils;
import com.facebook.CallbackManager;
import com.flurry.android.FlurryAgent;
import com.velsaro.digitallandscapecommon.AppBase;
import com.velsaro.digitallandscapecommon.FlurryEvents;
import com.velsaro.digitallandscapecommon.MyVolley;
import com.velsaro.digitallandscapecommon.PrefsConstants;
import com.velsaro.digitallandscapecommon.R;
import com.velsaro.digitallandscapecommon.ObjectModel.BeaconsSettings;
import com.velsaro.digitallandscapecommon.ObjectModel.BeaconsSettingsContainer;
import com.velsaro.digitallandscapecommon.ObjectModel.CarBeacon;
import com.velsaro.digitallandscapecommon.ObjectModel.Language;
import com.velsaro.digitallandscapecommon.ObjectModel.Show;
import com.velsaro.digitallandscapecommon.ObjectModel.ShowContainer;
import com.velsaro.digitallandscapecommon.ObjectModel.Shows;
import com.velsaro.digitallandscapecommon.ObjectModel.UserDetails;
import com.velsaro.digitallandscapecommon.fragments.WebviewFragment;
import com.velsaro.digitallandscapecommon.toolbox.DeviceUtils;
import com.velsaro.digitallandscapecommon.toolbox.GsonUtils;
import com.velsaro.digitallandscapecommon.toolbox.JsonFetcher;
import com.velsaro.digitallandscapecommon.toolbox.Prefs;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;

public abstract class MainActivityBase extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    public static final String TAG = "MainActivityBase";
    /**
     * Results for these three request codes make onActivityResult run proceedWithNavigation again,
     * so each code must differ from the others and from CONNECTION_FAILURE_RESOLUTION_REQUEST.
     */
    private final static int REQUEST_ENABLE_BLUETOOTH = 1;
    private final static int REQUEST_CHECK_LOCATION_SETTINGS = 2;
    private final static int REQUEST_CHECK_GOOGLE_PLAY = 3;

    /**
     * Used only for the Play services connection resolution; onActivityResult does not match it,
     * so its result reaches only super and the callback manager.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    protected BeaconManager mBeaconManager;
    /**
     * Null means the show list is not loaded; proceedWithNavigation treats null as "fetch", and
     * resets it to null when no show matched, so the next pass fetches everything again.
     */
    protected Shows mShows;
    /**
     * Zone last navigated to; setCurrentZone compares new beacons against it so repeated scans of
     * the same beacon do not navigate again.
     */
    protected CarBeacon mCurrentBeacon;
    /**
     * Set by searchAvailableShows; while non-null, proceedWithNavigation routes to the in-show
     * screen, and delayed beacon monitoring reads its beacons.
     */
    protected Show mCurrentShow;
    protected GoogleApiClient mGoogleApiClient;
    /**
     * Last known fused location, which can be null; while it is null the show search matches
     * nothing.
     */
    protected Location mCurrentLocation;
    protected CallbackManager mCallbackManager;
    /**
     * mRangingHandler restarts ranging after a zone entry and mNonZoneHandler holds the leave
     * countdown; onPause clears both.
     */
    private Handler mRangingHandler = new Handler();
    private Handler mNonZoneHandler = new Handler();
    /**
     * Seconds used until fetched beacon settings replace the defaults built in onCreate.
     */
    private static final int BEACON_WAIT_NAVIGATE_TO = 25;
    private static final int BEACON_WAIT_NO_ZONE = 25;
    private BeaconsSettings mBeaconsSettings;
    private Language mLanguageSettings;
    /**
     * Starts true so connectivity can pass before the first location settings result arrives; only
     * the checkLocation callback changes it.
     */
    private boolean isLocationOn = true;
    /**
     * Limits the no-internet and no-location dialogs to one showing until onStop resets it.
     */
    private boolean hasAlreadyChecked;

    /**
     * While true, the Bluetooth check gets a null request code instead of
     * REQUEST_ENABLE_BLUETOOTH; onStop clears it and a failed connectivity check sets it again.
     */
    private boolean hasAlreadyCheckedBT = true;
    /**
     * Keeps the location settings resolution dialog to one launch for the lifetime of this
     * instance; nothing resets it.
     */
    private boolean hasAlreadyCheckedLocation = false;
    /**
     * Last state painted by navigateTo, used to skip repainting the same state.
     */
    private NavigationState mCurNavState = NavigationState.NONE;
    /**
     * Set by the empty scan that starts the leave countdown, so that later empty scans neither
     * restart it nor, once it has fired, start another; a non-empty scan or a pause clears it.
     */
    private boolean mNonZoneCountdownStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout comes from the subclass and is set before any fragment lookup in the other
        // callbacks.
        setContentView(getLayout());
        // The beacon manager and the Facebook callback manager are shared objects owned by the
        // application class.
        mBeaconManager = ((AppBase) getApplication()).getBeaconManager();
        mCallbackManager = ((AppBase) getApplication()).getCallbackManager();
        // Built once here, connected in onResume and disconnected in onPause; its callbacks feed
        // onConnected or onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        // Default timeouts in seconds; onJsonBeaconsSettingsReady replaces the whole object when
        // the remote settings arrive.
        mBeaconsSettings = new BeaconsSettings();
        mBeaconsSettings.beacon_timeout = BEACON_WAIT_NAVIGATE_TO;
        mBeaconsSettings.non_zone_timeout = BEACON_WAIT_NO_ZONE;


        // English default, kept until onJsonLanguagesReady finds an entry that matches the device
        // language.
        mLanguageSettings = new Language();
        mLanguageSettings.id = "en";
        mLanguageSettings.urlprefix = "en-us";
        mLanguageSettings.title = "default";
    }

    protected String getLanguageUrlPrefix() {
        // Slashes are stripped from the prefix, so a prefix of "/fr-fr/" gives "fr-fr".
        return mLanguageSettings == null ? "en-us" : mLanguageSettings.urlprefix.replace("/", "");
    }

    @Override
    public void onBackPressed() {
        Fragment webviewFragment = getSupportFragmentManager().findFragmentByTag(WebviewFragment.TAG);
        // Back moves within the web view while it has history, and leaves the activity only when
        // it has none.
        if (webviewFragment instanceof WebviewFragment) {
            if (!((WebviewFragment) webviewFragment).canGoBack()) {
                super.onBackPressed();
            } else {
                ((WebviewFragment) webviewFragment).goBack();
                // Clearing the current zone lets the next ranging scan navigate to the same
                // beacon's zone again after the web view went back.
                mCurrentBeacon = null;
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Connecting leads to onConnected or onConnectionFailed, and both run
        // proceedWithNavigation.
        mGoogleApiClient.connect();

        SystemRequirementsChecker.checkWithDefaultDialogs(this);
        // Ranging starts only when the application has a global region, and only after the beacon
        // service reports that it is ready.
        if (mBeaconManager != null && ((AppBase) getApplication()).getGlobalRegion() != null) {
            mBeaconManager.connect(new BeaconManager.ServiceReadyCallback() {
                @Override
                public void onServiceReady() {
                    ((AppBase) getApplication()).startRanging();
                }
            });
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        // Pending leave countdowns and ranging restarts are dropped so none fires while paused;
        // clearing the flag lets the next empty scan after resume start a fresh countdown.
        mNonZoneHandler.removeCallbacksAndMessages(null);
        mNonZoneCountdownStarted = false;
        mRangingHandler.removeCallbacksAndMessages(null);
        if (mBeaconManager != null && ((AppBase) getApplication()).getGlobalRegion() != null) {
            ((AppBase) getApplication()).stopRanging();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mBeaconManager != null && mCurrentShow != null) {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mBeaconManager != null) {
        }
        // Resetting these lets the connectivity dialogs and the Bluetooth request appear again
        // when the activity comes back.
        hasAlreadyChecked = false;
        hasAlreadyCheckedBT = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBeaconManager != null) {
            // Matches the beacon service connect made in onResume.
            mBeaconManager.disconnect();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook login answers through the app's CallbackManager.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
        // The result code is not read: checkConnectivity decides again whether the user fixed the
        // setting.
        if (requestCode == REQUEST_ENABLE_BLUETOOTH || requestCode == REQUEST_CHECK_LOCATION_SETTINGS || requestCode == REQUEST_CHECK_GOOGLE_PLAY) {
            proceedWithNavigation();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.d(TAG, "onWindowFocusChanged");
        // Runs each time the window regains focus, for example when a settings dialog closes, so a
        // location change made outside the app is picked up.
        if (hasFocus) {
            checkLocation();
        }

    }

    @Override
    public void onConnected(Bundle bundle) {
        // getLastLocation may return null, and then the show search finds no show.
        mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        Log.d(TAG, "onConnected");
        proceedWithNavigation();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        /*
         * Google Play services can resolve some errors it detects.
         * If the error has a resolution, try sending an Intent to
         * start a Google Play services activity that can resolve
         * error.
         */
        if (connectionResult.hasResolution()) {
            try {
                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult(
                        this,
                        CONNECTION_FAILURE_RESOLUTION_REQUEST);
            /*
             * Thrown if Google Play services canceled the original
             * PendingIntent
             */
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {
            /*
             * If no resolution is available, display an error dialog
             */
            Log.i(TAG, "Location services connection failed with code " + connectionResult.getErrorCode());
            int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
            if (result != ConnectionResult.SUCCESS) {
                checkGooglePlayServices(result);
            }

        }
        // Navigation is re-evaluated after every failure branch; without a location, this leads to
        // the offline or thanks screen.
        proceedWithNavigation();
    }

    private void checkLocation() {
        // This request is only used to ask whether the current settings satisfy it, with a 5000 ms
        // interval and a 1000 ms fastest interval; no location updates are requested here.
        LocationRequest balancedPowerAccuracy = LocationRequest.create()
                .setFastestInterval(1000)
                .setInterval(5000);

        //here i set setAlwaysShow Parameter, Which is false by default.
        LocationSettingsRequest.Builder locRequestBuilder = new LocationSettingsRequest.Builder()
                .addLocationRequest(balancedPowerAccuracy).setAlwaysShow(true);

        PendingResult<LocationSettingsResult> pendingSetting = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient,
                locRequestBuilder.build());
        pendingSetting.setResultCallback(new ResultCallback<LocationSettingsResult>() {

            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();

                // Status codes other than these three leave isLocationOn unchanged.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        isLocationOn = true;
                        mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                        Log.d(TAG, "Location Services OK");
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        //Location Services are needed
                        isLocationOn = false;
                        try {
                            // The resolution dialog opens only once per instance, so a user who
                            // declines it is not asked again on each focus change; its result
                            // comes back through onActivityResult.
                            if(!hasAlreadyCheckedLocation) {
                                status.startResolutionForResult(MainActivityBase.this, REQUEST_CHECK_LOCATION_SETTINGS);
                                hasAlreadyCheckedLocation = true;
                            }
                        } catch (IntentSender.SendIntentException e) {
                            // ignore
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        isLocationOn = false;
                        break;
                }
                // Each outcome of the settings check re-evaluates navigation with the updated
                // isLocationOn and location.
                proceedWithNavigation();
            }

        });


    }

    protected boolean checkConnectivity() {
        Log.d(TAG, "checkConnectivity");
        boolean connected = false;
        // Connected needs all three: internet, Bluetooth and location settings; any failure leads
        // to OFFLINE in proceedWithNavigation.
        if (DeviceUtils.hasInternetConnection(this) &&
                DeviceUtils.isBluetoothEnabled(this, hasAlreadyCheckedBT ? null : REQUEST_ENABLE_BLUETOOTH) && isLocationOn) {
            connected = true;
        } else {
            if (!DeviceUtils.hasInternetConnection(this) && !hasAlreadyChecked) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setPositiveButton(R.string.alert_ok, null);
                builder.setTitle(R.string.internet_no_connection_title);
                builder.setMessage(R.string.internet_no_connection_body);
                builder.create().show();
            }
            if (!isLocationOn && !hasAlreadyChecked) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setPositiveButton(R.string.alert_ok, null);
                builder.setTitle(R.string.location_not_available_title);
                builder.setMessage(R.string.location_not_available_body);
                builder.create().show();
            }
            // Both flags are set on every failure, even when no dialog was shown (for example with
            // only Bluetooth off), so later failures before onStop stay silent.
            hasAlreadyChecked = true;
            hasAlreadyCheckedBT = true;
        }
        return connected;
    }

    protected void fetchJsonShows() {
        Log.d(TAG, "fetchJsonShows: " + getJsonEndPoint());
        // The fetcher is started as a Runnable on a new thread, and onResponseReady posts the
        // result to the UI thread, so mShows and the navigation state change only on the main
        // thread.
        JsonFetcher<Shows> showJsonFetcher = new JsonFetcher<Shows>(getJsonEndPoint(), Shows.class) {
            @Override
            public void onResponseReady(final Shows response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onJsonShowsReady(response);
                    }
                });
            }
        };
        (new Thread(showJsonFetcher)).start();
    }

    protected void onJsonShowsReady(Shows response) {
        Log.d(TAG, response.toString());
        mShows = response;
        // Storing the list and searching immediately makes the next proceedWithNavigation take the
        // show or no-show branch instead of fetching again.
        searchAvailableShows();

    }

    protected void fetchBeaconsSettings() {
        Log.d(TAG, "fetchBeaconsSettings: " + getBeaconsSettingsEndPoint());
        JsonFetcher<BeaconsSettingsContainer> beaconsJsonFetcher = new JsonFetcher<BeaconsSettingsContainer>(getBeaconsSettingsEndPoint(), BeaconsSettingsContainer.class) {
            @Override
            public void onResponseReady(final BeaconsSettingsContainer response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onJsonBeaconsSettingsReady(response);
                    }
                });
            }
        };
        (new Thread(beaconsJsonFetcher)).start();
    }

    protected void onJsonBeaconsSettingsReady(BeaconsSettingsContainer beaconsSettingsContainer) {
        // Replaces the defaults, including both timeouts and the radii used by
        // proximityFromAccuracy.
        mBeaconsSettings = beaconsSettingsContainer.beaconsSettings;
    }

    protected void fetchLanguages() {
        Log.d(TAG, "fetchLanguages: " + getLanguagesSettingsEndPoint());
        JsonFetcher<Language[]> languagesJsonFetcher = new JsonFetcher<Language[]>(getLanguagesSettingsEndPoint(), Language[].class) {
            @Override
            public void onResponseReady(final Language[] response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onJsonLanguagesReady(response);
                    }
                });
            }
        };
        (new Thread(languagesJsonFetcher)).start();
    }

    protected void onJsonLanguagesReady(Language[] languages) {
        // The device language code (for example "fr") is compared with each entry's getLanguage();
        // the first match wins, and with no match the earlier settings stay.
        String curLanguage = Locale.getDefault().getLanguage();
        Log.d(TAG, "current locale: " + curLanguage);
        for (int i = 0; i < languages.length; i ++) {
            if (languages[i].getLanguage().equals(curLanguage)) {
                mLanguageSettings = languages[i];
                break;
            }
        }

        // The show list is requested only after the language choice is final; the beacon settings
        // fetch runs on its own in parallel.
        fetchJsonShows();
    }

    protected void setRangingListener() {
        Log.d(TAG, "setRangingListener");
        mBeaconManager.setRangingListener(new BeaconManager.RangingListener() {
            @Override
            public void onBeaconsDiscovered(Region region, List<Beacon> list) {

                Log.d(TAG, "onBeaconsDiscovered: " + region.getIdentifier() + " count: " + list.size());
                // Any beacon in the scan, even one the show does not list, cancels a pending leave
                // countdown.
                if (list.size() > 0) {
                    mNonZoneHandler.removeCallbacksAndMessages(null);
                    mNonZoneCountdownStarted = false;
                    // True only when a beacon not yet current was accepted and navigated to.
                    boolean navigate = setCurrentZone(list);
                    if (navigate) {
                        ((AppBase) getApplication()).showNotification(((AppBase) getApplication()).getAppName(), "You are entering : " + mCurrentBeacon.zone_name + " zone");
                        ((AppBase) getApplication()).stopRanging();
                        // Ranging stays off for beacon_timeout seconds, so the new zone is held at
                        // least that long; with 25 the restart is posted 25000 ms later.
                        mRangingHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((AppBase) getApplication()).startRanging();
                            }
                        }, (long) (mBeaconsSettings.beacon_timeout * 1000));
                    }

                } else if (!mNonZoneCountdownStarted) {
                    // no app-beacon in range: leave the zone after the timeout
                    mNonZoneCountdownStarted = true;
                    // The countdown starts at the first empty scan and fires non_zone_timeout
                    // seconds later, unless a non-empty scan cancels it first.
                    mNonZoneHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            FlurryAgent.logEvent(FlurryEvents.USER_HAS_LEFT);
                            navigateToNonZone();
                        }
                    }, (long) (mBeaconsSettings.non_zone_timeout * 1000));
                }
            }

        });
    }

    private void searchAvailableShows() {
        // The reference time is taken once, so every show is compared against the same moment.
        DateTime refDate = DateTime.now();
        if (mCurrentLocation != null && mShows != null) {
            // The first show in list order that matches wins; if none matches, any earlier
            // mCurrentShow is kept.
            for (ShowContainer curShowContainer : mShows.showList) {
                float distance[] = new float[1];
                Location.distanceBetween(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(), curShowContainer.show.getLatitude(), curShowContainer.show.getLongitude(), distance);
                Log.d(TAG, String.format("show %s radius: %f, distance: %f", curShowContainer.show.title, curShowContainer.show.getShowRadius(), distance[0]));
                Log.d(TAG, String.format("show %s, %s - %s", curShowContainer.show.title, curShowContainer.show.getShowStart(), curShowContainer.show.getShowEnd()));
                // Match needs a distance in metres below the show radius and a current time
                // strictly between start and end; for example, with a 500 m radius and a distance
                // of 320 m, the show matches if now falls inside its window.
                if (distance[0] < curShowContainer.show.getShowRadius() && (curShowContainer.show.getShowStart().isBefore(refDate) && curShowContainer.show.getShowEnd().isAfter(refDate))) {
                    mCurrentShow = curShowContainer.show;
                    // Ensures the assets path ends in a slash, so "vr/assets" becomes
                    // "vr/assets/"; an empty or null path is left unchanged.
                    if (!TextUtils.isEmpty(mCurrentShow.vrAssetsPath) && !mCurrentShow.vrAssetsPath.endsWith("/")) {
                        mCurrentShow.vrAssetsPath += "/";
                    }
                    Log.d(TAG, "mCurrentShow: " + mCurrentShow);
                    // Saved so that a later pass with no show routes to THANKS instead of OFFLINE.
                    Prefs.putString(PrefsConstants.SHOW_THANKYOU_PAGE, mCurrentShow.showThanksPage);
                    break;
                }
            }
        }
        // Runs even with no location or no list, so the flow always reaches a screen.
        proceedWithNavigation();
    }

    public void startBeaconMonitoringDelayed() {
        // start monitoring the current show's beacons after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ((AppBase) getApplication()).startBeaconMonitoring(mCurrentShow.beacons);
                setRangingListener();

            }
        }, 3000);
    }


    /**
     * @param beacons beacons currently in range
     * @return if a new valid zone has been set
     */
    private boolean setCurrentZone(List<Beacon> beacons) {
        WebviewFragment webFragment = (WebviewFragment) getSupportFragmentManager().findFragmentByTag(WebviewFragment.TAG);
        boolean becomeCurrent = false;
        // Scans are ignored until the web view fragment exists and reports ready, so zone pages
        // load only into a usable view.
        if (webFragment != null && webFragment.isReady) {
            for (int i = 0; i < beacons.size(); i++) {
                Beacon curBeaconAndroid = beacons.get(i);
                // A scanned beacon is matched to the show only by its major value.
                CarBeacon newBeacon = mCurrentShow.getBeacon(curBeaconAndroid.getMajor());
                if (newBeacon != null) {
                    Utils.Proximity proximity = computeProximity(curBeaconAndroid);
                    if (newBeacon.isProximityAccepted(proximity)) {
                        // Only a beacon different from the current zone triggers navigation; the
                        // loop stops at the first such beacon, so list order decides between
                        // several new ones.
                        if (!newBeacon.sameAs(mCurrentBeacon)) {
                            becomeCurrent = true;
                            mCurrentBeacon = newBeacon;
                            navigateToZone(mCurrentBeacon);
                            //check for wifi
                            if (mCurrentBeacon.wifi_recommended && !DeviceUtils.hasInternetConnectionThroughWifi(this)) {
                                showWifiRecommended();
                            }
                            break;
                        }
                    }
                }
            }
        }
        return becomeCurrent;
    }

    public Utils.Proximity computeProximity(Beacon beacon) {
        // Estimated distance from the SDK is turned into a proximity using the remote radius
        // settings instead of the SDK's own bands.
        return proximityFromAccuracy(Utils.computeAccuracy(beacon));
    }

    public Utils.Proximity proximityFromAccuracy(double accuracy) {
        Log.d(TAG, "accuracy: " + accuracy);
        Utils.Proximity proximity;
        // With radii of, say, immediate 0.5, near 2 and far 10: 0.3 gives IMMEDIATE, 0.5 gives
        // NEAR because the first test is strict, 2.0 gives NEAR, 7 gives FAR, and 12 or any
        // negative value gives UNKNOWN.
        if (accuracy < 0.0d) {
            proximity = Utils.Proximity.UNKNOWN;
        } else if (accuracy < mBeaconsSettings.immediate_radius_android) {
            proximity = Utils.Proximity.IMMEDIATE;
        } else if (accuracy <= mBeaconsSettings.near_radius_android) {
            proximity = Utils.Proximity.NEAR;
        } else if (accuracy <= mBeaconsSettings.far_radius_android) {
            proximity = Utils.Proximity.FAR;
        } else {
            proximity = Utils.Proximity.UNKNOWN;
        }
        return proximity;
    }

    /**
     * States painted by navigateTo; NONE is only the starting value and no branch paints it.
     */
    private enum NavigationState {
        NONE,
        SPLASH,
        OFFLINE,
        THANKS,
        INNAVIGATION
    }
    /*
        service for user log (web api)
     */
    protected void logUser(final UserDetails userDetails) {
        // With null details nothing is posted or saved, but the non-zone screen and beacon
        // monitoring still start below.
        if (userDetails != null) {
            Log.d(TAG, "logUser() called with: userDetails = [" + userDetails + "]");
            // Sent through the shared Volley queue without waiting; a success response is ignored,
            // and errors are only logged with their body or message.
            StringRequest postReq = new StringRequest(Request.Method.POST, getWebAPIEndPoint(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (error.networkResponse != null && error.networkResponse.data != null) {
                                Log.d(TAG, "onErrorResponse: " + new String(error.networkResponse.data));
                            }
                            if (!TextUtils.isEmpty(error.getMessage())) {
                                Log.d(TAG, error.getMessage());
                            }

                        }
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("global-udl-auth", getWebAPIAuthToken());
                    headers.put("Accept", "application/json");
                    Log.d(TAG, "global-udl-auth header set");
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // Missing optional fields get fixed defaults: empty email and Facebook id, zip
                    // code "00000" and sweepstakes "n"; first name, last name and user id are sent
                    // as given.
                    Map<String, String> params = new HashMap<>();
                    params.put("firstName", userDetails.firstname);
                    params.put("lastName", userDetails.lastname);
                    params.put("email", TextUtils.isEmpty(userDetails.email) ? "" : userDetails.email);
                    params.put("facebookID", TextUtils.isEmpty(userDetails.facebookId) ? "" : userDetails.facebookId);
                    params.put("userID", userDetails.userid);
                    params.put("zipCode", TextUtils.isEmpty(userDetails.zipCode) ? "00000" : userDetails.zipCode);
                    params.put("sweepstakes", TextUtils.isEmpty(userDetails.sweepstakes) ? "n" : userDetails.sweepstakes);

                    Log.d(TAG, "params: " + params);
                    return params;
                }
            };
            MyVolley.getRequestQueue().add(postReq);

            // not blocking: save parameters anyway
            Log.d(TAG, "PrefsConstants.IS_LOGGED_IN");
            // The details are stored locally whatever the server answers, and getSavedUserDetails
            // reads them back.
            Prefs.putBoolean(PrefsConstants.IS_LOGGED_IN, true);
            Prefs.putString(PrefsConstants.USER_DETAILS, GsonUtils.getGson().toJson(userDetails, UserDetails.class));
            if (!TextUtils.isEmpty(userDetails.firstname)) {
                // The registration event is chosen by whether a Facebook id is present, and only
                // logged when a first name exists.
                FlurryAgent.logEvent(TextUtils.isEmpty(userDetails.facebookId) ? FlurryEvents.REGISTER_WITH_EMAIL : FlurryEvents.REGISTER_WITH_FACEBOOK);
            }
        }
        // Beacon monitoring starts 3000 ms later and reads mCurrentShow then, so a show must
        // already be selected.
        navigateToNonZone();
        startBeaconMonitoringDelayed();
    }

    protected UserDetails getSavedUserDetails() {
        String userJson = Prefs.getString(PrefsConstants.USER_DETAILS, null);
        UserDetails userDetails = null;
        // Returns null when nothing was saved; otherwise the JSON written by logUser is parsed
        // back.
        if (userJson != null) {
            userDetails = GsonUtils.getGson().fromJson(userJson, UserDetails.class);
        }
        Log.d(TAG, "getSavedUserDetails: " + userJson);
        return userDetails;
    }


    /*
        Abstracts service for user log (web api)
    */
    protected abstract String getWebAPIEndPoint();


    protected String getWebAPITimestampFormat() {
        return "YYYY-MM-dd:HH";
    }

    /**
     * Value that goes into the auth token hash, so the token changes whenever it changes.
     */
    protected abstract String getWebAPITimestamp();

    protected String getWebAPIAuthToken() {
        // The token is the hex SHA-256 of the key resource, then "POST" and a newline, then the
        // timestamp, all joined as one string.
        return SHA256(getString(R.string.WEB_API_key_token) + "POST\n" + getWebAPITimestamp(), true);
    }

    public static String SHA256(String data, boolean hex) {
        byte[] hash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The string is hashed as bytes in the platform default charset.
            digest.update(data.getBytes());
            hash = digest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Hex output is 64 lowercase characters; the Base64 branch uses DEFAULT flags, which end
        // the text with a line break.
        return hex ? toHexString(hash) : Base64.encodeToString(hash, Base64.DEFAULT);
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder hexString = new StringBuilder(2 * bytes.length);
        Formatter formatter = new Formatter(hexString);
        for (byte b : bytes) {
            // Formatter treats a negative byte as unsigned, so the byte -85 prints as "ab"; each
            // byte always gives two digits.
            formatter.format("%02x", b);
        }
        return hexString.toString();
    }


    private void proceedWithNavigation() {
        Log.d(TAG, "proceedWithNavigation");
        // Flow: no connectivity gives OFFLINE; no list gives SPLASH and starts the fetches; a list
        // with no show gives THANKS or OFFLINE; a selected show gives INNAVIGATION.
        if (checkConnectivity()) {
            if (mShows == null) {
                navigateTo(NavigationState.SPLASH);
                fetchLanguages();
                // Beacon settings are fetched alongside the languages and do not block the show
                // search.
                fetchBeaconsSettings();
            } else {
                if (mCurrentShow == null) {
                    Log.d(TAG, "No show available");
                    // A thanks page saved by an earlier show match sends the user to THANKS
                    // instead of OFFLINE.
                    if (Prefs.getString(PrefsConstants.SHOW_THANKYOU_PAGE, null) == null) {
                        navigateTo(NavigationState.OFFLINE);
                    } else {
                        navigateTo(NavigationState.THANKS);
                    }
                    // Dropping the list makes the next connected pass fetch languages, settings
                    // and shows again, for example after moving into a show's area.
                    mShows = null;
                } else {
                    navigateTo(NavigationState.INNAVIGATION);
                }
            }
        } else {
            navigateTo(NavigationState.OFFLINE);
        }
    }

    private void navigateTo(NavigationState nav) {
        // A state is painted only when it changes, except OFFLINE, which repaints on every call so
        // each failed check refreshes the offline screen.
        if (mCurNavState != nav || nav == NavigationState.OFFLINE) {
            // calls specific methods based on nav param (paint UI)
            switch (nav) {
                case SPLASH:
                    showSplashScreen();
                    break;
                case OFFLINE:
                    navigateToOffline();
                    break;
                case INNAVIGATION:
                    showFirstScreen();
                    break;
                case THANKS:
                    navigateToThanksPage();
            }
            // The state is recorded only when painting happened, so repeated calls with the same
            // non-offline state do nothing.
            mCurNavState = nav;
        }
    }

    /**
     * Shows an error dialog or starts a resolution for a Google Play services availability error
     */
    public void checkGooglePlayServices(int play_service_result) {
        // Determine the type of error
        switch (play_service_result) {
            // For these three codes Play services shows its own error dialog, whose result comes
            // back with REQUEST_CHECK_GOOGLE_PLAY and re-runs navigation.
            case ConnectionResult.SERVICE_MISSING:
                // Get the error dialog from Google Play services
                GoogleApiAvailability.getInstance().getErrorDialog(this, play_service_result,
                        REQUEST_CHECK_GOOGLE_PLAY).show();
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                // Get the error dialog from Google Play services
                GoogleApiAvailability.getInstance().getErrorDialog(this, play_service_result,
                        REQUEST_CHECK_GOOGLE_PLAY).show();
                break;
            case ConnectionResult.SERVICE_DISABLED:
                // Get the error dialog from Google Play services
                GoogleApiAvailability.getInstance().getErrorDialog(this, play_service_result,
                        REQUEST_CHECK_GOOGLE_PLAY).show();
                break;
            case ConnectionResult.SIGN_IN_REQUIRED:
                // A ConnectionResult is built with this code and no pending intent, and its
                // resolution is started with REQUEST_CHECK_GOOGLE_PLAY.
                ConnectionResult signInResult = new ConnectionResult(
                        ConnectionResult.SIGN_IN_REQUIRED, null);
                try {
                    signInResult.startResolutionForResult(MainActivityBase.this, REQUEST_CHECK_GOOGLE_PLAY);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
                break;
            case ConnectionResult.INVALID_ACCOUNT:
                ConnectionResult invalidAccountResult = new ConnectionResult(
                        ConnectionResult.INVALID_ACCOUNT, null);
                try {
                    invalidAccountResult.startResolutionForResult(MainActivityBase.this, REQUEST_CHECK_GOOGLE_PLAY);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
                break;
            case ConnectionResult.RESOLUTION_REQUIRED:
                ConnectionResult resolutionResult = new ConnectionResult(
                        ConnectionResult.RESOLUTION_REQUIRED, null);
                try {
                    resolutionResult.startResolutionForResult(MainActivityBase.this, REQUEST_CHECK_GOOGLE_PLAY);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
                break;
            // Network, internal and invalid-service codes show nothing here.
            case ConnectionResult.NETWORK_ERROR:

                break;
            case ConnectionResult.INTERNAL_ERROR:

                break;
            case ConnectionResult.SERVICE_INVALID:

                break;
        }
    }

    /**
     * Painted when a show is selected and navigation enters INNAVIGATION.
     */
    protected abstract void showFirstScreen();

    /**
     * Called on every OFFLINE navigation, even repeated ones.
     */
    protected abstract void navigateToOffline();

    protected abstract void navigateToThanksPage();

    /**
     * Receives the beacon that setCurrentZone has just made current.
     */
    protected abstract void navigateToZone(CarBeacon carBeacon);

    /**
     * Called when the leave countdown fires and at the end of logUser.
     */
    protected abstract void navigateToNonZone();

    protected abstract int getLayout();

    protected abstract Fragment getSplashFragment();

    /**
     * Show list URL, fetched after the language choice.
     */
    protected abstract String getJsonEndPoint();

    protected abstract String getBeaconsSettingsEndPoint();

    protected abstract String getLanguagesSettingsEndPoint();

    protected abstract void showSplashScreen();

    /**
     * Called when the new zone recommends Wi-Fi and the device has no Wi-Fi internet connection.
     */
    protected abstract void showWifiRecommended();

    protected abstract DateTime setMockShow();
}
