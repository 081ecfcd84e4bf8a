/*
 * Exercises onboarding end to end: each test launches the main activity through AppTest, types
 * into and clicks views by id, then checks the user form the backend received at /webapi/user, the
 * preferences written and the page the web view opens. The three sign-up paths (email form, skip,
 * Facebook) all finish with the same check that the landing page loads and region monitoring
 * starts only after three seconds of looper time. Facebook's access token and profile are static,
 * so they are cleared after every test.
 */
package com.ralvivia.digitallandscape;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.ralvivia.digitallandscape.activities.WebViewActivity;
import com.ralvivia.digitallandscape.fragments.OnBoardingPageFragment;
import com.velsaro.digitallandscapecommon.ObjectModel.UserDetails;
import com.velsaro.digitallandscapecommon.toolbox.GsonUtils;
import com.velsaro.digitallandscapecommon.toolbox.Prefs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Onboarding, the three ways to sign up, the rules, and the returning user.
 */
public class SignUpTest extends AppTest {

    /**
     * Runs after each test so a token and profile set by the Facebook test cannot leak into later
     * tests that share the static Facebook state.
     */
    @After
    public void signOutOfFacebook() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    /**
     * Shared ending of every sign-up path: the web view must hold the root URL plus the landing
     * path, and the global region must still be null until the main looper has run three seconds
     * of delayed work, which shows monitoring is scheduled rather than started at once.
     */
    private void assertOnLandingPageWithMonitoringAfter3s() {
        assertEquals(url(R.string.url_root) + "en-us/la/landing.html", pageUrl());
        assertNull(app.getGlobalRegion());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNotNull(app.getGlobalRegion());
    }

