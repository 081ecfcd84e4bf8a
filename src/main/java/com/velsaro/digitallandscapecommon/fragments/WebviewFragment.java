/*
 * Hosts a web page in a WebView and lets its JavaScript call into the app through a
 * WebViewJavascriptBridge. onCreate reads the URL and user details from the arguments and starts a
 * download manager. onCreateView then configures the WebView, builds the bridge, registers the
 * named handlers and loads the page, in that order, since each step needs the one before. The
 * page's fetchUserDetails call returns the user details, marks the fragment ready for navigateTo
 * and asks for storage permission. The other handlers download photos or PDFs to external storage,
 * then show a dialog, open a viewer, or hand the content to email or Facebook sharing.
 */
package com.velsaro.digitallandscapecommon.fragments;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.flurry.android.FlurryAgent;
import com.velsaro.digitallandscapecommon.FlurryEvents;
import com.velsaro.digitallandscapecommon.ObjectModel.CarBeacon;
import com.velsaro.digitallandscapecommon.ObjectModel.Events.EventNavigateTo;
import com.velsaro.digitallandscapecommon.ObjectModel.UserDetails;
import com.velsaro.digitallandscapecommon.R;
import com.velsaro.digitallandscapecommon.toolbox.FileUtils;
import com.velsaro.digitallandscapecommon.toolbox.GsonUtils;
import com.velsaro.digitallandscapecommon.toolbox.WebViewJavascriptBridge;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract because subclasses must name the picture folder. They can also override
 * setJavascriptBridge, getUserServerHandler or registerHandlers to change how the page talks to
 * the app.
 */
public abstract class WebviewFragment extends Fragment {
    public static final String TAG = "WebviewFragment";

    /**
     * Argument keys read in onCreate: the URL is loaded by onCreateView, and the user details are
     * returned to the page by fetchUserDetails.
     */
    protected static final String ARG_URL = "mUrl";
    protected static final String ARG_USER_DETAILS = "mUserDetails";

    protected WebView mWebView;
    protected WebViewJavascriptBridge mJsBridge;
    private String mUrl;
    private UserDetails mUserDetails;
    /**
     * Becomes true the first time the page calls fetchUserDetails. navigateTo sends nothing until
     * then, and nothing here sets it back to false, not even loadUrl.
     */
    public boolean isReady;
    /**
     * Shared by the photo, email and PDF handlers. It is created in onCreate and released in
     * onDestroy, so downloads can only be queued between those two calls.
     */
    private ThinDownloadManager mDownloadManager;

