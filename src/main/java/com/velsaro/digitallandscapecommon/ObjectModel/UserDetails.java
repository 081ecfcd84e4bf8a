/*
 * Holds nine string fields of one user. writeToParcel writes them in a fixed order, and CREATOR
 * rebuilds the object through the Parcel constructor, which reads them back in that same order.
 * The no-argument constructor leaves every field null.
 */
package com.velsaro.digitallandscapecommon.ObjectModel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The signed-up user. Gson writes and reads it under the same field names (Prefs and the page's
 * fetchUserDetails), and it travels in fragment arguments as a Parcelable.
 */
public class UserDetails implements Parcelable {
    /**
     * Android looks up this static field named CREATOR to rebuild the object from a Parcel, so it
     * must keep that name and stay public.
     */
    public static final Creator<UserDetails> CREATOR = new Creator<UserDetails>() {
        @Override
        public UserDetails createFromParcel(Parcel in) {
            return new UserDetails(in);
        }

        @Override
        public UserDetails[] newArray(int size) {
            // Returns an array of that size holding only nulls, for the caller to fill.
            return new UserDetails[size];
        }
    };

    public String firstname;
    public String lastname;
    public String email;
    public String zipCode;
    public String sweepstakes;
    public String userid;
    public String facebookId;
    public String facebookProfilePhotoUrl;
    public String show;

    public UserDetails() {
    }

    protected UserDetails(Parcel in) {
        // Read order must match writeToParcel.
        firstname = in.readString();
        lastname = in.readString();
        email = in.readString();
        zipCode = in.readString();
        sweepstakes = in.readString();
        userid = in.readString();
        facebookId = in.readString();
        facebookProfilePhotoUrl = in.readString();
        show = in.readString();
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, so unset fields come back as null after the round trip rather
        // than as empty text.
        dest.writeString(firstname);
        dest.writeString(lastname);
        dest.writeString(email);
        dest.writeString(zipCode);
        dest.writeString(sweepstakes);
        dest.writeString(userid);
        dest.writeString(facebookId);
        dest.writeString(facebookProfilePhotoUrl);
        dest.writeString(show);
    }

    //region Overrides

    @Override
    public String toString() {
        // Null fields print as the text null inside the quotes: a user with only firstname Grace
        // gives firstname='Grace', lastname='null' and so on.
        return "UserDetails{" +
                "firstname='" + firstname + '\'' +
                ", lastname='" + lastname + '\'' +
                ", email='" + email + '\'' +
                ", zipCode='" + zipCode + '\'' +
                ", sweepstakes='" + sweepstakes + '\'' +
                ", userid='" + userid + '\'' +
                ", facebookId='" + facebookId + '\'' +
                ", facebookProfilePhotoUrl='" + facebookProfilePhotoUrl + '\'' +
                ", show='" + show + '\'' +
                '}';
    }

    //endregion
}
