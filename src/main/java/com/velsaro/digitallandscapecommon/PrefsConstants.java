/*
 * Collects string constants for user details, login state and the thank-you page, so callers share
 * one spelling.
 */
package com.velsaro.digitallandscapecommon;

public class PrefsConstants {

    public static final String USER_DETAILS = "UserDetails";
    public static final String IS_LOGGED_IN = "isLoggedIn";
    public static final String SHOW_THANKYOU_PAGE = "showThankYouPage";
}
