/*
 * Tree node whose JSON "fields" object holds the Show, plus the inherited name, url and child
 * count.
 */
package com.velsaro.digitallandscapecommon.ObjectModel;

import com.google.gson.annotations.SerializedName;

public class ShowContainer extends JsonObjectBase {

    @SerializedName("fields")
    public Show show;

    //region Overrides

    @Override
    public String toString() {
        return "ShowContainer{" +
                "show=" + show +
                "} " + super.toString();
    }

    //endregion
}
