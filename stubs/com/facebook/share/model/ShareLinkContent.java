// Stand-in for the Facebook SDK's ShareLinkContent: a link to share. With no Facebook app to share
// with (see ShareDialog), nothing reads what is set.
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent {

    public static class Builder {

        public Builder setContentTitle(String contentTitle) {
            return this;
        }

        public Builder setContentDescription(String contentDescription) {
            return this;
        }

        public Builder setContentUrl(Uri contentUrl) {
            return this;
        }

        public Builder setImageUrl(Uri imageUrl) {
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent();
        }
    }
}
