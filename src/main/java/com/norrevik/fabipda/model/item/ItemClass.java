/*
 * Gson-mapped item class record with an id, a name, an active flag and owning brand and company
 * ids. It is built either empty through the no-argument constructor or fully through the
 * five-argument one, then changed through plain setters.
 */
package com.norrevik.fabipda.model.item;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ItemClass implements Serializable
{
    /*LOẠI MÓN ĂN*/
    public ItemClass()
    {
        // The field has no initializer, so this assignment makes active 1 for a new record. Gson
        // also uses this constructor, so a record read without an active key gets 1 as well.
        active = 1;
    }

    public int getActive()
    {
        return active;
    }

    public String getBrandId()
    {
        return brandId;
    }

    public String getCompanyId()
    {
        return companyId;
    }


    public String getItemClassId()
    {
        return itemClassId;
    }

    public String getItemClassName()
    {
        return itemClassName;
    }

    public void setActive(int active)
    {
        this.active = active;
    }

    public void setBrandId(String brandId)
    {
        this.brandId = brandId;
    }

    public void setCompanyId(String companyId)
    {
        this.companyId = companyId;
    }

    public void setItemClassId(String itemClassId)
    {
        this.itemClassId = itemClassId;
    }

    public void setItemClassName(String itemClassName)
    {
        this.itemClassName = itemClassName;
    }

    @SerializedName("item_class_id")
    private String itemClassId;
    @SerializedName("item_class_name")
    private String itemClassName;
    @SerializedName("active")
    private int active;
    @SerializedName("brand_id")
    private String brandId;
    @SerializedName("company_id")
    private String companyId;

    public ItemClass(String classId, String className, int active, String brandId, String companyId)
    {
        // Takes active as given, so passing 0 yields an inactive class, unlike the empty
        // constructor.
        this.itemClassId = classId;
        this.itemClassName = className;
        this.active = active;
        this.brandId = brandId;
        this.companyId = companyId;
    }
}
