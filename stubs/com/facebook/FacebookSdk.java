// Stand-in for the Facebook SDK's FacebookSdk (a sign-in and sharing service that can't be had
// here): the stand-in needs no set-up.
package com.facebook;

import android.content.Context;

public class FacebookSdk {

    public static void sdkInitialize(Context context) {
    }
}
