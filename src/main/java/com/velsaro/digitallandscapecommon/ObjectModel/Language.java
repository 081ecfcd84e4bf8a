/*
 * Language entry parsed from JSON.
 */
package com.velsaro.digitallandscapecommon.ObjectModel;

public class Language {

    public String id;
    public String name;
    public String title;
    public String urlprefix;

    //region Getters

    public String getLanguage() {
        // "en_US" gives "en". A null id, or one under two characters, throws.
        return id.substring(0, 2);
    }

    //endregion

    //region Overrides

    @Override
    public String toString() {
        return "Language{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", title='" + title + '\'' +
                ", urlprefix='" + urlprefix + '\'' +
                '}';
    }

    //endregion
}
