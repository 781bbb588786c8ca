/*
 * Gson-mapped customization template with its ids, owning brand and company, nested customization
 * options and the ids of the items it applies to. The two Json getters turn the nested object and
 * the id list back into JSON text through the application's shared Gson instance.
 */
package com.norrevik.fabipda.model.customization;

import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.app.App;

import java.io.Serializable;
import java.util.ArrayList;

public class CustomizationTemplate implements Serializable
{

    public int getActive()
    {
        return active;
    }

    public String getBrandUid()
    {
        return brandUid;
    }

    public String getCompanyUid()
    {
        return companyUid;
    }

    public String getDescription()
    {
        return description;
    }

    public String getId()
    {
        return id;
    }

    public String getCustomizationDataJson()
    {
        // A null field gives the JSON text "null" rather than a null string.
        return App.getInstance().getGson().toJson(customizationData);
    }

    public String getItemIdsJson()
    {
        return App.getInstance().getGson().toJson(itemIds);
    }

    public String getName()
    {
        return name;
    }

    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("data")
    private CustomizationOptions customizationData;

    @SerializedName("description")
    private String description;
    @SerializedName("brand_uid")
    private String brandUid;
    @SerializedName("company_uid")
    private String companyUid;
    @SerializedName("store_uid")
    private String storeUid;

    @SerializedName("list_item")
    private ArrayList<String> itemIds;

    /**
     * Defaults to 1 when the JSON has no active key, because Gson runs the implicit no-argument
     * constructor and its field initializers.
     */
    @SerializedName("active")
    private int active = 1;
    @SerializedName("include_item_custom")
    private int includeItemCustom;
}
