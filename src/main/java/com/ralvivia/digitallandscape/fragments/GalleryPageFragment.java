package com.ralvivia.digitallandscape.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.ralvivia.digitallandscape.ObjectModel.DreamCanonPhoto;
import com.ralvivia.digitallandscape.R;

/**
 * A simple {@link Fragment} subclass showing a single gallery photo
 * with its description.
 */
public class GalleryPageFragment extends Fragment {
    /**
     * Argument key for the photo; newInstance writes it and onCreate reads it, so both must use
     * this constant.
     */
    private static final String ARG_DREAM_CANON_PHOTO = "mDreamCanonPhoto";
    private DreamCanonPhoto mDreamCanonPhoto;
    private OnFragmentInteractionListener mListener;

    public GalleryPageFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param dreamCanonPhoto A {@link DreamCanonPhoto} photo.
     * @return A new instance of fragment GalleryPageFragment.
     */
    public static GalleryPageFragment newInstance(DreamCanonPhoto dreamCanonPhoto) {
        // The photo travels in the arguments bundle rather than a field, so it is restored when
        // the framework recreates the fragment with the empty constructor.
        GalleryPageFragment fragment = new GalleryPageFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_DREAM_CANON_PHOTO, dreamCanonPhoto);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The photo is set only from the arguments; onCreateView reads its url and description, so
        // instances are meant to come from newInstance.
        if (getArguments() != null) {
            mDreamCanonPhoto = getArguments().getParcelable(ARG_DREAM_CANON_PHOTO);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.fragment_gallery_page, container, false);
        final ImageView imageView = fragmentView.findViewById(R.id.gallery_page_image);
        // Loaded as a Bitmap so the custom target can wrap it; centerCrop fills the view before
        // the circle is applied. Tied to this fragment, the load is cleared when it is destroyed.
        Glide.with(this)
                .load(mDreamCanonPhoto.url)
                .asBitmap()
                .centerCrop()
                .into(new BitmapImageViewTarget(imageView) {
                    // Replaces the default bitmap display with a circular drawable built from the
                    // loaded bitmap.
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(getActivity().getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        imageView.setImageDrawable(circularBitmapDrawable);
                    }
                });
        TextView description = fragmentView.findViewById(R.id.gallery_page_description);
        description.setText(mDreamCanonPhoto.description);

        fragmentView.findViewById(R.id.gallery_page_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing finishes the host activity as a whole.
                getActivity().finish();
            }
        });

        return fragmentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
