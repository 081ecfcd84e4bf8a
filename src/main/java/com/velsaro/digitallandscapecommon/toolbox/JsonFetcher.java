/*
 * Downloads JSON from a URL and parses it with Gson on whichever thread calls run, handing the
 * result to callbacks that subclasses override. The constructor picks the mode: a Class gives one
 * object to onResponseReady(T), a collection Type gives a list to onResponseReady(ArrayList<T>).
 * IO failures go to onError, and the reader is closed once opened.
 */
package com.velsaro.digitallandscapecommon.toolbox;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;

public class JsonFetcher<T> implements Runnable {

    private final String mJsonUrl;
    private final Class<T> mClass;
    private final Type mCollectionType;

    public JsonFetcher(String jsonUrl, Class<T> tClass) {
        mJsonUrl = jsonUrl;
        mClass = tClass;
        mCollectionType = null;
    }

    public JsonFetcher(String jsonUrl, Type collectionType) {
        mJsonUrl = jsonUrl;
        mClass = null;
        mCollectionType = collectionType;
    }

    @Override
    public void run() {
        BufferedReader reader = null;
        try {
            URL url = new URL(mJsonUrl);
            InputStream is = url.openStream();
            reader = new BufferedReader(new InputStreamReader(is));

            // Copies Gson's collection into a new ArrayList, so the list callback always gets an
            // ArrayList whatever collection Gson built.
            if (mCollectionType != null) {
                ArrayList<T> result = new ArrayList<>();
                result.addAll(GsonUtils.getGson().fromJson(reader, mCollectionType));
                onResponseReady(result);
            }
            else {
                T details = GsonUtils.getGson().fromJson(reader, mClass);
                onResponseReady(details);
            }
        }
        catch (IOException e) {
            onError(e);
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    public void onResponseReady(T response) {
    }

    public void onResponseReady(ArrayList<T> response) {
    }

    public void onError(Exception e) {
        e.printStackTrace();
    }
}
