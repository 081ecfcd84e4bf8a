/*
 * Holds one gallery photo (URL, thumbnail, description). Gson builds it from JSON, and as a
 * Parcelable it can travel between Android components; getCollectionType gives Gson the type for a
 * whole list of them.
 */
package com.ralvivia.digitallandscape.ObjectModel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collection;

public class DreamCanonPhoto implements Parcelable {
    public static final Creator<DreamCanonPhoto> CREATOR = new Creator<DreamCanonPhoto>() {
        @Override
        public DreamCanonPhoto createFromParcel(Parcel in) {
            return new DreamCanonPhoto(in);
        }

        @Override
        public DreamCanonPhoto[] newArray(int size) {
            return new DreamCanonPhoto[size];
        }
    };

    /**
     * Prefs key under which GalleryActivity looks for the gallery JSON.
     */
    public static final String DREAM_CANON_GALLERY = "DreamCanonGallery";

    public String url;
    public String thumbnail_image;
    public String description;

    public static Type getCollectionType() {
        return new TypeToken<Collection<DreamCanonPhoto>>() {
        }.getType();
    }

    /**
     * Reads the fields in the same order writeToParcel writes them; changing one order without the
     * other would swap the strings.
     */
    protected DreamCanonPhoto(Parcel in) {
        url = in.readString();
        thumbnail_image = in.readString();
        description = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(thumbnail_image);
        dest.writeString(description);
    }
}
