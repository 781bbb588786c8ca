/*
 * Gson-mapped top level of an item's customization data: the option groups from LstItem_Options
 * and two item names. getItems returns the same list as getOptions, which is null when the JSON
 * has no groups.
 */
package com.norrevik.fabipda.model.customization;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class CustomizationOptions implements Serializable
{

    public ArrayList<CustomizationOption> getOptions()
    {
        return options;
    }
    @SerializedName("LstItem_Options")
    private ArrayList<CustomizationOption> options;

    @SerializedName("Item_Name_En")
    private String nameEn;
    @SerializedName("Item_Name_De")
    private String nameDe;


    public ArrayList<CustomizationOption> getItems()
    {
        return getOptions();
    }
}
