// Stand-in for the Facebook SDK's Profile: the signed-in user's public profile.
package com.facebook;

import android.net.Uri;

public class Profile {
    private static Profile sCurrentProfile;
    private final String mId;
    private final String mFirstName;
    private final String mLastName;

    public Profile(String id, String firstName, String lastName) {
        mId = id;
        mFirstName = firstName;
        mLastName = lastName;
    }

    public static Profile getCurrentProfile() {
        return sCurrentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        sCurrentProfile = profile;
    }

    public String getId() {
        return mId;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    /**
     * Joins the first and last name with a space, so a null last name gives text such as "Ann
     * null"; the SDK's Profile instead returns the full name it was given.
     */
    public String getName() {
        return mFirstName + " " + mLastName;
    }

    public Uri getProfilePictureUri(int width, int height) {
        return Uri.parse("profile://" + mId + "/picture?width=" + width + "&height=" + height);
    }
}
