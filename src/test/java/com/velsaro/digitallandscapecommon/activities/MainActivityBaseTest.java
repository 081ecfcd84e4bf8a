/*
 * Checks two rules in the shared activity base: picking the current show from a list handed
 * straight to onJsonShowsReady, and the hex SHA-256 behind the API's auth token. Shows are built
 * in code with a one-mile radius around a fixed point, so only the latitude and the time window
 * vary between cases.
 */
package com.velsaro.digitallandscapecommon.activities;

import static org.junit.Assert.*;

import com.ralvivia.digitallandscape.AppTest;
import com.ralvivia.digitallandscape.TestDevice;
import com.velsaro.digitallandscapecommon.ObjectModel.Show;
import com.velsaro.digitallandscapecommon.ObjectModel.ShowContainer;
import com.velsaro.digitallandscapecommon.ObjectModel.Shows;

import org.junit.Test;

/**
 * The rules under finding the current show and signing the web API's requests.
 */
public class MainActivityBaseTest extends AppTest {
    private static final double LATITUDE = 42.3305;
    private static final double LONGITUDE = -83.0461;

    /**
     * start and end are in epoch seconds, matching how the show converts show_start to
     * milliseconds.
     */
    private static Show show(double latitude, long start, long end) {
        Show show = new Show();
        show.latitude = String.valueOf(latitude);
        show.longitude = String.valueOf(LONGITUDE);
        show.show_radius_miles = "1";
        show.show_start = start;
        show.show_end = end;
        return show;
    }

    private static Shows shows(Show... shows) {
        Shows result = new Shows();
        result.showList = new ShowContainer[shows.length];
        for (int i = 0; i < shows.length; i++) {
            result.showList[i] = new ShowContainer();
            result.showList[i].show = shows[i];
        }
        return result;
    }

    @Test
    public void aShowIsCurrentOnlyInsideItsRadiusAndTimeWindow() {
        TestDevice.setLocation(LATITUDE, LONGITUDE);
        launch();
        assertNull(activity.mCurrentShow);
        // Seconds, to match the show fields.
        long now = System.currentTimeMillis() / 1000;
        // 0.02 degrees of latitude are 2.2 km, past a radius of one mile (1.6 km).
        Show outside = show(LATITUDE + 0.02, now - 3600, now + 3600);
        Show notStarted = show(LATITUDE, now + 3600, now + 7200);
        Show over = show(LATITUDE, now - 7200, now - 3600);
        // Each of these shows fails one rule: too far, not yet started, already over; so none is
        // current.
        activity.onJsonShowsReady(shows(outside, notStarted, over));
        assertNull(activity.mCurrentShow);
        Show current = show(LATITUDE + 0.01, now - 3600, now + 3600);
        // Two shows qualify here; the earlier one in the list wins even though the last one sits
        // exactly at the device, so distance does not decide between them.
        activity.onJsonShowsReady(shows(over, current, show(LATITUDE, now - 3600, now + 3600)));
        assertSame(current, activity.mCurrentShow);
    }

    @Test
    public void theAuthTokenIsTheSha256OfItsPartsInHex() {
        // The expected value is the SHA-256 digest of "abc" in lowercase hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", MainActivityBase.SHA256("abc", true));
        // Every byte becomes two lowercase hex digits with a leading zero, and negative bytes are
        // read as unsigned: 0 → 00, -1 → ff, 15 → 0f.
        assertEquals("00ff0f", MainActivityBase.toHexString(new byte[]{0, -1, 15}));
    }
}