    @Test
    public void onBoardingPagesMoveOnWithNext() {
        launch();
        ViewPager pager = activity.findViewById(R.id.onboarding_pager);
        // The pager has exactly two pages, and the first child fragment must be an onboarding
        // page, not the sign-up form.
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(shown().getChildFragmentManager().getFragments().get(0) instanceof OnBoardingPageFragment);
        click(R.id.onboarding_next);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void signUpByEmailPostsTheUserAndOpensTheLandingPage() {
        launch();
        type(R.id.onboarding_signup_firstname, "Ada");
        type(R.id.onboarding_signup_lastname, "Lovelace");
        type(R.id.onboarding_signup_email, "ada@example.com");
        type(R.id.onboarding_signup_zipcode, "90015");
        // Ticking the sweepstakes box is what makes the posted form carry "y"; left unticked it is
        // "n", as the skip test shows.
        click(R.id.onboarding_signup_sweepstakes);
        click(R.id.onboarding_signup_button);
        Map<String, String> user = waitForPost("/webapi/user", 1);
        assertEquals("Ada", user.get("firstName"));
        assertEquals("Lovelace", user.get("lastName"));
        assertEquals("ada@example.com", user.get("email"));
        assertEquals("90015", user.get("zipCode"));
        assertEquals("y", user.get("sweepstakes"));
        // Besides the POST, signing up must mark the user as logged in and store the user details
        // as JSON, whose userid matches the userID sent to the backend.
        assertTrue(Prefs.getBoolean("isLoggedIn", false));
        UserDetails saved = GsonUtils.getGson().fromJson(Prefs.getString("UserDetails", null), UserDetails.class);
        assertEquals(user.get("userID"), saved.userid);
        assertEquals("la", saved.show);
        assertOnLandingPageWithMonitoringAfter3s();
    }

    /**
     * Validation runs in a fixed order (names, then email, then zip code) and each press reports
     * only the first rule that fails, so three presses give exactly three dialogs and no login.
     */
    @Test
    public void signUpFormReportsOnlyItsFirstFailure() {
        launch();
        click(R.id.onboarding_signup_button);
        assertEquals("Firstname and lastname are required", dialogMessage());
        type(R.id.onboarding_signup_firstname, "Ada");
        type(R.id.onboarding_signup_lastname, "Lovelace");
        // "ada@" has no domain, so it must fail the email check even though both names are now
        // filled.
        type(R.id.onboarding_signup_email, "ada@");
        click(R.id.onboarding_signup_button);
        assertEquals(app.getString(R.string.invalid_email), dialogMessage());
        type(R.id.onboarding_signup_email, "ada@example.com");
        // A four-digit zip code is rejected; the valid cases in these tests all use five digits.
        type(R.id.onboarding_signup_zipcode, "9001");
        click(R.id.onboarding_signup_button);
        assertEquals(app.getString(R.string.invalid_zipcode), dialogMessage());
        assertEquals(3, ShadowDialog.getShownDialogs().size());
        assertFalse(Prefs.getBoolean("isLoggedIn", false));
    }

    /**
     * Skipping posts a user with empty names, email and Facebook id, the zip code "00000" and
     * sweepstakes "n".
     */
    @Test
    public void skipSignsUpWithEmptyNamesAndTheDefaults() {
        launch();
        click(R.id.onboarding_sign_skip);
        Map<String, String> user = waitForPost("/webapi/user", 1);
        assertEquals("", user.get("firstName"));
        assertEquals("", user.get("lastName"));
        assertEquals("", user.get("email"));
        assertEquals("", user.get("facebookID"));
        assertEquals("00000", user.get("zipCode"));
        assertEquals("n", user.get("sweepstakes"));
        // UUID.fromString throws IllegalArgumentException on anything that is not a UUID, so this
        // line alone asserts the generated userID's format.
        UUID.fromString(user.get("userID"));
        assertOnLandingPageWithMonitoringAfter3s();
    }

    @Test
    public void signUpWithFacebookAsksTheZipThenPostsTheProfile() {
        // Token and profile are set before launch so the app can read them once the Facebook login
        // result comes back.
        AccessToken.setCurrentAccessToken(new AccessToken());
        Profile.setCurrentProfile(new Profile("1017", "Grace", "Hopper"));
        launch();
        click(R.id.onboarding_sign_with_fb);
        // The Facebook button starts a login activity for a result; feeding RESULT_OK back stands
        // in for a finished login and must reveal the zip and sweepstakes fields.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.onboarding_sign_facebook_fields).getVisibility());
        // The Facebook form has its own zip field and applies the same five-digit rule as the
        // email form.
        type(R.id.onboarding_signup_fb_zipcode, "9001");
        click(R.id.onboarding_signup_button);
        assertEquals(app.getString(R.string.invalid_zipcode), dialogMessage());
        type(R.id.onboarding_signup_fb_zipcode, "10001");
        click(R.id.onboarding_signup_fb_sweepstakes);
        click(R.id.onboarding_signup_button);
        Map<String, String> user = waitForPost("/webapi/user", 1);
        assertEquals("Grace", user.get("firstName"));
        assertEquals("Hopper", user.get("lastName"));
        assertEquals("1017", user.get("facebookID"));
        assertEquals("10001", user.get("zipCode"));
        assertEquals("y", user.get("sweepstakes"));
        // Facebook sign-up must also log its own analytics event under the FlurryAgent tag.
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(log -> log.msg.equals("FLURRY__REGISTER_WITH_FACEBOOK")));
        assertOnLandingPageWithMonitoringAfter3s();
    }

    @Test
    public void rulesLinkOpensTheRulesPage() {
        launch();
        click(R.id.onboarding_signup_rules);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent is replayed into a new WebViewActivity, whose web view is the first
        // child of the content view and must load the rules URL.
        WebViewActivity rules = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = (WebView) ((ViewGroup) rules.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url(R.string.url_rules), shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * With a login saved beforehand, onboarding is skipped; the page's fetchUserDetails call must
     * be answered with the saved details, whose firstname is Grace.
     */
    @Test
    public void aReturningUserGetsTheLandingPageWithTheSavedDetails() throws Exception {
        saveLogin();
        launch();
        pageCalls("fetchUserDetails", null);
        assertEquals("Grace", new JSONObject(lastMessageToPage().getString("responseData")).getString("firstname"));
        assertOnLandingPageWithMonitoringAfter3s();
    }
}
