/*
 * Checks that JsonFetcher, given a list type, hands the languages settings URL to onResponseReady
 * as a list of Language, and that the same URL with its path altered to "missing" reaches onError
 * with a FileNotFoundException.
 */
package com.velsaro.digitallandscapecommon.toolbox;

import static org.junit.Assert.*;

import com.ralvivia.digitallandscape.AppTest;
import com.ralvivia.digitallandscape.R;
import com.velsaro.digitallandscapecommon.ObjectModel.Language;

import com.google.gson.reflect.TypeToken;

import org.junit.Test;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class JsonFetcherTest extends AppTest {

    @Test
    public void aCollectionTypeReadsAListAndAnUnreadableUrlReportsAnError() {
        // Both callbacks append here, so index 0 is the list and index 1 the exception; the
        // asserts read it right after run(), so each fetch must call back before run() returns.
        List<Object> results = new ArrayList<>();
        String languages = url(R.string.url_settings_languages);
        // The anonymous TypeToken subclass keeps the generic List<Language> type at run time for
        // Gson, which a plain class literal cannot carry.
        new JsonFetcher<Language>(languages, new TypeToken<List<Language>>() {
        }.getType()) {
            @Override
            public void onResponseReady(ArrayList<Language> response) {
                results.add(response);
            }
        }.run();
        new JsonFetcher<Language>(languages.replace("languages", "missing"), Language.class) {
            @Override
            public void onError(Exception e) {
                results.add(e);
            }
        }.run();
        assertEquals("/fr-fr/", ((List<Language>) results.get(0)).get(1).urlprefix);
        assertTrue(results.get(1) instanceof FileNotFoundException);
    }
}
