/*
 * Static wrappers over the one SharedPreferences held in mPrefs, which only Builder.build sets.
 * build must run before any getter or putter, since they all read mPrefs directly. A later build
 * replaces the store for every call after it.
 */
package com.velsaro.digitallandscapecommon.toolbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's static preference store. AppBase.onCreate builds it once; every getter and setter then
 * reads and writes those shared preferences.
 */
public class Prefs {

    private static SharedPreferences mPrefs;

    public static String getString(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    public static void putString(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a getString that
        // follows already sees the new value.
        mPrefs.edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return mPrefs.getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public static class Builder {
        private Context mContext;
        /**
         * Left unset, the mode is 0, the value of Context.MODE_PRIVATE.
         */
        private int mMode;
        private String mPrefsName;
        private boolean mUseDefaultSharedPreference;

        public Builder setContext(Context context) {
            mContext = context;
            return this;
        }

        public Builder setMode(int mode) {
            mMode = mode;
            return this;
        }

        public Builder setPrefsName(String prefsName) {
            mPrefsName = prefsName;
            return this;
        }

        /**
         * true uses the context's default shared preferences, whatever name and mode were set.
         */
        public Builder setUseDefaultSharedPreference(boolean useDefaultSharedPreference) {
            mUseDefaultSharedPreference = useDefaultSharedPreference;
            return this;
        }

        /**
         * The setters return the builder for chaining. build ends the chain, returns nothing and
         * stores its result in the outer static field.
         */
        public void build() {
            mPrefs = mUseDefaultSharedPreference
                    ? PreferenceManager.getDefaultSharedPreferences(mContext)
                    : mContext.getSharedPreferences(mPrefsName, mMode);
        }
    }
}
