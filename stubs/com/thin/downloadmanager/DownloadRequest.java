// Stand-in for ThinDownloadManager's DownloadRequest: what to download, where to, and who hears of
// it.
package com.thin.downloadmanager;

import android.net.Uri;

public class DownloadRequest {
    final Uri mUri;
    Uri mDestinationURI;
    DownloadStatusListener mListener;

    public enum Priority {
        HIGH
    }

    public DownloadRequest(Uri uri) {
        mUri = uri;
    }

    public DownloadRequest setDestinationURI(Uri destinationURI) {
        mDestinationURI = destinationURI;
        return this;
    }

    /**
     * Requests run in the order they are added, whatever their priority.
     */
    public DownloadRequest setPriority(Priority priority) {
        return this;
    }

    public DownloadRequest setDownloadListener(DownloadStatusListener listener) {
        mListener = listener;
        return this;
    }
}
