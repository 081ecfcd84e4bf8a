package com.ralvivia.digitallandscape;

import android.support.v4.app.Fragment;

import backend.Backend;
import com.ralvivia.digitallandscape.activities.MainActivity;
import com.ralvivia.digitallandscape.fragments.SplashFragment;
import com.velsaro.digitallandscapecommon.fragments.WebviewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, against the backend stand-in, and prints its first
 * screen. Run by the README's start command; not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Backend backend = Backend.start();
        try {
            TestDevice.plain();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            TestDevice.waitFor(() -> !(TestDevice.shown(activity) instanceof SplashFragment));
            Fragment screen = TestDevice.shown(activity);
            System.out.println("fragment_container: " + screen.getClass().getSimpleName());
            if (screen instanceof WebviewFragment) {
                System.out.println("web view: " + TestDevice.webView(screen).getLastLoadedUrl());
            }
        } finally {
            backend.stop();
        }
    }
}
