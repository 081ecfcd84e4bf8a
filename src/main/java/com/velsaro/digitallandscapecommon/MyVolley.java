package com.velsaro.digitallandscapecommon;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * Holds the app's one Volley request queue, made by AppBase.onCreate.
 */
public class MyVolley {

    private static RequestQueue mRequestQueue;

    public static void init(Context context) {
        // Built as Volley.newRequestQueue builds it, without its reference to the Apache HTTP
        // client that Android no longer ships.
        mRequestQueue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")),
                new BasicNetwork(new HurlStack()));
        mRequestQueue.start();
    }

    public static RequestQueue getRequestQueue() {
        return mRequestQueue;
    }
}
