/*
 * Exercises the handlers that the page calls through the bridge, mostly with a restored login.
 * pageCalls delivers a message as the page-side script would and then idles the looper. Each test
 * then checks what reached the page, the files written, the download manager and the started
 * intents. Photos and PDFs are served from url_root. installApp registers resolvers with
 * Robolectric's package manager, so that intents resolve to an installed app.
 */
package com.ralvivia.digitallandscape;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvivia.digitallandscape.ObjectModel.DreamCanonPhoto;
import com.ralvivia.digitallandscape.activities.GalleryActivity;
import com.velsaro.digitallandscapecommon.fragments.WebviewFragment;
import com.velsaro.digitallandscapecommon.toolbox.FileUtils;
import com.velsaro.digitallandscapecommon.toolbox.GsonUtils;
import com.velsaro.digitallandscapecommon.toolbox.Prefs;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.List;

/**
 * The bridge between the page and the app, and what the page hands to the app.
 */
public class BridgeTest extends AppTest {
    /**
     * The served size of photos/car.png; a saved copy of that length counts as fully downloaded.
     */
    private static final int PHOTO_BYTES = 160;

    private String photoUrl() {
        return url(R.string.url_root) + "photos/car.png";
    }

    private void returnToTheShow() {
        saveLogin();
        launch();
    }

