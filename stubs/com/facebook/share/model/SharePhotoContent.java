// Stand-in for the Facebook SDK's SharePhotoContent: only its kind is asked of ShareDialog.
package com.facebook.share.model;

public class SharePhotoContent {
}
