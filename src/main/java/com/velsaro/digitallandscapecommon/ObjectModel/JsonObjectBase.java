package com.velsaro.digitallandscapecommon.ObjectModel;

/**
 * common fields of parsed JSON nodes
 */
public class JsonObjectBase {

    /**
     * Gson sets these on every node. numChildren stays 0 when the key is absent.
     */
    public String name;
    public String url;
    public int numChildren;


    //region Overrides

    @Override
    public String toString() {
        return "JsonObjectBase{" +
                "name='" + name + '\'' +
                ", url='" + url + '\'' +
                ", numChildren=" + numChildren +
                '}';
    }

    //endregion
}
