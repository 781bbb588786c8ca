/*
 * Holds a table's box on screen (left, top, width, height), its seat count and its list of
 * OrderItem entries, as nested in DiningTable's extra_data JSON. Without JSON values a layout sits
 * at 0,0 with size 250 by 200, 8 seats and no items.
 */
package com.norrevik.fabipda.model.table;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class TableLayout implements Serializable {
    @SerializedName("xleft")
    private int xLeft = 0;

    /**
     * Gson matches keys exactly, so the JSON must use "yTop" here and "xleft" for the left edge.
     */
    @SerializedName("yTop")
    private int yTop = 0;

    @SerializedName("width")
    private int width = 250;

    @SerializedName("height")
    private int height = 200;

    @SerializedName("seats_number")
    private int seatsNumber = 8;

    @SerializedName("order_list")
    private ArrayList<OrderItem> orderList = new ArrayList<>();

    /**
     * Returns the live list as a raw type, so items added by callers go into this layout.
     */
    public ArrayList getOrderList() {
      return this.orderList;
    }

    /**
     * Items set up to be ordered with the table.
     */
    public ArrayList getItems() {
        return getOrderList();
    }
}
