/*
 * Gson-mapped customization group of a menu item. It holds a name, the minimum and maximum
 * quantities allowed, and the offered menu items, both as objects and as id strings.
 * getMinQuantity and getMaxQuantity read the same fields as getMinPermitted and getMaxPermitted.
 */
package com.norrevik.fabipda.model.customization;

import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.model.item.MenuItem2;

import java.io.Serializable;
import java.util.ArrayList;

public class CustomizationOption implements Serializable
{

    public ArrayList<MenuItem2> getItems()
    {
        // Replaces a null list, such as one passed to setItems, with a new empty list so callers
        // can always iterate.
        if (items == null)
        {
            items = new ArrayList();
        }
        return items;
    }

    public ArrayList getItemIds()
    {
        return itemIds;
    }

    public int getMaxPermitted()
    {
        return maxPermitted;
    }

    public int getMinPermitted()
    {
        return minPermitted;
    }

    public String getName()
    {
        return name;
    }

    public void setItems(ArrayList items)
    {
        this.items = items;
    }
    @SerializedName("Max_Permitted")
    private int maxPermitted = 0;
    @SerializedName("Min_Permitted")
    private int minPermitted = 0;
    @SerializedName("Name")
    private String name;

    @SerializedName("LstItem")
    private ArrayList<MenuItem2> items = new ArrayList<>();

    /**
     * Has no initializer, so it stays null unless the JSON carries LstItem_Id.
     */
    @SerializedName("LstItem_Id")
    private ArrayList<String> itemIds;

    public int getMinQuantity()
    {
        return minPermitted;
    }

    public int getMaxQuantity()
    {
        return maxPermitted;
    }
}
