/*
 * Runs the app's one screen by swapping fragments in R.id.fragment_container as the shared
 * MainActivityBase reports state. It shows a splash on create, then onboarding or the logged-in
 * web view, and later the offline, thank-you, landing or zone pages. A beacon zone entry moves the
 * web view fragment found under WebviewFragment.TAG to that beacon's page and posts a session
 * record through Volley. A login, restored from Prefs or reported by onboarding, sets
 * mUserPassedLogin, which gates landing-page navigation.
 */
package com.ralvivia.digitallandscape.activities;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.flurry.android.FlurryAgent;
import com.velsaro.digitallandscapecommon.FlurryEvents;
import com.velsaro.digitallandscapecommon.MyVolley;
import com.velsaro.digitallandscapecommon.PrefsConstants;
import com.velsaro.digitallandscapecommon.ObjectModel.CarBeacon;
import com.velsaro.digitallandscapecommon.ObjectModel.UserDetails;
import com.velsaro.digitallandscapecommon.activities.MainActivityBase;
import com.velsaro.digitallandscapecommon.fragments.WebviewFragment;
import com.velsaro.digitallandscapecommon.toolbox.DeviceUtils;
import com.velsaro.digitallandscapecommon.toolbox.Prefs;
import com.ralvivia.digitallandscape.R;
import com.ralvivia.digitallandscape.fragments.HondaWebViewFragment;
import com.ralvivia.digitallandscape.fragments.OnBoardingFragment;
import com.ralvivia.digitallandscape.fragments.SplashFragment;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class MainActivity extends MainActivityBase implements OnBoardingFragment.OnFragmentInteractionListener {

    public static final String TAG = "MainActivity";
    /**
     * Set by onUserLogin and by a login restored from Prefs in showFirstScreen; until then
     * navigateToNonZone does nothing.
     */
    private boolean mUserPassedLogin;

    /**
     * Overwrites mCurrentLocation with fixed mock coordinates, the same ones
     * LocationUtils.getLosAngelesShow returns. Returns a DateTime that keeps the current time of
     * day on a fixed date.
     */
    @Override
    protected DateTime setMockShow() {
        mCurrentLocation = new Location("mock");
        mCurrentLocation.setLatitude(34.039797);
        mCurrentLocation.setLongitude(-118.271773);

        return new DateTime().withDate(2016, 2, 17);
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_main;
    }

    @Override
    protected Fragment getSplashFragment() {
        return SplashFragment.newInstance();
    }

    @Override
    protected String getJsonEndPoint() {
        return getUrlWithLanguagePrefix(R.string.url_shows);
    }

    @Override
    protected String getLanguagesSettingsEndPoint() {
        return getString(R.string.url_settings_languages);
    }

    @Override
    protected void showFirstScreen() {
        Log.d(TAG, "Prefs.getBoolean(PrefsConstants.IS_LOGGED_IN): " + Prefs.getBoolean(PrefsConstants.IS_LOGGED_IN, false));

        // A saved login skips onboarding. This branch dereferences mCurrentShow, so a show must
        // already be chosen, and it starts beacon monitoring and ranging.
        if (Prefs.getBoolean(PrefsConstants.IS_LOGGED_IN, false)) {
            Log.d(TAG, "showFirstScreen: HondaWebViewFragment");
            mUserPassedLogin = true;
            // The web view is added under WebviewFragment.TAG so the navigate methods can find it.
            // commitAllowingStateLoss lets the swap run even after state was saved, but the swap
            // may be lost on restore.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, HondaWebViewFragment.newInstance(getSavedUserDetails(), getString(R.string.url_root) + mCurrentShow.showLandingPage), WebviewFragment.TAG)
                    .commitAllowingStateLoss();

            startBeaconMonitoringDelayed();
            setRangingListener();
        } else {
            Log.d(TAG, "showFirstScreen: OnBoardingFragment");
            // Onboarding is added untagged, and no beacon monitoring starts on this path.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, OnBoardingFragment.newInstance())
                    .commitAllowingStateLoss();
        }
    }

    @Override
    protected void navigateToOffline() {
        FlurryAgent.logEvent(FlurryEvents.DISPLAY_STATIC);

        String url = getString(R.string.url_offline);
        // ?offline=1 is appended only when DeviceUtils reports no connection. This page is added
        // without a tag, so a later navigateToZone will not find a web view to move.
        if (!DeviceUtils.hasInternetConnection(this)) {
            url += "?offline=1";
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, HondaWebViewFragment.newInstance(null, url))
                .commitAllowingStateLoss();
    }

    @Override
    protected void navigateToThanksPage() {
        FlurryAgent.logEvent(FlurryEvents.DISPLAY_THANKS);

        // The thank-you page of the last show seen, stored by searchAvailableShows.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, HondaWebViewFragment.newInstance(null, getString(R.string.url_root) + Prefs.getString(PrefsConstants.SHOW_THANKYOU_PAGE, null)))
                .commitAllowingStateLoss();
    }

    @Override
    protected void navigateToNonZone() {
        // Does nothing until a login has been seen, and also when no show is selected.
        if (mUserPassedLogin) {
            Log.d(TAG, "navigateToNonZone");
            if (mCurrentShow != null) {
                FlurryAgent.logEvent(FlurryEvents.LANDING_PAGE);
                // Reuses the tagged web view if present, steering it with a CarBeacon whose only
                // field set is the landing page. Otherwise a new one is added under the tag so
                // later zone entries can find it.
                WebviewFragment webFragment = (WebviewFragment) getSupportFragmentManager().findFragmentByTag(WebviewFragment.TAG);
                if (webFragment == null) {
                    webFragment = HondaWebViewFragment.newInstance(getSavedUserDetails(), getString(R.string.url_root) + mCurrentShow.showLandingPage);

                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, webFragment, WebviewFragment.TAG)
                            .commitAllowingStateLoss();
                } else {
                    CarBeacon nonZoneBeacon = new CarBeacon();
                    nonZoneBeacon.page = mCurrentShow.showLandingPage;
                    webFragment.navigateTo(nonZoneBeacon);
                }
            }
        }
    }

    @Override
    protected void navigateToZone(CarBeacon carBeacon) {
        Log.d(TAG, "navigateToZone() called with: carBeacon = [" + carBeacon + "]");

        // The session is posted before the fragment check, so it is sent even when no tagged web
        // view is showing.
        postUserSessionAtBeacon(carBeacon);

        WebviewFragment webFragment = (WebviewFragment) getSupportFragmentManager().findFragmentByTag(WebviewFragment.TAG);
        // The Flurry event and the navigation happen only when a web view was added under
        // WebviewFragment.TAG.
        if (webFragment != null) {
            HashMap<String, String> navigateToParams = new HashMap<>();
            navigateToParams.put(FlurryEvents.NAVIGATE_TO_PARAM_ZONE, carBeacon.zone_name);
            FlurryAgent.logEvent(FlurryEvents.NAVIGATE_TO, navigateToParams);

            webFragment.navigateTo(carBeacon);
        }
    }

    @Override
    protected String getWebAPIEndPoint() {
        return getString(R.string.url_webapi);
    }

    protected String getSessionEndPoint() {
        return getString(R.string.url_webapi_session);
    }

    /**
     * A POST of form fields userID and engagement (the beacon's zone name) to the session
     * endpoint, whose response and errors are only logged. It is skipped when no user details are
     * saved.
     */
    protected void postUserSessionAtBeacon(final CarBeacon carBeacon) {
        Log.d(TAG, "postUserSessionAtBeacon() called with: carBeacon = [" + carBeacon + "]");

        final UserDetails userDetails = getSavedUserDetails();
        if (userDetails != null) {
            StringRequest request = new StringRequest(Request.Method.POST,
                    getSessionEndPoint(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d(TAG, "onResponse: " + response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Volley leaves networkResponse null when no response arrived, so the
                            // server body is logged only when one came back.
                            if (error.networkResponse != null && error.networkResponse.data != null) {
                                Log.d(TAG, "onErrorResponse: " + new String(error.networkResponse.data));
                            }
                            if (!TextUtils.isEmpty(error.getMessage())) {
                                Log.d(TAG, error.getMessage());
                            }
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("global-udl-auth", getWebAPIAuthToken());
                    headers.put("Accept", "application/json");
                    Log.d(TAG, "global-udl-auth header set");
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<>();

                    params.put("userID", userDetails.userid);
                    params.put("engagement", carBeacon.zone_name);
                    Log.d(TAG, "params: " + params);
                    return params;
                }
            };
            // The shared queue sends the request asynchronously; this method returns at once.
            MyVolley.getRequestQueue().add(request);
        }
    }

    @Override
    protected String getWebAPITimestamp() {
        // Current time in UTC, formatted with the base class's timestamp pattern.
        return DateTime.now(DateTimeZone.UTC).toString(getWebAPITimestampFormat());
    }

    @Override
    protected void showWifiRecommended() {
        // A null listener on OK just dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("OK", null);
        builder.setTitle("Alert");
        builder.setMessage("Please join the “Honda” WiFi for this activity.");
        builder.create().show();
    }

    /**
     * String.format puts the language prefix into the resource string, which must hold a specifier
     * such as %s. Extra arguments are ignored, so a resource without one gets no prefix.
     */
    private String getUrlWithLanguagePrefix(int resId) {
        return String.format(getString(resId), getLanguageUrlPrefix());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The splash goes into the same container that showFirstScreen and the navigate methods
        // later replace.
        super.onCreate(savedInstanceState);
        showSplashScreen();
    }

    @Override
    public void onUserLogin(UserDetails userDetails) {
        // The flag is set even for null details. The show name is copied in only when both a show
        // and details exist, before logUser receives them.
        mUserPassedLogin = true;
        if (mCurrentShow != null && userDetails != null) {
            userDetails.show = mCurrentShow.show_name;
        }
        logUser(userDetails);
    }

    @Override
    protected String getBeaconsSettingsEndPoint() {
        return getString(R.string.url_settings_beacons);
    }

    @Override
    protected void showSplashScreen() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, getSplashFragment())
                .commitAllowingStateLoss();
    }
}
