/*
 * Gson-mapped extra settings of a menu item: integer flags for service, buffet and virtual items,
 * a price-edit setting read as a bit field, buffet id lists, and the per-source prices that
 * MenuItem2 searches. Every list starts empty, so a missing JSON key leaves an empty list rather
 * than null.
 */
package com.norrevik.fabipda.model.item;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ItemExtras implements Serializable
{
    public ArrayList getExcludeItemsBuffet()
    {
        return excludeItemsBuffet;
    }

    public int getBuffetItem()
    {
        return buffetItem;
    }

    public int getItemService()
    {
        return itemService;
    }

    public int getVirtualItem()
    {
        return virtualItem;
    }

    public int getNoUpdateQuantityToping()
    {
        return noUpdateQuantityToping;
    }

    private boolean hasFlag(int order)
    {
        //+1 = 2
        //+2 = 4
        //+3 = 8
        long powerOfTwo = (long) Math.pow(2, order);
        // Tests the bit of value 2^order, so order 1 checks 2, order 2 checks 4 and order 3 checks
        // 8. A value of 6 sets orders 1 and 2.
        return (enableEditPrice & powerOfTwo) > 0;
    }

    public ArrayList getPriceBySource()
    {
        return priceBySource;
    }

    public boolean isFlagThree()
    {
        return hasFlag(3);
    }

    public boolean isEditPriceEnabled()
    {
        // True for exactly 1 or for any value with the bit 2 set. So 3 and 6 pass, while 4 and 9
        // do not.
        return enableEditPrice == 1 || hasFlag(1);
    }

    public boolean isFlagTwo()
    {
        return hasFlag(2);
    }

    @SerializedName("no_update_quantity_toping")
    private int noUpdateQuantityToping = 0;
    @SerializedName("enable_edit_price")
    private int enableEditPrice = 0;
    @SerializedName("is_item_service")
    private int itemService = 0;
    @SerializedName("is_buffet_item")
    private int buffetItem = 0;
    //virtual item
    @SerializedName("is_virtual_item")
    private int virtualItem = 0;
    @SerializedName("exclude_items_buffet")
    private ArrayList<String> excludeItemsBuffet = new ArrayList<>();
    @SerializedName("up_size_buffet")
    private ArrayList <String> upSizeBuffet = new ArrayList<>();

    public ArrayList getUpSizeBuffet()
    {
        return upSizeBuffet;
    }

    @SerializedName("price_by_source")
    private ArrayList<ItemPrice> priceBySource = new ArrayList<>();

    /**
     * Ids of the items that go with a buffet item.
     */
    public ArrayList getOptionList()
    {
        // Returns the same list as getExcludeItemsBuffet.
        return excludeItemsBuffet;
    }

    /**
     * The item's price may be changed on the line.
     */
    public boolean isPriceLocked()
    {
        // Gives exactly the result of isEditPriceEnabled, as isOpenPrice does.
        return isEditPriceEnabled();
    }

    public boolean isOpenPrice()
    {
        return isEditPriceEnabled();
    }

    /**
     * Service items (charged by time) are fixed on the bill.
     */
    public boolean isFixed()
    {
        return itemService == 1;
    }
}
