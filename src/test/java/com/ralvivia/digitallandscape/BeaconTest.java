/*
 * Drives beacon zones end to end. Each test signs up or restores a saved login and waits for the
 * backend's beacon settings. It answers the page's fetchUserDetails, then feeds lists of beacons
 * to the app's beacon manager through scan(). It checks the session posts to the backend, the
 * navigateTo messages to the page, the notifications and the dialogs. Looper time is advanced with
 * ShadowLooper, so the pauses between zones and the leave countdown pass without real waiting.
 */
package com.ralvivia.digitallandscape;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.Utils;
import com.ralvivia.digitallandscape.activities.MainActivity;
import com.velsaro.digitallandscapecommon.toolbox.Prefs;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Beacon monitoring, entering and leaving zones, and back.
 */
public class BeaconTest extends AppTest {
    /**
     * beacon_uuid_prefix followed by the show's beacon namespace, split 4-4-12.
     */
    private static final UUID SHOW_UUID = UUID.fromString("0AC59CA4-DFA6-442F-1480-C5A2B6C8D9E0");
    /**
     * Beacon majors; the tests expect HYBRID to give engagement Hybrid and page
     * en-us/la/hybrid.html, and RACING the Racing zone.
     */
    private static final int HYBRID = 101;
    private static final int RACING = 102;
    /**
     * With a measured power of -59 dBm, these give 1 m (NEAR) and 4 m (FAR).
     */
    private static final int ONE_METRE = -59;
    private static final int FOUR_METRES = -71;

    private void scan(Beacon... beacons) {
        // Calls beaconsInRange directly as one scan result, then idles the main looper so the work
        // it posted runs.
        app.getBeaconManager().beaconsInRange(Arrays.asList(beacons));
        idle();
    }

    private Beacon beacon(int major, int rssi) {
        // Every test beacon has minor 0 and measured power -59, so the rssi alone sets its
        // distance.
        return new Beacon(SHOW_UUID, major, 0, -59, rssi);
    }

    private void pageReady() throws Exception {
        waitForBeaconSettings();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The page's first call is fetchUserDetails; BridgeTest checks that this call leaves the
        // fragment's isReady set.
        pageCalls("fetchUserDetails", null);
    }

    private void signUpAndEnterTheShow() throws Exception {
        launch();
        click(R.id.onboarding_sign_skip);
        // Skipping sign-in still posts a user to /webapi/user, and waiting for that first post
        // makes sure it happened before any beacon is scanned.
        waitForPost("/webapi/user", 1);
        pageReady();
    }

    private void returnToTheShow() throws Exception {
        saveLogin();
        launch();
        pageReady();
    }

    private String pageToldToGoTo() throws Exception {
        JSONObject message = lastMessageToPage();
        assertEquals("navigateTo", message.getString("handlerName"));
        // The navigateTo data is itself a JSON string, so it is parsed a second time to read page.
        return new JSONObject(message.getString("data")).getString("page");
    }

