/*
 * Lets Gson read BeaconsSettings from a JSON object's "fields" key.
 */
package com.velsaro.digitallandscapecommon.ObjectModel;

import com.google.gson.annotations.SerializedName;

public class BeaconsSettingsContainer {

    @SerializedName("fields")
    public BeaconsSettings beaconsSettings;

}
