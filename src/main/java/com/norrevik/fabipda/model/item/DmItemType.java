/*
 * Item type record, mapped to JSON by Gson and exposed to table code through the alias accessors
 * at the end. The item id list is held as a list but crosses that boundary as JSON text:
 * getItemIdsJson serializes it with the application's Gson and setItemIdsJson parses it back. Two
 * identifiers coexist, recordId under the JSON key id and itemTypeId under item_type_id. getId and
 * setId work on recordId, while the two-argument constructor fills itemTypeId.
 */
package com.norrevik.fabipda.model.item;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.norrevik.fabipda.app.App;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class DmItemType implements Serializable
{

    /**
     * Builds an empty record whose field initializers give active 1, sort 0 and material 0.
     */
    public DmItemType()
    {

    }

    public void setPrintNameMenu(String printNameMenu)
    {
        this.printNameMenu = printNameMenu;
    }

    public void setSort(int sort)
    {
        this.sort = sort;
    }

    public void setBrandUid(String brandUid)
    {
        this.brandUid = brandUid;
    }

    public void setCompanyUid(String companyUid)
    {
        this.companyUid = companyUid;
    }

    public int getActive()
    {
        return active;
    }

    public String getDescription()
    {
        return description;
    }

    public String getRecordId()
    {
        return recordId;
    }

    public String getImagePath()
    {
        return imagePath;
    }

    public int getMaterial()
    {
        return material;
    }

    public String getColor()
    {
        return color;
    }

    public String getItemTypeId()
    {
        return itemTypeId;
    }

    public String getItemTypeName()
    {
        return itemTypeName;
    }

    public String getParentId()
    {
        return parentId;
    }

    public String getItemIdsJson()
    {
        // Serializes the current list, so a null list gives the JSON text "null".
        return App.getInstance().getGson().toJson(itemIds);
    }

    public String getPrinterPositionId()
    {
        return printerPositionId;
    }

    public String getPrintNameMenu()
    {
        return printNameMenu;
    }

    public int getSort()
    {
        return sort;
    }

    public String getBrandUid()
    {
        return brandUid;
    }

    public String getCompanyUid()
    {
        return companyUid;
    }

    public void setActive(int active)
    {
        this.active = active;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setRecordId(String recordId)
    {
        this.recordId = recordId;
    }

    public void setImagePath(String imagePath)
    {
        this.imagePath = imagePath;
    }

    public void setMaterial(int material)
    {
        this.material = material;
    }

    public void setColor(String color)
    {
        this.color = color;
    }

    public void setItemTypeId(String itemTypeId)
    {
        this.itemTypeId = itemTypeId;
    }

    public void setItemTypeName(String itemTypeName)
    {
        this.itemTypeName = itemTypeName;
    }

    public void setParentId(String parentId)
    {
        this.parentId = parentId;
    }

    public void setItemIdsJson(String json)
    {
        try
        {
            // The anonymous subclass captures the full List<String> type so Gson knows the element
            // type, which List.class alone would not carry.
            Type type = new TypeToken<List<String>>()
            {
            }.getType();
            // A null json makes Gson return null, which clears the list.
            this.itemIds = App.getInstance().getGson().fromJson(json, type);
        }
        catch (Exception ex)
        {
            // Malformed text is only logged, and itemIds keeps its earlier value.
            ex.printStackTrace();
        }
    }

    public void setPrinterPositionId(String printerPositionId)
    {
        this.printerPositionId = printerPositionId;
    }

    public DmItemType(String itemTypeUid, String itemTypeName)
    {
        // Fills itemTypeId, not recordId, so getId returns null for an item type built this way.
        this.itemTypeId = itemTypeUid;
        this.itemTypeName = itemTypeName;
    }

    @SerializedName("id")
    private String recordId;

    @SerializedName("item_type_id")
    private String itemTypeId;
    @SerializedName("item_type_name")
    private String itemTypeName;
    @SerializedName("description")
    private String description;
    @SerializedName("item_type_parent_id")
    private String parentId;
    //màu sắc
    @SerializedName("item_type_color")
    private String color;
    @SerializedName("print_name_menu")
    private String printNameMenu;
    @SerializedName("image_path")
    private String imagePath;

    /**
     * Held as one string and passed through unchanged by both accessor pairs.
     */
    @SerializedName("list_printer_position_id")
    private String printerPositionId;

    @SerializedName("active")
    private int active = 1;
    @SerializedName("sort")
    private int sort = 0;
    @SerializedName("is_material")
    private int material = 0;
    @SerializedName("chose_item")
    private boolean choseItem;
    @SerializedName("list_item")
    private ArrayList<String> itemIds;

    @SerializedName("city_uid")
    private String cityUid;
    @SerializedName("brand_uid")
    private String brandUid;
    @SerializedName("company_uid")
    private String companyUid;

    @SerializedName("delete")
    private boolean deleted;
    @SerializedName("change")
    private boolean changeAllowed;

    // Names used by the DM_ITEM_TYPE table code.

    public String getId()
    {
        // Returns recordId, the record's own key, which differs from getItemTypeId.
        return recordId;
    }

    public void setId(String id)
    {
        this.recordId = id;
    }

    public String getItemTypeParentId()
    {
        return parentId;
    }

    public void setItemTypeParentId(String parentId)
    {
        this.parentId = parentId;
    }

    public String getItemTypeColor()
    {
        return color;
    }

    public void setItemTypeColor(String color)
    {
        this.color = color;
    }

    /**
     * The same int flag as getMaterial, 0 by default.
     */
    public int getIsMaterial()
    {
        return material;
    }

    public void setIsMaterial(int material)
    {
        this.material = material;
    }

    public String getListItemId()
    {
        // Returns the JSON text of the item id list, not the list itself.
        return getItemIdsJson();
    }

    public void setListItemId(String json)
    {
        // Follows the parse rules of setItemIdsJson, so bad text leaves the current list in place.
        setItemIdsJson(json);
    }

    public String getListPositionPrinterId()
    {
        return printerPositionId;
    }

    public void setListPositionPrinterId(String printerPositionId)
    {
        this.printerPositionId = printerPositionId;
    }
}
