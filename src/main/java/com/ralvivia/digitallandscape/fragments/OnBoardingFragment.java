/*
 * Runs a two-page onboarding pager and routes events from its pages. The adapter builds each page
 * from PAGE_LAYOUTS, and onAttachFragment makes this fragment the listener of every
 * OnBoardingPageFragment child. A page then calls onButtonNext, onSignWithFB or onSignUp. Next
 * moves the pager on. Facebook sign-in registers a login callback, then starts the login and
 * passes a success back to the page that asked. A finished sign-up goes to the host activity,
 * which onAttach requires to implement OnFragmentInteractionListener.
 */
package com.ralvivia.digitallandscape.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.velsaro.digitallandscapecommon.AppBase;
import com.velsaro.digitallandscapecommon.ObjectModel.UserDetails;
import com.ralvivia.digitallandscape.R;

import java.util.Arrays;

/**
 * The onboarding pages in a pager: an intro page, then the sign-up page. Each page reports to this
 * fragment, which hands a sign-up on to the activity.
 */
public class OnBoardingFragment extends Fragment implements OnBoardingPageFragment.OnBoardingPageFragmentListener {
    public static final String TAG = "OnBoardingFragment";

    /**
     * The array order is the page order, index 0 the intro and index 1 the sign-up page; getCount
     * reads its length, so adding a layout adds a page.
     */
    private static final int[] PAGE_LAYOUTS = {R.layout.fragment_onboarding_intro, R.layout.fragment_onboarding_signup};

    private OnFragmentInteractionListener mListener;
    private ViewPager mViewPager;

    public OnBoardingFragment() {
        // Required empty public constructor
    }

    public static OnBoardingFragment newInstance() {
        return new OnBoardingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_onboarding, container, false);
        mViewPager = fragmentView.findViewById(R.id.onboarding_pager);
        // Using the child fragment manager keeps the pages as children of this fragment, which is
        // what lets onAttachFragment below see them.
        mViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // FragmentPagerAdapter calls getItem only when its manager holds no page for that
                // position yet.
                return OnBoardingPageFragment.newInstance(PAGE_LAYOUTS[position], null);
            }

            @Override
            public int getCount() {
                return PAGE_LAYOUTS.length;
            }
        });
        return fragmentView;
    }

    /**
     * Runs for new pages and for pages that the pager recreates, before they make their views.
     */
    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        if (childFragment instanceof OnBoardingPageFragment) {
            ((OnBoardingPageFragment) childFragment).setListener(this);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException at attach time if the activity does not implement
        // OnFragmentInteractionListener.
        mListener = (OnFragmentInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onButtonNext() {
        // On the sign-up page, asking for index 2 leaves the pager on index 1, because ViewPager
        // clamps the item to its count.
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
    }

    @Override
    public void onSignWithFB(final OnBoardingPageFragment fragment) {
        // The activity hands its result to the app's CallbackManager, which answers here.
        LoginManager.getInstance().registerCallback(((AppBase) getActivity().getApplication()).getCallbackManager(),
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // The result goes to the page captured as fragment, the one that asked,
                        // not to whatever page is showing now.
                        fragment.onFBSuccess(loginResult);
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException error) {
                        error.printStackTrace();
                    }
                });
        // Asks for the public profile and email; the callback must already be registered above for
        // the result to reach it.
        LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList("public_profile", "email"));
    }

    @Override
    public void onSignUp(UserDetails userDetails) {
        mListener.onUserLogin(userDetails);
    }

    public interface OnFragmentInteractionListener {
        void onUserLogin(UserDetails userDetails);
    }
}
