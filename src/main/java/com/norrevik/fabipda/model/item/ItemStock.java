package com.norrevik.fabipda.model.item;

import json.JsonKey;

import java.io.Serializable;
import java.util.ArrayList;

public class ItemStock implements Serializable {
    @JsonKey("out_stock")
    private ArrayList<String> outStockList = new ArrayList<>();

    @JsonKey("live")
    private ArrayList<String> liveList = new ArrayList<>();

    /**
     * Returns the stored list itself, so changes made by callers change this object.
     */
    public ArrayList getLiveList() {
        return liveList;
    }

    public ArrayList getOutStockList() {
        return outStockList;
    }
}
