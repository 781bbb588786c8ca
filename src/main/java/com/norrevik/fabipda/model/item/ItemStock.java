/*
 * Holds two string lists read from JSON under out_stock and live. The getters hand out the stored
 * lists themselves, so changes a caller makes show up here.
 */
package com.norrevik.fabipda.model.item;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ItemStock implements Serializable {
    @SerializedName("out_stock")
    private ArrayList<String> outStockList = new ArrayList<>();

    @SerializedName("live")
    private ArrayList<String> liveList = new ArrayList<>();

    public ArrayList getLiveList() {
        return liveList;
    }

    public ArrayList getOutStockList() {
        return outStockList;
    }
}
