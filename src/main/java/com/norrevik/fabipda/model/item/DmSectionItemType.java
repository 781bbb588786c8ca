/*
 * A section of the item list for one item type: a title, the list position where it starts and the
 * item type id. The static helpers keep lists of sections as Gson JSON in a PrefsHelper store
 * named KEY_TYPE_SECTION, one entry per type under KEY_TYPE_SECTION followed by the type id.
 * saveSections writes such an entry, loadSections and hasSection read it, and loadAllSections
 * reads the entry whose key is the bare store name.
 */
package com.norrevik.fabipda.model.item;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.norrevik.fabipda.util.PrefsHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class DmSectionItemType
{
    public DmSectionItemType()
    {
    }

    public DmSectionItemType(String name, String itemTypeId)
    {
        this.name = name;
        this.itemTypeId = itemTypeId;
    }

    public static boolean hasSection(Context context, String itemTypeId)
    {
        PrefsHelper pref = new PrefsHelper(context, "KEY_TYPE_SECTION");
        // Checks only that the key exists; the stored text is not parsed here.
        return pref.hasKey("KEY_TYPE_SECTION" + itemTypeId);
    }

    public static ArrayList loadAllSections(Context context)
    {
        PrefsHelper pref = new PrefsHelper(context, "KEY_TYPE_SECTION");
        // Reads the key equal to the store name itself, which saveSections writes only when given
        // an empty itemTypeId.
        String sectionString = pref.getString("KEY_TYPE_SECTION", "");
        ArrayList listDiscounts = new ArrayList();
        if (!TextUtils.isEmpty(sectionString))
        {
            try
            {
                Type type = new TypeToken<List<DmSectionItemType>>()
                {
                }.getType();
                // An unparsable string is logged and the empty list is returned. A stored JSON
                // null makes Gson return null, and that null is passed on.
                listDiscounts = new Gson().fromJson(sectionString, type);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return listDiscounts;
    }

    public static ArrayList loadSections(Context context, String itemTypeId)
    {
        PrefsHelper pref = new PrefsHelper(context, "KEY_TYPE_SECTION");
        String sectionString = pref.getString("KEY_TYPE_SECTION" + itemTypeId, "");
        // Stays an empty list when nothing is stored for the type or the stored text fails to
        // parse.
        ArrayList listDiscounts = new ArrayList();
        if (!TextUtils.isEmpty(sectionString))
        {
            try
            {
                Type type = new TypeToken<List<DmSectionItemType>>()
                {
                }.getType();
                listDiscounts = new Gson().fromJson(sectionString, type);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return listDiscounts;
    }

    public static void saveSections(Context context, ArrayList sections, String itemTypeId)
    {
        PrefsHelper pref = new PrefsHelper(context, "KEY_TYPE_SECTION");
        // Serializes whatever list it is given. The entry reads back as sections only if the
        // elements carry the index, name and itemTypeId keys.
        String json = new Gson().toJson(sections);
        pref.putString("KEY_TYPE_SECTION" + itemTypeId, json);
    }

    public int getIndex()
    {
        return index;
    }

    public String getItemTypeId()
    {
        return itemTypeId;
    }

    public String getName()
    {
        return name;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    public void setItemTypeId(String itemTypeId)
    {
        this.itemTypeId = itemTypeId;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public String toString()
    {
        // Leaves out itemTypeId.
        return "DmSectionItemType{" +
                "index=" + index +
                ", name='" + name + '\'' +
                '}';
    }

    @SerializedName("index")
    private int index;
    @SerializedName("name")
    private String name;
    @SerializedName("itemTypeId")
    private String itemTypeId;

    /**
     * Position of the section's first item in the item list.
     */
    public int getFirstPosition()
    {
        return index;
    }

    public int getStartIndex()
    {
        // Same value as getIndex and getFirstPosition.
        return index;
    }

    public String getTitle()
    {
        return name;
    }

    public String getId()
    {
        // Returns the item type id, not an id of the section itself.
        return itemTypeId;
    }
}
