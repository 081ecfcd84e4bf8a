/*
 * Drives one onboarding page whose layout id comes from the arguments. Pages with a next button
 * forward taps to the listener, and pages that also hold sign-up buttons get a sign-up panel that
 * a Rebound spring scales and fades. Touching the email button opens the panel with name, email
 * and zip fields. The Facebook button hands this fragment to the listener, and a login result
 * comes back through onFBSuccess, where a Graph request fills the user details and opens the panel
 * with only a zip field. The sign-up and skip buttons end in onSignUp, and mUserDetails and
 * mSignWithFacebook carry state between these handlers.
 */
package com.ralvivia.digitallandscape.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginResult;
import com.facebook.rebound.BaseSpringSystem;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringUtil;
import com.velsaro.digitallandscapecommon.PrefsConstants;
import com.velsaro.digitallandscapecommon.ObjectModel.UserDetails;
import com.velsaro.digitallandscapecommon.toolbox.Prefs;
import com.ralvivia.digitallandscape.R;
import com.ralvivia.digitallandscape.activities.WebViewActivity;

import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class OnBoardingPageFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_LAYOUT = "mLayoutId";
    private static final String ARG_PARAM2 = "param2";

    public static final String TAG = "OnBoardingPageFragment";

    private int mLayoutId;
    private String mParam2;

    /**
     * Set through setListener rather than onAttach, and it must be set before onCreateView runs,
     * because the next and sign-up handlers are only wired when it is non-null; onDetach clears
     * it.
     */
    private OnBoardingPageFragmentListener mListener;

    /**
     * Spring value 1.0 means the sign-up container is closed and 0.0 means open;
     * SignupContainerSpringListener maps it to scale and alpha.
     */
    private final BaseSpringSystem mSpringSystem = SpringSystem.create();
    /**
     * Attached to mScaleSpring only between onResume and onPause, so the panel is not driven while
     * the fragment is paused.
     */
    private final SignupContainerSpringListener mSpringListener = new SignupContainerSpringListener();
    private Spring mScaleSpring;

    private View mSignupBtnEmail;
    private View mSignupBtnFacebook;
    private View mSignupButton;
    private View mSignupSkip;

    private View mSignupContainer;
    private View mSignupClose;
    private View mEmailFieldsContainer;
    private EditText mFirstname;
    private EditText mLastname;
    private EditText mEmail;
    private EditText mZipCode;
    private CheckBox mSweepstakes;
    private View mReadRules;

    private View mFacebookFieldsContainer;
    private EditText mZipCodeFacebook;
    private CheckBox mSweepstakesFacebook;
    private View mReadRulesFacebook;

    public static final int FACEBOOK_PICTURE_SIZE = 512;

    private UserDetails mUserDetails;

    /**
     * Set to true after the Facebook button is tapped and to false after an email-button touch
     * ends; it chooses which form the sign-up button validates and reads.
     */
    private boolean mSignWithFacebook;


    /**
     * Shared by both rules links; each tap opens WebViewActivity with no extras.
     */
    View.OnClickListener mReadRulesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(getContext(), WebViewActivity.class));
        }
    };

    private Pattern pattern;
    private static final String EMAIL_PATTERN = "^[a-zA-Z0-9#_~!$&'()*+,;=:.\"(),:;<>@\\[\\]\\\\]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*$";

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param layoutId Layout resource id of the page.
     * @param param2 Parameter 2.
     * @return A new instance of fragment OnBoardingPageFragment.
     */
    public static OnBoardingPageFragment newInstance(int layoutId, String param2) {
        OnBoardingPageFragment fragment = new OnBoardingPageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT, layoutId);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public OnBoardingPageFragment() {
        // Compiled once per instance so that validateEmail can reuse it for every check.
        pattern = Pattern.compile(EMAIL_PATTERN);
    }

    public void setListener(OnBoardingPageFragmentListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mLayoutId = getArguments().getInt(ARG_LAYOUT);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(mLayoutId, container, false);

        View buttonNext = fragmentView.findViewById(R.id.onboarding_next);

        // A page without a next button, or a fragment created without a listener, leaves the
        // button without a handler.
        if (buttonNext != null && mListener != null) {
            buttonNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onButtonNext();
                }
            });
        }

        mSignupBtnEmail = fragmentView.findViewById(R.id.onboarding_sign_with_mail);
        // Created for every page, even one without sign-up views, because onResume and onPause use
        // it unconditionally.
        mScaleSpring = mSpringSystem.createSpring();

        // The email button marks a sign-up page; the other sign-up views are looked up only then
        // and are used later without null checks, except the two rules links.
        if (mSignupBtnEmail != null && mListener != null) {
            mSignupBtnFacebook = fragmentView.findViewById(R.id.onboarding_sign_with_fb);
            mSignupContainer = fragmentView.findViewById(R.id.onboarding_signup_container);
            mSignupClose = fragmentView.findViewById(R.id.onboarding_signup_close);
            mSignupButton = fragmentView.findViewById(R.id.onboarding_signup_button);
            mSignupSkip = fragmentView.findViewById(R.id.onboarding_sign_skip);
            mEmailFieldsContainer = fragmentView.findViewById(R.id.onboarding_sign_mail_fields);
            mFirstname = fragmentView.findViewById(R.id.onboarding_signup_firstname);
            mLastname = fragmentView.findViewById(R.id.onboarding_signup_lastname);
            mEmail = fragmentView.findViewById(R.id.onboarding_signup_email);
            mZipCode = fragmentView.findViewById(R.id.onboarding_signup_zipcode);
            mSweepstakes = fragmentView.findViewById(R.id.onboarding_signup_sweepstakes);
            mReadRules = fragmentView.findViewById(R.id.onboarding_signup_rules);
            mFacebookFieldsContainer = fragmentView.findViewById(R.id.onboarding_sign_facebook_fields);
            mZipCodeFacebook = fragmentView.findViewById(R.id.onboarding_signup_fb_zipcode);
            mSweepstakesFacebook = fragmentView.findViewById(R.id.onboarding_signup_fb_sweepstakes);
            mReadRulesFacebook = fragmentView.findViewById(R.id.onboarding_signup_fb_rules);

            setSignUpViews();
        }

        return fragmentView;
    }

    private void setSignUpViews() {
        Log.d("SignUp", "Loading up spring!");
        // Aims the spring at the closed value 1.0, so the panel ends up shrunk and hidden before
        // any interaction.
        mScaleSpring.setEndValue(1.0);

        mSignupBtnEmail.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true for every action consumes the gesture, which is what lets this
                // listener receive the later ACTION_UP or ACTION_CANCEL.
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN: {
                        Log.d("SignUp", "Spring get down !");
                        // The panel is made visible on press, before the spring opens it, because
                        // the spring listener hides it whenever the value reaches 1.0.
                        mSignupContainer.setVisibility(View.VISIBLE);
                        mEmailFieldsContainer.setVisibility(View.VISIBLE);
                        mFacebookFieldsContainer.setVisibility(View.INVISIBLE);
                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        Log.d("SignUp", "Spring get up !");
                        // An end value of 0.0 opens the panel; as the value falls from 1.0, the
                        // listener grows it from 0.5 toward 1.2.
                        mScaleSpring.setEndValue(0.0);
                        mSignWithFacebook = false;
                        break;
                    }

                    case MotionEvent.ACTION_CANCEL: {
                        Log.d("SignUp", "Spring get up !");
                        mScaleSpring.setEndValue(0.0);
                        mSignWithFacebook = false;
                        break;
                    }
                }
                return true;
            }
        });

        mSignupBtnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSignWithFacebook = true;
                // Only flags the Facebook form here; the panel opens later, when onFBSuccess
                // receives the login result.
                mListener.onSignWithFB(OnBoardingPageFragment.this);
            }
        });

        mSignupClose.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN: {
                        Log.d("SignUp", "Spring get down !");
                        mSignupContainer.setVisibility(View.VISIBLE);
                        break;
                    }

                    // A release and a cancelled gesture both close the panel by returning the
                    // spring to 1.0, and they dismiss any soft keyboard left open by the form
                    // fields.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        mScaleSpring.setEndValue(1.0);
                        // Hide soft keyboard
                        View view = getActivity().getCurrentFocus();
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager)
                                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        break;
                    }
                }
                return true;
            }
        });

        mSignupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If in the facebook form, check user filled the facebook zip code
                if (mSignWithFacebook) {
                    // Only the length is checked: "12345" passes, while an empty field or "1234"
                    // shows the invalid zip alert and returns before anything reaches the
                    // listener.
                    if (TextUtils.isEmpty(mZipCodeFacebook.getText()) || mZipCodeFacebook.getText().length() != 5) {
                        // Show alert
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }

                        });
                        builder.setMessage(getString(R.string.invalid_zipcode));
                        builder.create().show();
                        // Abort
                        return;
                    } else {
                        // The Facebook User details are already here, just add Zip Code
                        mUserDetails.zipCode = mZipCodeFacebook.getText().toString();
                        // The checkbox becomes the string "y" or "n"; this branch does not create
                        // mUserDetails, so it depends on onFBSuccess having filled it.
                        mUserDetails.sweepstakes = (mSweepstakesFacebook.isChecked()) ? "y" : "n";
                        // Generate a unique ID
                        mUserDetails.userid = UUID.randomUUID().toString();
                    }
                } else {
                    if (!checkEmailForm()) {
                        return;
                    }
                    // A fresh object replaces any earlier details, so fields from a previous
                    // Facebook attempt are not carried into an email sign-up.
                    mUserDetails = new UserDetails();
                    mUserDetails.firstname = mFirstname.getText().toString();
                    mUserDetails.lastname = mLastname.getText().toString();
                    mUserDetails.email = mEmail.getText().toString();
                    mUserDetails.zipCode = mZipCode.getText().toString();
                    mUserDetails.sweepstakes = (mSweepstakes.isChecked()) ? "y" : "n";
                    // Generate a unique ID
                    mUserDetails.userid = UUID.randomUUID().toString();
                }
                // Send the user details to the caller
                mListener.onSignUp(mUserDetails);
            }
        });

        mSignupSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set prefs
                Prefs.putBoolean(PrefsConstants.IS_LOGGED_IN, true);
                // Details already held, such as those from onFBSuccess or an earlier sign-up, are
                // passed on unchanged; otherwise a blank user with empty names and a random id is
                // sent.
                if (mUserDetails == null) {
                    mUserDetails = new UserDetails();
                    mUserDetails.firstname = "";
                    mUserDetails.lastname = "";
                    // Generate a unique ID
                    mUserDetails.userid = UUID.randomUUID().toString();
                }
                // Send the user details to the caller
                mListener.onSignUp(mUserDetails);
            }
        });

        // The rules links are optional in the layouts, so only the ones that exist get the
        // handler.
        if (mReadRules != null) {
            mReadRules.setOnClickListener(mReadRulesClickListener);
        }

        if (mReadRulesFacebook != null) {
            mReadRulesFacebook.setOnClickListener(mReadRulesClickListener);
        }
    }

    /**
     * Validate given email with regular expression.
     *
     * @param email email for validation
     * @return true valid email, otherwise false
     */
    public boolean validateEmail(final String email) {
        // matches() requires the whole string to fit the pattern, not just a part of it.
        return pattern.matcher(email).matches();
    }

    private boolean checkEmailForm() {
        // The checks run in order and only the first failure sets the message, so one alert names
        // one problem: missing names, then a bad email, then a zip whose length is not exactly 5.
        boolean result = true;
        // Show alert
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });

        if (TextUtils.isEmpty(mFirstname.getText()) || TextUtils.isEmpty(mLastname.getText())) {
            result = false;
            builder.setMessage("Firstname and lastname are required");
        } else if (TextUtils.isEmpty(mEmail.getText()) || !validateEmail(mEmail.getText().toString())) {
            result = false;
            builder.setMessage(getString(R.string.invalid_email));

        } else if (TextUtils.isEmpty(mZipCode.getText()) || mZipCode.getText().length() != 5) {
            result = false;
            builder.setMessage(getString(R.string.invalid_zipcode));
        }

        if (!result) {
            builder.create().show();
        }
        return result;
    }

    /**
     * Starts an asynchronous Graph "me" request and returns at once; the details and the panel
     * change are set in the callback.
     */
    public void onFBSuccess(LoginResult loginResult) {
        Log.d(TAG, "Login Facebook successful");
        GraphRequest request = GraphRequest.newMeRequest(
                loginResult.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // When no current Profile is available, names and id come from the Graph
                        // JSON, where optString yields an empty string for a missing field, and no
                        // profile photo URL is set.
                        Profile profile = Profile.getCurrentProfile();
                        mUserDetails = new UserDetails();
                        if (profile == null) {
                            // Fallback
                            mUserDetails.firstname = object.optString("first_name");
                            mUserDetails.lastname = object.optString("last_name");
                            mUserDetails.facebookId = object.optString("id");
                        } else {
                            mUserDetails.firstname = profile.getFirstName();
                            mUserDetails.lastname = profile.getLastName();
                            mUserDetails.facebookId = profile.getId();
                            mUserDetails.facebookProfilePhotoUrl = profile.getProfilePictureUri(FACEBOOK_PICTURE_SIZE, FACEBOOK_PICTURE_SIZE).toString();
                        }
                        // Read from the Graph JSON in both branches, because it is one of the
                        // fields requested below.
                        mUserDetails.email = object.optString("email");

                        // Update UI
                        mSignupContainer.setVisibility(View.VISIBLE);
                        mEmailFieldsContainer.setVisibility(View.INVISIBLE);
                        // The close control is hidden in Facebook mode, so this panel offers no
                        // close button.
                        mSignupClose.setVisibility(View.INVISIBLE);
                        mFacebookFieldsContainer.setVisibility(View.VISIBLE);
                        // Opens the panel the same way an email-button release does.
                        mScaleSpring.setEndValue(0.0);

                        Log.d(TAG, "Facebook user details: " + mUserDetails.firstname + " email: " + mUserDetails.email);
                    }
                });
        Bundle parameters = new Bundle();
        // The fields parameter decides which keys the response carries, so the callback's
        // optString lookups depend on this list.
        parameters.putString("fields", "id,name,first_name,last_name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requires mScaleSpring from onCreateView; because onPause removes all listeners, resuming
        // again never registers the listener twice.
        mScaleSpring.addListener(mSpringListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        mScaleSpring.removeAllListeners();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // setListener is the only setter, so a fragment that is attached again needs it called
        // again.
        mListener = null;
    }

    /**
     * Callbacks to the host: the next button, the Facebook button with this fragment, and the
     * final UserDetails from sign up or skip.
     */
    public interface OnBoardingPageFragmentListener {
        void onButtonNext();

        void onSignWithFB(OnBoardingPageFragment fragment);

        void onSignUp(UserDetails userDetails);
    }

    private class SignupContainerSpringListener extends SimpleSpringListener {

        @Override
        public void onSpringUpdate(Spring spring) {
            // Maps the spring value from 0..1 onto 1.2..0.5: open (0.0) gives 1.2, closed (1.0)
            // gives 0.5, and 0.5 gives 1.2 + 0.5 × (0.5 − 1.2) = 0.85; the same number sets both
            // scales and the alpha.
            float mappedValue = (float) SpringUtil.mapValueFromRangeToRange(spring.getCurrentValue(), 0.0, 1.0, 1.2, .5);
            mSignupContainer.setScaleX(mappedValue);
            mSignupContainer.setScaleY(mappedValue);
            mSignupContainer.setAlpha(mappedValue);
            // The panel is hidden only when the value is exactly 1.0, that is, once the spring
            // reaches its closed end.
            if (spring.getCurrentValue() == 1.0) {
                mSignupContainer.setVisibility(View.INVISIBLE);
            }
        }
    }
}
