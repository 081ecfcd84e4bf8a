// Stand-in for the Facebook SDK's AccessToken. No sign-in service is here: only a test's own call
// to setCurrentAccessToken makes a token current.
package com.facebook;

public class AccessToken {
    private static AccessToken sCurrentAccessToken;

    public static AccessToken getCurrentAccessToken() {
        return sCurrentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        sCurrentAccessToken = accessToken;
    }
}