    /**
     * An app on the device whose activity answers that intent.
     */
    private void installApp(Intent intent, String packageName, String activityName) {
        // A package and an activity name are all the package manager needs to report the intent as
        // resolvable.
        ResolveInfo installed = new ResolveInfo();
        installed.activityInfo = new ActivityInfo();
        installed.activityInfo.packageName = packageName;
        installed.activityInfo.name = activityName;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, installed);
    }

    private Intent waitForStartedActivity() {
        // peekNextStartedActivity leaves the intent queued, so the getNextStartedActivity that
        // follows consumes that same one.
        TestDevice.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void thePageAndTheAppCallEachOthersHandlers() throws Exception {
        returnToTheShow();
        ShadowWebView webView = TestDevice.webView(shown());
        // The assertion below then finds the page script among the JavaScript evaluated after the
        // load.
        webView.performSuccessfulPageLoadClientCallbacks();
        ((WebviewFragment) shown()).loadUrl(url(R.string.url_root) + "en-us/la/landing.html");
        idle();
        assertTrue(webView.getLastEvaluatedJavascript().contains("window.WebViewJavascriptBridge={"));
        // Storage permission is denied before the page becomes ready, and the last permission
        // request then shows that the app asked for it.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pageCalls("fetchUserDetails", null);
        JSONObject answer = lastMessageToPage();
        // The answer carries the callbackId js_cb_1 set by pageCalls as its responseId;
        // responseData is the saved user as a JSON string, whose userid u-7 comes from saveLogin.
        assertEquals("js_cb_1", answer.getString("responseId"));
        assertEquals("u-7", new JSONObject(answer.getString("responseData")).getString("userid"));
        assertTrue(((WebviewFragment) shown()).isReady);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void aPhotoIsSavedInThePicturesFolderOnlyWithThePermission() throws Exception {
        returnToTheShow();
        pageCalls("photoReceived", new JSONObject().put("url", photoUrl()).put("thumbnail_image", photoUrl()));
        // The saved-photo dialog marks the end of the download.
        TestDevice.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // The photo keeps the file name from its URL, car.png, inside a Pictures folder named
        // after the app.
        File photo = new File(FileUtils.getPictureDirectory(app.getString(R.string.app_name)), "car.png");
        assertEquals(PHOTO_BYTES, photo.length());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(photo.getPath()));
        assertEquals(app.getString(R.string.image_saved_body), dialogMessage());
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pageCalls("photoReceived", new JSONObject().put("url", photoUrl()).put("thumbnail_image", photoUrl()));
        // With the permission denied, the second call shows the permission toast instead of
        // saving.
        assertEquals(app.getString(R.string.error_permission_storage), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareByEmailSendsTheDownloadedThumbnail() throws Exception {
        // A mail app must answer ACTION_SENDTO with a mailto: address for the share to start.
        installApp(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), "mail", "mail.Compose");
        returnToTheShow();
        pageCalls("shareByEmail", new JSONObject().put("object", "My car").put("body", "Seen at the show").put("thumbnail_image", photoUrl()));
        Intent email = waitForStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("My car", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Seen at the show", email.getStringExtra(Intent.EXTRA_TEXT));
        // The attachment is a file Uri whose path is the downloaded thumbnail.
        File thumbnail = new File(((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(PHOTO_BYTES, thumbnail.length());
        // The user leaves the screen before the thumbnail has arrived.
        thumbnail.delete();
        pageCalls("shareByEmail", new JSONObject().put("object", "My car").put("body", "Seen at the show").put("thumbnail_image", photoUrl()));
        // The activity is destroyed while the second thumbnail download is still running.
        controller.pause().stop().destroy();
        TestDevice.waitFor(() -> thumbnail.length() == PHOTO_BYTES);
        // After the file arrives, another 300 ms of wall-clock time passes before the check that
        // no email intent was started for the destroyed activity.
        long delivered = System.currentTimeMillis() + 300;
        TestDevice.waitFor(() -> System.currentTimeMillis() > delivered);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareOnFacebookNeedsTheFacebookApp() throws Exception {
        returnToTheShow();
        pageCalls("shareToFacebook", new JSONObject().put("title", "My car").put("thumbnail_image", photoUrl()));
        // No Facebook app is installed in this test, so the only result is the toast.
        assertEquals(app.getString(R.string.facebook_application_required), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPdfIsSavedInDownloadsAndOpenedUnlessItsNameLeavesThatFolder() throws Exception {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        // checkActivities makes startActivity throw for an intent that no installed app answers,
        // which covers the case with no viewer.
        shadowOf(app).checkActivities(true);
        returnToTheShow();
        String pdfUrl = url(R.string.url_root) + "brochure.pdf";
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        DownloadManager downloadManager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // With no PDF viewer on the device, the PDF is still saved and registered.
        pageCalls("pdfReceived", new JSONObject().put("url", pdfUrl).put("filename", "brochure.pdf"));
        // The download manager records the completed PDF even though no viewer can open it.
        TestDevice.waitFor(() -> shadowOf(downloadManager).getCompletedDownloadsCount() == 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
        installApp(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(downloads, "brochure.pdf")), "application/pdf"),
                "viewer", "viewer.Pdf");
        // ../brochure.pdf would reach the parent of Downloads. The checks below expect no file
        // there, no viewer for this call, and only two completed downloads after three calls.
        pageCalls("pdfReceived", new JSONObject().put("url", pdfUrl).put("filename", "../brochure.pdf"));
        pageCalls("pdfReceived", new JSONObject().put("url", pdfUrl).put("filename", "brochure.pdf"));
        Intent viewer = waitForStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.fromFile(new File(downloads, "brochure.pdf")), viewer.getData());
        assertEquals("application/pdf", viewer.getType());
        // 587 bytes is the brochure's served size.
        assertEquals(587, new File(downloads, "brochure.pdf").length());
        assertEquals(2, shadowOf(downloadManager).getCompletedDownloadsCount());
        assertFalse(new File(downloads.getParentFile(), "brochure.pdf").exists());
        // Exactly one viewer intent was started, for the third call.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void galleryPhotosAreAppendedInPrefsAndTheGalleryOpens() throws Exception {
        returnToTheShow();
        pageCalls("dreamCanonPhotoReceived", new JSONObject().put("url", photoUrl()).put("thumbnail_image", photoUrl()).put("description", "Red car"));
        pageCalls("dreamCanonPhotoReceived", new JSONObject().put("url", photoUrl()).put("thumbnail_image", photoUrl()).put("description", "Blue car"));
        // The gallery is a JSON array in prefs under DreamCanonGallery, and each received photo is
        // appended, so Red car stays first.
        List<DreamCanonPhoto> gallery = GsonUtils.getGson().fromJson(Prefs.getString("DreamCanonGallery", null), DreamCanonPhoto.getCollectionType());
        assertEquals("Red car", gallery.get(0).description);
        assertEquals("Blue car", gallery.get(1).description);
        // Each received photo opens GalleryActivity, so two intents are queued before showGallery
        // opens a third.
        assertEquals(GalleryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(GalleryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        pageCalls("showGallery", null);
        assertEquals(GalleryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void galleryShowsAPagePerPhotoOrTheNoPhotoMessage() throws Exception {
        GalleryActivity empty = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        // With no saved gallery, the no-photo message is visible.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.gallery_no_photo).getVisibility());
        empty.findViewById(R.id.gallery_close_corner).performClick();
        assertTrue(empty.isFinishing());

        Prefs.putString("DreamCanonGallery", "[{\"url\":\"" + photoUrl() + "\",\"description\":\"Red car\"},{\"url\":\"" + photoUrl() + "\",\"description\":\"Blue car\"}]");
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        idle();
        assertEquals(View.GONE, gallery.findViewById(R.id.gallery_no_photo).getVisibility());
        // The two saved photos give two pager pages, and the first page shows Red car.
        assertEquals(2, ((ViewPager) gallery.findViewById(R.id.gallery_pager)).getAdapter().getCount());
        assertEquals("Red car", ((TextView) gallery.findViewById(R.id.gallery_page_description)).getText().toString());
        ImageView image = gallery.findViewById(R.id.gallery_page_image);
        // The image loads in the background and appears as a RoundedBitmapDrawable once it
        // arrives.
        TestDevice.waitFor(() -> image.getDrawable() instanceof RoundedBitmapDrawable);
        // The close button on a page finishes the gallery, as the corner close does when the
        // gallery is empty.
        gallery.findViewById(R.id.gallery_page_close).performClick();
        assertTrue(gallery.isFinishing());
    }
}
