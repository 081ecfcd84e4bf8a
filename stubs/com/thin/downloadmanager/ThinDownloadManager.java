// Stand-in for ThinDownloadManager: downloads each request's URL into its destination file on its
// own threads, and reports progress, completion or failure on the main thread.
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unlike the library, which can cancel a request by its id, this stub gives no way to cancel a
 * request once it is added.
 */
public class ThinDownloadManager {
    public static final int ERROR_DOWNLOAD_FAILED = 1001;
    private final ExecutorService mExecutor;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final AtomicInteger mNextId = new AtomicInteger(1);

    public ThinDownloadManager(int threadPoolSize) {
        mExecutor = Executors.newFixedThreadPool(threadPoolSize);
    }

    /**
     * Returns the request's id, which the listener's calls carry.
     */
    public int add(final DownloadRequest request) {
        final int id = mNextId.getAndIncrement();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    download(id, request);
                    report(new Runnable() {
                        @Override
                        public void run() {
                            // A request added without a listener throws here on the main thread,
                            // where the library skips the callback.
                            request.mListener.onDownloadComplete(id);
                        }
                    });
                } catch (final IOException e) {
                    report(new Runnable() {
                        @Override
                        public void run() {
                            request.mListener.onDownloadFailed(id, ERROR_DOWNLOAD_FAILED, e.toString());
                        }
                    });
                }
            }
        });
        return id;
    }

    /**
     * Ends its threads once the downloads already added are done.
     */
    public void release() {
        mExecutor.shutdown();
    }

    private void download(final int id, final DownloadRequest request) throws IOException {
        URLConnection connection = new URL(request.mUri.toString()).openConnection();
        if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() >= 400) {
            throw new IOException("HTTP " + ((HttpURLConnection) connection).getResponseCode() + " for " + request.mUri);
        }
        final long totalBytes = connection.getContentLengthLong();
        File destination = new File(request.mDestinationURI.getPath());
        destination.getParentFile().mkdirs();
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            long downloaded = 0;
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
                downloaded += read;
                final long downloadedBytes = downloaded;
                report(new Runnable() {
                    @Override
                    public void run() {
                        int progress = totalBytes > 0 ? (int) (100 * downloadedBytes / totalBytes) : 0;
                        request.mListener.onProgress(id, totalBytes, downloadedBytes, progress);
                    }
                });
            }
        }
    }

    private void report(Runnable runnable) {
        mMainHandler.post(runnable);
    }
}
