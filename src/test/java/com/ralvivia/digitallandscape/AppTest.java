package com.ralvivia.digitallandscape;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import backend.Backend;
import com.estimote.sdk.Utils;
import com.ralvivia.digitallandscape.activities.MainActivity;
import com.ralvivia.digitallandscape.fragments.SplashFragment;
import com.velsaro.digitallandscapecommon.toolbox.Prefs;
import com.velsaro.digitallandscapecommon.toolbox.WebViewJavascriptBridge;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/**
 * The app as a user starts it: the backend stand-in running, the device in a plain state, then
 * MainActivity built by Robolectric (which creates App from the manifest first).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Backend backend;
    protected App app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start();
        app = (App) RuntimeEnvironment.getApplication();
        TestDevice.plain();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Starts MainActivity and waits for the screen that follows the splash.
     */
    protected Fragment launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        TestDevice.waitFor(() -> !(shown() instanceof SplashFragment));
        return shown();
    }

    /**
     * Waits for the backend's beacon settings, which arrive beside the shows: with the default
     * radii of 0, every distance is UNKNOWN.
     */
    protected void waitForBeaconSettings() {
        TestDevice.waitFor(() -> activity.proximityFromAccuracy(2.0) != Utils.Proximity.UNKNOWN);
    }

    protected Fragment shown() {
        return TestDevice.shown(activity);
    }

    protected String url(int resId) {
        return app.getString(resId);
    }

    protected String pageUrl() {
        return TestDevice.webView(shown()).getLastLoadedUrl();
    }

    /**
     * The last message that the app sent to the page through the bridge.
     */
    protected JSONObject lastMessageToPage() throws Exception {
        String script = TestDevice.webView(shown()).getLastEvaluatedJavascript();
        assertTrue(script.startsWith("WebViewJavascriptBridge._handleMessageFromJava("));
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    protected String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * A login saved by an earlier sign-up, as a returning user has it.
     */
    protected void saveLogin() {
        Prefs.putBoolean("isLoggedIn", true);
        Prefs.putString("UserDetails", "{\"firstname\":\"Grace\",\"userid\":\"u-7\"}");
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void click(int viewId) {
        activity.findViewById(viewId).performClick();
        idle();
    }

    protected void type(int viewId, String text) {
        ((EditText) activity.findViewById(viewId)).setText(text);
    }

    /**
     * A call of the page into the app, as the page-side script makes it.
     */
    protected void pageCalls(String handlerName, Object data) throws Exception {
        WebViewJavascriptBridge bridge = (WebViewJavascriptBridge) TestDevice.webView(shown()).getJavascriptInterface("_WebViewJavascriptBridge");
        bridge.handleMessageFromJs(new JSONObject().put("handlerName", handlerName).put("data", data == null ? null : data.toString())
                .put("callbackId", "js_cb_1").toString());
        idle();
    }

    protected Map<String, String> waitForPost(String path, int count) {
        TestDevice.waitFor(() -> backend.received(path).size() >= count);
        return backend.received(path).get(count - 1);
    }
}
