/*
 * Shows the stored photo gallery as swipeable pages. onCreate reads the gallery JSON saved in
 * Prefs under DreamCanonPhoto.DREAM_CANON_GALLERY and parses it with Gson into a list. If a list
 * results, a ViewPager gets one GalleryPageFragment per photo. Otherwise a no-photo view appears
 * with a close button that finishes the activity.
 */
package com.ralvivia.digitallandscape.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.velsaro.digitallandscapecommon.toolbox.GsonUtils;
import com.velsaro.digitallandscapecommon.toolbox.Prefs;
import com.ralvivia.digitallandscape.ObjectModel.DreamCanonPhoto;
import com.ralvivia.digitallandscape.R;
import com.ralvivia.digitallandscape.fragments.GalleryPageFragment;

import java.util.ArrayList;

public class GalleryActivity extends AppCompatActivity {

    public static final String TAG = "GalleryActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        ArrayList<DreamCanonPhoto> dreamCanonGallery = null;
        // When the pref is absent the list stays null, and that null decides every visibility
        // choice below.
        String dreamCanonGalleryJson = Prefs.getString(DreamCanonPhoto.DREAM_CANON_GALLERY, null);

        if (dreamCanonGalleryJson != null) {
            Log.d(TAG, "dreamCanonGalleryJson: " + dreamCanonGalleryJson);
            // For a Collection type Gson builds an ArrayList by default, which is what lets the
            // result go into an ArrayList variable.
            dreamCanonGallery = GsonUtils.getGson().fromJson(dreamCanonGalleryJson, DreamCanonPhoto.getCollectionType());
        }
        // The no-photo message and close button appear only when nothing was parsed; an empty but
        // present list still gets the pager, with zero pages.
        findViewById(R.id.gallery_no_photo).setVisibility(dreamCanonGallery == null ? View.VISIBLE : View.GONE);
        View closeButton = findViewById(R.id.gallery_close_corner);

        closeButton.setVisibility(dreamCanonGallery != null ? View.GONE : View.VISIBLE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (dreamCanonGallery != null) {
            ViewPager viewPager = findViewById(R.id.gallery_pager);
            viewPager.setAdapter(new GalleryFragmentAdapter(getSupportFragmentManager(), dreamCanonGallery));
        }
    }


    /**
     * Creates every page fragment up front, in list order, so getItem just indexes the stored list
     * and getCount equals the photo count.
     */
    class GalleryFragmentAdapter extends FragmentPagerAdapter {
        final ArrayList<GalleryPageFragment> mFragments;

        public GalleryFragmentAdapter(FragmentManager fm, ArrayList<DreamCanonPhoto> dreamCanonPhotos) {
            super(fm);
            mFragments = new ArrayList<>(dreamCanonPhotos.size());
            for (DreamCanonPhoto dreamCanonPhoto : dreamCanonPhotos) {
                mFragments.add(GalleryPageFragment.newInstance(dreamCanonPhoto));
            }
        }


        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }
    }
}
