/*
 * Checks what the main activity does at start and whenever it regains window focus or restarts:
 * which page the web view opens (offline, thank-you or onboarding) depending on network,
 * Bluetooth, location and whether a show is current, and which dialogs or system requests appear.
 * Tests change the device through TestDevice before or after launch, then call
 * onWindowFocusChanged or restart and idle the main looper so the activity's reactions run before
 * asserting.
 */
package com.ralvivia.digitallandscape;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.Location;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;

import com.estimote.sdk.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.ralvivia.digitallandscape.activities.MainActivity;
import com.ralvivia.digitallandscape.fragments.OnBoardingFragment;
import com.ralvivia.digitallandscape.fragments.SplashFragment;
import com.velsaro.digitallandscapecommon.MyVolley;
import com.velsaro.digitallandscapecommon.toolbox.LocationUtils;
import com.velsaro.digitallandscapecommon.toolbox.Prefs;

import net.danlew.android.joda.ResourceZoneInfoProvider;

import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, the connectivity gate, finding the current show, and Play services and location
 * problems.
 */
public class StartTest extends AppTest {

    /**
     * Drives the activity through a full stop and start, as when the user leaves and returns, then
     * idles so the work the activity posts on resume runs.
     */
    private void restart() {
        controller.pause().stop().restart().start().resume();
        idle();
    }

    @Test
    public void appStartSetsUpItsServicesAndShowsTheSplash() {
        // Built with create() only, so this checks what the activity and application set up before
        // start and resume: the splash, the beacon and callback managers, the Volley queue and the
        // Joda time zone provider.
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        idle();
        assertTrue(shown() instanceof SplashFragment);
        assertNotNull(app.getBeaconManager());
        assertNotNull(app.getCallbackManager());
        assertNotNull(MyVolley.getRequestQueue());
        assertTrue(DateTimeZone.getProvider() instanceof ResourceZoneInfoProvider);
        // Prefs must write to the app's default shared preferences.
        Prefs.putString("key", "value");
        assertEquals("value", PreferenceManager.getDefaultSharedPreferences(app).getString("key", null));
    }

    @Test
    public void withoutInternetTheOfflinePageAndItsDialogOnceUntilStop() {
        TestDevice.setNetwork(-1);
        launch();
        // No network gives the offline URL with "?offline=1"; other offline causes below load the
        // plain offline URL.
        assertEquals(url(R.string.url_offline) + "?offline=1", pageUrl());
        assertEquals(app.getString(R.string.internet_no_connection_body), dialogMessage());
        activity.onWindowFocusChanged(true);
        idle();
        // Regaining focus must not show the no-internet dialog again; only a restart shows it a
        // second time, so the count goes from 1 to 2.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        restart();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void withBluetoothOffTheOfflinePageThenBluetoothIsAskedFor() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        launch();
        assertEquals(url(R.string.url_offline), pageUrl());
        // With Bluetooth off the offline page loads with no dialog, and the request to enable
        // Bluetooth is only made on the restart.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        restart();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        // Once Bluetooth is on and the request returns RESULT_OK, the activity navigates again and
        // reaches onboarding.
        TestDevice.waitFor(() -> shown() instanceof OnBoardingFragment);
    }

    @Test
    public void findsTheCurrentShowWithTheBackendsSettings() {
        Location showLocation = LocationUtils.getLosAngelesShow();
        TestDevice.setLocation(showLocation.getLatitude(), showLocation.getLongitude());
        assertTrue(launch() instanceof OnBoardingFragment);
        // Finding the show stores its thank-you page path, prefixed by the device language (en-us
        // by default).
        assertEquals("en-us/la/thanks.html", Prefs.getString("showThankYouPage", null));
        waitForBeaconSettings();
        // Once the beacon settings arrive, an accuracy of 2.0 maps to NEAR.
        assertEquals(Utils.Proximity.NEAR, activity.proximityFromAccuracy(2.0));
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void aListedDeviceLanguagePicksItsPrefix() {
        launch();
        assertEquals("fr-fr/la/thanks.html", Prefs.getString("showThankYouPage", null));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void anUnlistedDeviceLanguageKeepsTheDefaultPrefix() {
        launch();
        assertEquals("en-us/la/thanks.html", Prefs.getString("showThankYouPage", null));
    }

    @Test
    public void noShowNowGivesTheOfflinePage() {
        // A location where no show is current yields the offline page when no thank-you page was
        // stored before.
        TestDevice.setLocation(42.3305, -83.0461);
        launch();
        assertEquals(url(R.string.url_offline), pageUrl());
    }

    @Test
    public void noShowNowGivesTheThankYouPageOfTheLastShowSeen() {
        // A thank-you page stored by an earlier show is shown under the root URL instead of the
        // offline page.
        Prefs.putString("showThankYouPage", "en-us/la/thanks.html");
        TestDevice.setLocation(42.3305, -83.0461);
        launch();
        assertEquals(url(R.string.url_root) + "en-us/la/thanks.html", pageUrl());
    }

    /**
     * Refocusing keeps the same fragment while online; once offline, every refocus replaces the
     * offline page with a new fragment instance.
     */
    @Test
    public void navigationRepaintsOnlyTheOfflinePage() {
        Fragment first = launch();
        activity.onWindowFocusChanged(true);
        idle();
        assertSame(first, shown());
        TestDevice.setNetwork(-1);
        activity.onWindowFocusChanged(true);
        idle();
        Fragment offline = shown();
        activity.onWindowFocusChanged(true);
        idle();
        assertNotSame(offline, shown());
    }

    /**
     * With location settings off, the settings screen is requested for a result once, together
     * with the offline page and a dialog; a second focus must not request it again.
     */
    @Test
    public void locationSettingsOffAreResolvedOnceAndShowTheOfflinePage() {
        launch();
        TestDevice.setLocationEnabled(false);
        activity.onWindowFocusChanged(true);
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertEquals(url(R.string.url_offline), pageUrl());
        assertEquals(app.getString(R.string.location_not_available_body), dialogMessage());
        activity.onWindowFocusChanged(true);
        idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        TestDevice.setLocationEnabled(true);
        // After location is enabled again, the next focus navigates on to onboarding.
        activity.onWindowFocusChanged(true);
        TestDevice.waitFor(() -> shown() instanceof OnBoardingFragment);
    }

    @Test
    public void connectionFailuresShowTheResolutionOrTheErrorDialogThenNavigateAgain() {
        TestDevice.setNetwork(-1);
        launch();
        Fragment offline = shown();
        // A failure without a resolution shows Play services' error dialog and navigates again, so
        // the offline fragment is replaced.
        activity.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING, null));
        idle();
        Dialog errorDialog = ShadowDialog.getLatestDialog();
        assertTrue(errorDialog instanceof AlertDialog && errorDialog.isShowing());
        assertNotSame(offline, shown());
        PendingIntent resolution = PendingIntent.getActivity(app, 0, new Intent("resolve"), PendingIntent.FLAG_IMMUTABLE);
        // A failure that carries a resolution is started as an intent sender for a result, with
        // request code 9000.
        activity.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, resolution));
        assertEquals(9000, shadowOf(activity).getLastIntentSenderRequest().requestCode);
    }
}
