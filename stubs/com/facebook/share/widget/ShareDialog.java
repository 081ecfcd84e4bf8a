// Stand-in for the Facebook SDK's ShareDialog. Sharing needs the Facebook app, which is not on this
// device, so no content can be shown.
package com.facebook.share.widget;

import android.support.v4.app.Fragment;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    public ShareDialog(Fragment fragment) {
    }

    public static boolean canShow(Class<?> contentType) {
        return false;
    }

    /**
     * Never reached while canShow is false.
     */
    public void show(ShareLinkContent content) {
        throw new IllegalStateException("No Facebook app to share with");
    }
}