    private String notificationText() {
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when no notification was posted, otherwise the text of the first one.
        return shadowOf(notificationManager).getAllNotifications().isEmpty() ? null
                : shadowOf(notificationManager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void monitoringMakesARegionPerBeaconAndEnteringOneStartsRanging() throws Exception {
        signUpAndEnterTheShow();
        assertEquals("Global", app.getGlobalRegion().getIdentifier());
        app.stopRanging();
        // A beacon with a random UUID, outside the show's UUID, produces no notification.
        scan(new Beacon(UUID.randomUUID(), HYBRID, 0, -59, ONE_METRE));
        assertNull(notificationText());
        scan(beacon(HYBRID, ONE_METRE));
        assertEquals("Hybrid", waitForPost("/webapi/session", 1).get("engagement"));
    }

    @Test
    public void enteringAZoneTellsThePageNotifiesAndPausesRanging() throws Exception {
        signUpAndEnterTheShow();
        // At four metres HYBRID does not count as an entered zone, so no notification follows.
        scan(beacon(HYBRID, FOUR_METRES));
        assertNull(notificationText());
        // The first accepted beacon of the scan wins; both regions are entered.
        scan(beacon(HYBRID, ONE_METRE), beacon(RACING, FOUR_METRES));
        // Pulls userid out of the stored JSON by splitting the text:
        // {"firstname":"Grace","userid":"u-7"} splits after "userid":" and up to the next quote,
        // giving u-7.
        assertEquals(Prefs.getString("UserDetails", "").split("\"userid\":\"")[1].split("\"")[0],
                waitForPost("/webapi/session", 1).get("userID"));
        assertEquals("en-us/la/hybrid.html", pageToldToGoTo());
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("You are entering : Hybrid zone", notificationText());
        assertEquals(R.drawable.notification_icon_big, notification.getSmallIcon().getResId());
        assertEquals(ContextCompat.getColor(app, R.color.honda_blue), notification.color);
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        // A second zone right after the first is not taken, so the notification still names
        // Hybrid.
        scan(beacon(RACING, ONE_METRE));
        assertEquals("You are entering : Hybrid zone", notificationText());
        // After twelve seconds of looper time, a new zone is accepted again.
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
        scan(beacon(RACING, ONE_METRE));
        assertEquals("You are entering : Racing zone", notificationText());
        // The WiFi dialog appears at this second entry, while none was shown at the first.
        assertTrue(dialogMessage().contains("WiFi"));
    }

    private void leaveTheZone() throws Exception {
        scan(beacon(HYBRID, ONE_METRE));
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
        // Ranging keeps reporting empty scans, one a second: the countdown runs from the first.
        scan();
        // The loop covers seven seconds after the first empty scan and the page still shows
        // hybrid; one more second, eight in all, brings the landing page.
        for (int second = 1; second < 8; second++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            scan();
        }
        assertEquals("en-us/la/hybrid.html", pageToldToGoTo());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("en-us/la/landing.html", pageToldToGoTo());
    }

    @Test
    public void leavingAZoneBringsBackTheLandingPageForANewUser() throws Exception {
        signUpAndEnterTheShow();
        leaveTheZone();
    }

    @Test
    public void leavingAZoneBringsBackTheLandingPageForAReturningUser() throws Exception {
        returnToTheShow();
        leaveTheZone();
    }

    @Test
    public void backGoesBackInThePageAndTheSameZoneCanBeEnteredAgain() throws Exception {
        returnToTheShow();
        scan(beacon(HYBRID, ONE_METRE));
        waitForPost("/webapi/session", 1);
        ShadowWebView webView = TestDevice.webView(shown());
        // Two history entries give goBack somewhere to go, so back calls it once instead of
        // finishing.
        webView.pushEntryToHistory(url(R.string.url_root) + "en-us/la/landing.html");
        webView.pushEntryToHistory(url(R.string.url_root) + "en-us/la/hybrid.html");
        activity.onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
        scan(beacon(HYBRID, ONE_METRE));
        // The second session post shows that the same zone was accepted again after the pause.
        assertEquals("Hybrid", waitForPost("/webapi/session", 2).get("engagement"));
    }

    @Test
    public void backWithoutHistoryLeavesTheActivity() throws Exception {
        returnToTheShow();
        activity.onBackPressed();
        // With no web history, back finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void proximityFollowsTheSettingsRadiiAtTheirBounds() {
        launch();
        waitForBeaconSettings();
        // Together these bounds show IMMEDIATE below 0.6, NEAR from 0.6 through at least 2.5, FAR
        // up to 6.0, and UNKNOWN for negatives and anything past 6.0.
        assertEquals(Utils.Proximity.UNKNOWN, activity.proximityFromAccuracy(-0.1));
        assertEquals(Utils.Proximity.IMMEDIATE, activity.proximityFromAccuracy(0.59));
        assertEquals(Utils.Proximity.NEAR, activity.proximityFromAccuracy(0.6));
        assertEquals(Utils.Proximity.NEAR, activity.proximityFromAccuracy(2.5));
        assertEquals(Utils.Proximity.FAR, activity.proximityFromAccuracy(6.0));
        assertEquals(Utils.Proximity.UNKNOWN, activity.proximityFromAccuracy(6.01));
    }
}
