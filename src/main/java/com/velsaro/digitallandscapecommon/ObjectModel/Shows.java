/*
 * Top node of the shows JSON. Its "children" array becomes ShowContainer entries, each wrapping
 * one Show, next to the inherited name, url and child count.
 */
package com.velsaro.digitallandscapecommon.ObjectModel;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class Shows extends JsonObjectBase {
    @SerializedName("children")
    public
    ShowContainer[] showList;

    //region Overrides

    @Override
    public String toString() {
        return "Shows{" +
                "showList=" + Arrays.toString(showList) +
                "} " + super.toString();
    }

    //endregion
}