    public WebviewFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mUrl and mUserDetails stay null; the page then receives the JSON null
        // from fetchUserDetails.
        if (getArguments() != null) {
            mUserDetails = getArguments().getParcelable(ARG_USER_DETAILS);
            mUrl = getArguments().getString(ARG_URL);
        }
        // The pool size of two lets at most two queued downloads run at the same time.
        mDownloadManager = new ThinDownloadManager(2);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the download threads that onCreate started.
        mDownloadManager.release();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.fragment_webview, container, false);
        // Must be set before setJavascriptBridge runs, because the bridge is built around this
        // WebView.
        mWebView = fragmentView.findViewById(R.id.webview);

        // Configure the WebView
        mWebView.getSettings().setJavaScriptEnabled(true);
        // JavaScript must be on for the bridge to work at all; DOM storage lets the page keep data
        // in localStorage.
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Lets scripts in pages loaded from file URLs read content from any origin.
        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        // Overview mode with a wide viewport fits the page's declared width to the screen, and the
        // zoom settings below let the user pinch-zoom with built-in controls.
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setUseWideViewPort(true);

        // Bridge
        mJsBridge = setJavascriptBridge();
        // Runs only after mJsBridge is assigned, because every registration goes through it.
        registerHandlers();

        // The page is loaded last, so every handler is already registered when its scripts first
        // call into the bridge.
        mWebView.loadUrl(mUrl);

        return fragmentView;
    }

    /**
     * Loads another page in the same WebView and registers the handlers again. Call this only
     * after onCreateView, which sets mWebView and mJsBridge; isReady keeps its current value.
     */
    public void loadUrl(String url) {
        mWebView.loadUrl(url);
        registerHandlers();
    }

    /*
    * Creates this fragment's javascript bridge.
    */
    protected WebViewJavascriptBridge setJavascriptBridge() {
        // The handler from getUserServerHandler is given to the bridge constructor, so a subclass
        // can override either method to change this default.
        return new WebViewJavascriptBridge(getActivity(), mWebView, getUserServerHandler());
    }

    protected UserServerHandler getUserServerHandler() {
        return new UserServerHandler();
    }


    /**
     * Default handler given to the bridge. It logs the message and answers through jsCallback when
     * the page supplied one. It then sends two messages back: the first carries a callback that
     * logs the page's reply, the second expects none.
     */
    class UserServerHandler implements WebViewJavascriptBridge.WVJBHandler {

        @Override
        public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
            Log.d(TAG, "Received message from javascript: " + data);

            // a callback from javascript
            if (jsCallback != null) {
                jsCallback.callback("Java said:Right back atcha");
            }

            // messages to the webpage, the first one expects a response
            mJsBridge.send("I expect a response!", new WebViewJavascriptBridge.WVJBResponseCallback(){

                @Override
                public void callback(String responseData) {
                    Log.d("test", "Got response! " + responseData);
                }
            });
            mJsBridge.send("Hi");
        }
    }

    /**
     * Returns false until onCreateView has set mWebView, and after that whenever the page has no
     * history.
     */
    public boolean canGoBack() {
        Log.d(TAG, "canGoBack: "+ (mWebView != null && mWebView.canGoBack()));
        return mWebView != null && mWebView.canGoBack();
    }

    public void goBack() {
        if (mWebView != null) {
            mWebView.goBack();
        }
    }

    /**
     * Serialises the beacon with Gson and calls the page's navigateTo handler. Unlike navigateTo
     * below, it sends even before isReady is set.
     */
    public void onEventMainThread(EventNavigateTo event) {
        String extra = GsonUtils.getGson().toJson(event.getCarBeacon());
        Log.d(TAG, extra);
        mJsBridge.callHandler("navigateTo", extra);
    }

    /**
     * Sends the beacon only after the page has called fetchUserDetails; earlier calls are dropped,
     * not queued.
     */
    public void navigateTo(CarBeacon beacon) {
        if (isReady) {
            String extra = GsonUtils.getGson().toJson(beacon);
            Log.d(TAG, extra);
            mJsBridge.callHandler("navigateTo", extra);
        }
    }

    /**
     * Folder name passed to FileUtils.getPictureDirectory by the photoReceived and shareByEmail
     * handlers.
     */
    protected abstract String getPictureDirectoryName();

    /**
     * Only checks, never asks: when storage writing is not granted it shows a toast and returns
     * false, and the calling handler skips its download. Asking is left to
     * requestStoragePermission.
     */
    protected boolean checkWritePermission() {
        boolean result = false;
        if (PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "WRITE_EXTERNAL_STORAGE not granted");
            Toast.makeText(getActivity(), getString(R.string.error_permission_storage), Toast.LENGTH_LONG).show();
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Request code that requestStoragePermission sends and onRequestPermissionsResult matches.
     */
    private static final int PERMISSION_REQUEST_STORAGE = 1;

    /**
     * Compares canonical paths, which resolve '..' and symbolic links, so a name cannot escape the
     * folder. For example, with folder /sdcard/Download and name ../Pictures/x.pdf, the canonical
     * path /sdcard/Pictures/x.pdf fails the prefix test.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String path = file.getCanonicalPath();
            // The separator is appended so that a sibling such as /sdcard/Download2/x.pdf does not
            // match the prefix /sdcard/Download.
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside, so the PDF is not saved.
            return false;
        }
    }

    protected void requestStoragePermission() {
        Log.d(TAG, "requestStoragePermission() called with: " + ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE));
        Log.d(TAG, "requestStoragePermission() called with: " + PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // Asks only when the permission is missing. fetchUserDetails calls this so that later
        // photo, email and PDF downloads can pass checkWritePermission.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_STORAGE);
        }
    }

    /**
     * Only logs the result; a download that checkWritePermission refused earlier is not retried
     * here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "WRITE_EXTERNAL_STORAGE granted!");
                } else {
                    Log.d(TAG, "WRITE_EXTERNAL_STORAGE denied!");
                }
                break;
        }
    }

    /**
     * Registers the five handlers the page can call by name. The four download and share handlers
     * parse their argument with org.json, so a missing required key raises JSONException; the
     * exception is printed and that call ends without a download or reply.
     */
    protected void registerHandlers() {
        Log.d(TAG, "registerHandlers");

        mJsBridge.registerHandler("fetchUserDetails", new WebViewJavascriptBridge.WVJBHandler() {

            @Override
            public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                Log.d(TAG, "fetchUserDetails got:" + data);
                // Set before the reply, and even when the page passed no callback.
                isReady = true;
                if (jsCallback != null) {
                    // Replies with the user details as Gson JSON, so the page gets null when no
                    // details came in the arguments.
                    jsCallback.callback(GsonUtils.getGson().toJson(mUserDetails));
                    Log.d(TAG, "fetchUserDetails sends:" + GsonUtils.getGson().toJson(mUserDetails));
                }

                // Asking here brings up the permission prompt once the page is running, ahead of
                // any download the page starts.
                requestStoragePermission();
            }
        });

        mJsBridge.registerHandler("photoReceived", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                Log.d(TAG, "photoReceived got:" + data);

                try {
                    // Logged before parsing, so the event is counted even when the message is
                    // malformed or the permission check later fails.
                    FlurryAgent.logEvent(FlurryEvents.PHOTO_RECEIVED);

                    JSONObject json = new JSONObject(data);
                    String url = json.getString("url");
                    // thumbnail_image is required, because getString throws when it is absent,
                    // even though only url is downloaded.
                    String thumbnail_image = json.getString("thumbnail_image");

                    Log.d(TAG, "photoReceived: url: " + url + " thumbnail_image: " + thumbnail_image);

                    if (checkWritePermission()) {
                        File picturesFolder = FileUtils.getPictureDirectory(getPictureDirectoryName());
                        // mkdir creates only the last folder level, and its result is ignored, so
                        // an existing folder is fine.
                        picturesFolder.mkdir();

                        // URLUtil.guessFileName takes the name from the URL's last path segment: a
                        // URL ending in /photos/car.jpg saves as car.jpg.
                        final File pictureFile = new File(picturesFolder, URLUtil.guessFileName(url, null, null));
                        Log.d(TAG, "pictureFile: " + pictureFile.getPath());

                        DownloadRequest downloadRequest = new DownloadRequest(Uri.parse(url))
                                .setDestinationURI(Uri.fromFile(pictureFile))
                                .setPriority(DownloadRequest.Priority.HIGH)
                                .setDownloadListener(new DownloadStatusListener() {
                                    @Override
                                    public void onDownloadComplete(int id) {
                                        FlurryAgent.logEvent(FlurryEvents.PHOTO_SAVED);
                                        // The user may have left the screen while the photo downloaded.
                                        if (getContext() == null) {
                                            return;
                                        }
                                        // Adds the saved file to the media store so gallery apps
                                        // list it.
                                        MediaScannerConnection.scanFile(getContext(), new String[]{pictureFile.getPath()}, null, null);

                                        AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
                                        adb.setTitle(R.string.image_saved_title);
                                        adb.setMessage(R.string.image_saved_body);
                                        adb.setPositiveButton(R.string.alert_ok, null);
                                        adb.create().show();
                                    }

                                    @Override
                                    public void onDownloadFailed(int id, int errorCode, String errorMessage) {

                                    }

                                    @Override
                                    public void onProgress(int id, long totalBytes, long downloadedBytes, int progress) {

                                    }
                                });

                        // Queued on the shared manager; the listener above runs once the file has
                        // been written.
                        mDownloadManager.add(downloadRequest);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        mJsBridge.registerHandler("shareToFacebook", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                Log.d(TAG, "shareToFacebook got:" + data);

                try {
                    FlurryAgent.logEvent(FlurryEvents.PHOTO_SHARED_ON_FACEBOOK);

                    JSONObject json = new JSONObject(data);
                    // optString gives an empty string for a missing title, subtitle or body, while
                    // thumbnail_image is required.
                    String title = json.optString("title");
                    String subtitle = json.optString("subtitle");
                    String body = json.optString("body");
                    String thumbnail_image = json.getString("thumbnail_image");

                    Log.d(TAG, "title: " + title + " subtitle: " + subtitle + " body: " + body + " thumbnail_image: " + thumbnail_image);


                    ShareDialog shareDialog = new ShareDialog(WebviewFragment.this);
                    // When this check fails, no share dialog opens and a toast tells the user the
                    // Facebook application is required.
                    if (ShareDialog.canShow(SharePhotoContent.class)) {

                        // The thumbnail URL serves as both the shared link and its preview image,
                        // with title and body as the text.
                        ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
                                .setContentTitle(title)
                                .setContentDescription(body)
                                .setContentUrl(Uri.parse(thumbnail_image))
                                .setImageUrl(Uri.parse(thumbnail_image))
                                .build();
                        shareDialog.show(shareLinkContent);
                    } else {
                        Toast.makeText(getContext(), R.string.facebook_application_required, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        mJsBridge.registerHandler("shareByEmail", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                Log.d(TAG, "shareByEmail got:" + data);

                try {
                    FlurryAgent.logEvent(FlurryEvents.SHARE_BY_EMAIL);

                    JSONObject json = new JSONObject(data);
                    // The subject comes from the key "object"; all three keys are required.
                    final String subject = json.getString("object");
                    final String body = json.getString("body");
                    String thumbnail_image = json.getString("thumbnail_image");

                    // The image is downloaded into the picture folder first so it can be attached
                    // as a file.
                    if (checkWritePermission()) {
                        File picturesFolder = FileUtils.getPictureDirectory(getPictureDirectoryName());
                        final File pictureFile = new File(picturesFolder, URLUtil.guessFileName(thumbnail_image, null, null));


                        DownloadRequest downloadRequest = new DownloadRequest(Uri.parse(thumbnail_image))
                                .setDestinationURI(Uri.fromFile(pictureFile))
                                .setPriority(DownloadRequest.Priority.HIGH)
                                .setDownloadListener(new DownloadStatusListener() {
                                    @Override
                                    public void onDownloadComplete(int id) {
                                        // Built only after the download completes, so the
                                        // attachment exists when the email app reads it.
                                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                                        intent.setData(Uri.parse("mailto:")); // only email apps should handle this
                                        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                                        intent.putExtra(Intent.EXTRA_TEXT, body);
                                        // Attaches the downloaded image by its file URI.
                                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pictureFile));

                                        // Skipped when the fragment has left its activity, or when
                                        // no app handles the intent; otherwise startActivity would
                                        // throw ActivityNotFoundException.
                                        if (getActivity() != null && intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                            startActivity(intent);
                                        }
                                    }

                                    @Override
                                    public void onDownloadFailed(int id, int errorCode, String errorMessage) {

                                    }

                                    @Override
                                    public void onProgress(int id, long totalBytes, long downloadedBytes, int progress) {

                                    }
                                });

                        mDownloadManager.add(downloadRequest);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        mJsBridge.registerHandler("pdfReceived", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                Log.d(TAG, "pdfReceived got:" + data);

                try {
                    JSONObject json = new JSONObject(data);
                    final String url = json.getString("url");
                    // filename comes from the page and names the file in the public Downloads
                    // folder, so it is checked below.
                    final String filename = json.getString("filename");

                    if (checkWritePermission()) {
                        File pdfFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        final File pdfFile = new File(pdfFolder, filename);
                        // Rejects names that resolve outside Downloads, such as ones containing
                        // '..'; the call then ends with nothing downloaded.
                        if (!isInsideFolder(pdfFolder, pdfFile)) {
                            Log.w(TAG, "pdfReceived: filename outside of downloads folder: " + filename);
                            return;
                        }
                        Log.d(TAG, "pdfFile: " + pdfFile.getPath());

                        // Final so the completion listener can reuse the same URI for the viewer
                        // intent.
                        final Uri destinationURI = Uri.fromFile(pdfFile);
                        DownloadRequest downloadRequest = new DownloadRequest(Uri.parse(url))
                                .setDestinationURI(destinationURI)
                                .setPriority(DownloadRequest.Priority.HIGH)
                                .setDownloadListener(new DownloadStatusListener() {
                                    @Override
                                    public void onDownloadComplete(int id) {
                                        // The user may have left the screen while the PDF downloaded.
                                        if (getActivity() == null) {
                                            return;
                                        }
                                        // The MIME type comes from the URL's extension, not from
                                        // filename. A URL ending in .pdf gives application/pdf; a
                                        // URL with no recognised extension leaves type null.
                                        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                                        String type = null;
                                        if (extension != null) {
                                            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                                        }

                                        // Only with a known type is the file registered with the
                                        // system DownloadManager, marked scannable and shown with
                                        // a completion notification.
                                        if (type != null) {
                                            DownloadManager manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                                            manager.addCompletedDownload(pdfFile.getName(), pdfFile.getName(), true, type, pdfFile.getPath(), pdfFile.length(), true);
                                        }

                                        try {
                                            // With a null type, the viewer intent carries only the
                                            // file URI. When no app can open it, the exception is
                                            // logged instead of escaping the listener.
                                            getActivity().startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(destinationURI, type));
                                        } catch (ActivityNotFoundException e) {
                                            Log.w(TAG, "pdfReceived: no viewer for " + pdfFile.getPath(), e);
                                        }
                                    }

                                    @Override
                                    public void onDownloadFailed(int id, int errorCode, String errorMessage) {

                                    }

                                    @Override
                                    public void onProgress(int id, long totalBytes, long downloadedBytes, int progress) {

                                    }
                                });

                        // Queued on the manager created in onCreate, alongside any photo or email
                        // downloads.
                        mDownloadManager.add(downloadRequest);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }
}
