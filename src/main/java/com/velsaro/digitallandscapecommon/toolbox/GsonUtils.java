package com.velsaro.digitallandscapecommon.toolbox;

import com.google.gson.Gson;

/**
 * The one Gson that the app shares.
 */
public class GsonUtils {

    private static final Gson mGson = new Gson();

    public static Gson getGson() {
        return mGson;
    }
}
