package com.ralvivia.digitallandscape.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.velsaro.digitallandscapecommon.ObjectModel.UserDetails;
import com.velsaro.digitallandscapecommon.fragments.WebviewFragment;
import com.velsaro.digitallandscapecommon.toolbox.GsonUtils;
import com.velsaro.digitallandscapecommon.toolbox.Prefs;
import com.velsaro.digitallandscapecommon.toolbox.WebViewJavascriptBridge;
import com.ralvivia.digitallandscape.ObjectModel.DreamCanonPhoto;
import com.ralvivia.digitallandscape.R;
import com.ralvivia.digitallandscape.activities.GalleryActivity;

import java.util.ArrayList;

/**
 * Web view screen that adds gallery handlers to the JS bridge of the base fragment.
 */
public class HondaWebViewFragment extends WebviewFragment {

    /**
     * The argument keys are the ones that WebviewFragment.onCreate reads.
     */
    public static HondaWebViewFragment newInstance(UserDetails userDetails, String url) {
        HondaWebViewFragment fragment = new HondaWebViewFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_USER_DETAILS, userDetails);
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Each application can use a special directory on the external storage to store their user photos
     *
     * @return the directory name to store user taken photo to
     */
    @Override
    protected String getPictureDirectoryName() {
        // Photos go to a folder named after the app_name resource, so renaming the app changes the
        // folder.
        return getString(R.string.app_name);
    }

    /**
     * Add honda specific JS handlers
     */
    @Override
    protected void registerHandlers() {
        // Base handlers are registered first; the handlers below are added on top of them.
        super.registerHandlers();

        // Ignores the payload and never answers through jsCallback.
        mJsBridge.registerHandler("showGallery", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                Log.d(TAG, "showGallery");
                startActivity(new Intent(getContext(), GalleryActivity.class));
            }
        });

        // Appends the received photo to the gallery JSON kept in Prefs under "DreamCanonGallery",
        // then opens the gallery. The same photo sent twice is stored twice.
        mJsBridge.registerHandler("dreamCanonPhotoReceived", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                Log.d(TAG, "dreamCanonPhotoReceived " + data);
                DreamCanonPhoto dreamCanonPhoto = GsonUtils.getGson().fromJson(data, DreamCanonPhoto.class);
                // Add it to the preferences
                String dreamCanonGalleryJson = Prefs.getString(DreamCanonPhoto.DREAM_CANON_GALLERY, null);
                ArrayList<DreamCanonPhoto> dreamCanonGallery;
                // Read current gallery
                if (dreamCanonGalleryJson != null) {
                    // Convert to collection
                    dreamCanonGallery = GsonUtils.getGson().fromJson(dreamCanonGalleryJson, DreamCanonPhoto.getCollectionType());
                }
                // No gallery found in preferences, creation
                else {
                    // Sized for the single photo added next.
                    dreamCanonGallery = new ArrayList<>(1);
                }
                // Add the new photo
                dreamCanonGallery.add(dreamCanonPhoto);
                // Persist it
                Prefs.putString(DreamCanonPhoto.DREAM_CANON_GALLERY, GsonUtils.getGson().toJson(dreamCanonGallery, DreamCanonPhoto.getCollectionType()));
                // Start gallery activity
                startActivity(new Intent(getContext(), GalleryActivity.class));
            }
        });
    }

}
