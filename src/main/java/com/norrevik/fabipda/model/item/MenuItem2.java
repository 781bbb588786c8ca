/*
 * Menu item received through Gson, carrying two price and tax pairs, ots and ta, plus many
 * descriptive fields. The price for a sale source is looked up in the per-source list of its
 * ItemExtras object, with taPrice as the fallback. Most flag getters also read that object and
 * treat a null one as all flags off. Sale time is held as two bit masks checked against the device
 * clock. Customizations arrive either as an object or as JSON text under js_cus, which is parsed
 * once on first access. The transient fields at the end keep per-choice combo state.
 */
package com.norrevik.fabipda.model.item;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.model.ProductUnit;
import com.norrevik.fabipda.model.customization.CustomizationOptions;
import com.norrevik.fabipda.util.NameInitials;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

public class MenuItem2 implements Serializable
{
    public static int STATE_CHANGE_DEFAULT = 0;
    public static int STATE_CHANGE_FIRST = 1;
    public static int STATE_CHANGE_SECOND = 2;
    public static String COMBOS_ID = "ID_COMBOS";

    public MenuItem2()
    {
    }

    public double getQuantity()
    {
        return quantity;
    }

    public void setQuantity(double quantity)
    {
        this.quantity = quantity;
    }

    public String getPromotionId()
    {
        return promotionId;
    }

    public void setPromotionId(String promotionId)
    {
        this.promotionId = promotionId;
    }

    @SerializedName("ots_price")
    private double otsPrice;

    public String getCustomizationsJson()
    {
        // Serializes the field as it stands, without the lazy parse in getCustomizations. An item
        // holding only js_cus text therefore gives "null" until getCustomizations has run.
        return App.getInstance().getGson().toJson(customizations);
    }

    public String getExtraDataJson()
    {
        // A null extraData gives the text "null".
        return App.getInstance().getGson().toJson(extraData);
    }

    public double getOtsPrice()
    {
        return otsPrice;
    }

    public double getOtsTax()
    {
        return otsTax;
    }

    public double getTaPrice()
    {
        return taPrice;
    }

    public double getTaTax()
    {
        return taTax;
    }

    public int getTimeSaleHourDay()
    {
        return timeSaleHourDay;
    }

    public int getTimeSaleDateWeek()
    {
        return timeSaleDateWeek;
    }

    @SerializedName("ots_tax")
    private double otsTax;
    @SerializedName("ta_price")
    private double taPrice;

    @SerializedName("ta_tax")
    private double taTax;
    @SerializedName("time_sale_hour_day")
    private int timeSaleHourDay;
    @SerializedName("time_sale_date_week")
    private int timeSaleDateWeek;

    public double getPriceForSource(String sourceUid)
    {
        //lấy giá theo từng source, khi ko có lấy taPrice
        if (extraData == null)
        {
            return taPrice;
        }
        if (TextUtils.isEmpty(sourceUid))
        {
            return taPrice;
        }
        // The first entry whose source id equals sourceUid gives the price. No extras, an empty
        // sourceUid or no match all fall back to taPrice. With entries S1 at 40 and S2 at 45 and
        // taPrice 50, S2 gives 45 and S3 gives 50. Equality is called on sourceUid, so entries
        // with a null source id are skipped without error.
        for (ItemPrice itemPrice : (ArrayList<ItemPrice>) extraData.getPriceBySource())
        {
            if (sourceUid.equals(itemPrice.getSourceId()))
            {
                return itemPrice.getCurrentPrice();
            }
        }
        return taPrice;
    }

    public boolean isAvailableFor(String sourceUid)
    {
        // No source, no extras or an empty price list all mean the item is offered for any source.
        // Once the list has entries, only listed sources are accepted, so an empty list answers
        // true here but false in hasPriceSource.
        if (TextUtils.isEmpty(sourceUid))
        {
            return true;//luôn true
        }
        if (extraData == null)
        {
            return true;//luôn true
        }
        ArrayList<ItemPrice> priceBySource = extraData.getPriceBySource();

        if (priceBySource == null || priceBySource.size() == 0)
        {
            return true;//luôn true
        }
        for (ItemPrice itemPrice : priceBySource)
        {
            if (sourceUid.equals(itemPrice.getSourceId()))
            {
                return true;
            }
        }
        return false;
    }

    public boolean hasPriceSource(String sourceUid)
    {
        //có giá cho source hay ko
        if (extraData == null)
        {
            return false;
        }
        if (TextUtils.isEmpty(sourceUid))
        {
            return false;
        }
        // Answers whether a listed price exists. Unlike isAvailableFor, it gives false when there
        // are no extras, no source or no matching entry.
        for (ItemPrice itemPrice : (ArrayList<ItemPrice>) extraData.getPriceBySource())
        {
            if (sourceUid.equals(itemPrice.getSourceId()))
            {
                return true;
            }
        }
        return false;
    }

    public long getTimeCooking()
    {
        return timeCooking;
    }

    @SerializedName("time_cooking")
    protected long timeCooking;

    public String getItemTypeId()
    {
        // A null or empty type id is reported as ITEM_TYPE_OTHER. copyFrom and the copy
        // constructor read it through this getter, so a copy stores that text in place of the
        // empty value.
        return TextUtils.isEmpty(itemTypeId) ? "ITEM_TYPE_OTHER" : itemTypeId;
    }

    public String getItemTypeName()
    {
        return itemTypeName;
    }

    public String getItemClassId()
    {
        return itemClassId;
    }

    public String getItemClassName()
    {
        return itemClassName;
    }

    public String getUnitUid()
    {
        return unitUid;
    }

    @SerializedName("item_type_id")
    private String itemTypeId;
    @SerializedName("item_type_name")
    private String itemTypeName;

    public void setOtsPrice(double otsPrice)
    {
        this.otsPrice = otsPrice;
    }

    public void setCustomizationJson(String customizationJson)
    {
        // Only stores the text. If getCustomizations has already produced an object, this text is
        // not parsed until that object is set back to null.
        this.customizationJson = customizationJson;
    }

    public void setOtsTax(double otsTax)
    {
        this.otsTax = otsTax;
    }

    public void setTaPrice(double taPrice)
    {
        this.taPrice = taPrice;
    }

    public void setTaTax(double taTax)
    {
        this.taTax = taTax;
    }

    public void setTimeSaleHourDay(int timeSaleHourDay)
    {
        this.timeSaleHourDay = timeSaleHourDay;
    }

    public void setTimeSaleDateWeek(int timeSaleDateWeek)
    {
        this.timeSaleDateWeek = timeSaleDateWeek;
    }

    public void setItemTypeId(String itemTypeId)
    {
        this.itemTypeId = itemTypeId;
    }

    public void setItemTypeName(String itemTypeName)
    {
        this.itemTypeName = itemTypeName;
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

    public void setUnitUid(String unitUid)
    {
        this.unitUid = unitUid;
    }

    public String getRecordId()
    {
        return recordId;
    }

    @SerializedName("id")
    private String recordId;

    public String getCityUid()
    {
        return cityUid;
    }

    public String getCityName()
    {
        return cityName;
    }

    public int getStock()
    {
        return stock;
    }

    public CustomizationOptions getCustomizations()
    {
        // Parses js_cus at most once: after a successful parse the text is cleared and later calls
        // return the cached object. A failed parse is logged and leaves customizations null with
        // the text in place, so the next call tries again.
        if (this.customizations == null)
        {
            if (!TextUtils.isEmpty(customizationJson))
            {
                try
                {
                    this.customizations = App.getInstance().getGson().fromJson(customizationJson, CustomizationOptions.class);
                    customizationJson = "";
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        return customizations;
    }

    @SerializedName("customizations")
    private CustomizationOptions customizations;
    @SerializedName("js_cus")
    private String customizationJson = "";

    public String getCustomizationUid()
    {
        return customizationUid;
    }

    public String getUnitName()
    {
        return unitName;
    }

    public int getStateChangePrice()
    {
        return stateChangePrice;
    }

    public String getStoreUid()
    {
        return storeUid;
    }

    public int getApplyWithStore()
    {
        return applyWithStore;
    }

    public String getBrandUid()
    {
        return brandUid;
    }

    public String getCompanyUid()
    {
        return companyUid;
    }

    public String getItemTypeUid()
    {
        return itemTypeUid;
    }

    @SerializedName("city_uid")
    private String cityUid;
    @SerializedName("city_name")
    private String cityName;

    @SerializedName("is_stock")
    private int stock;

    @SerializedName("customization_uid")
    private String customizationUid;
    @SerializedName("unit_name")
    private String unitName = "";

    /**
     * Starts at STATE_CHANGE_DEFAULT, which is 0.
     */
    @SerializedName("state_change_price")
    private int stateChangePrice = STATE_CHANGE_DEFAULT;

    @SerializedName("store_uid")
    private String storeUid;
    @SerializedName("apply_with_store")
    private int applyWithStore = 0;
    @SerializedName("brand_uid")
    private String brandUid;
    @SerializedName("company_uid")
    private String companyUid;
    @SerializedName("item_type_uid")
    private String itemTypeUid;
    @SerializedName("promotion_id")
    private String promotionId;
    @SerializedName("is_combo")
    private boolean combo = false;
    @SerializedName("chose_item")
    private boolean choseItem;
    @SerializedName("created_by")
    private String createdBy;
    @SerializedName("updated_by")
    private String updatedBy;
    /**
     * Starts as an empty ItemExtras, yet the getters below still check for null, because
     * setExtraDataFromJson(null) or a JSON null can clear it.
     */
    @SerializedName("extra_data")
    private ItemExtras extraData = new ItemExtras();

    @SerializedName("quantity")
    private double quantity;

    @SerializedName("discount_combo_item")
    private double discountComboItem = 0;

    @SerializedName("unit_secondary_uid")
    private String secondaryUnitUid;

    @SerializedName("unit_secondary_name")
    private String secondaryUnitName;

    @SerializedName("item_id")
    private String itemId = "";
    @SerializedName("item_name")
    private String itemName = "";
    @SerializedName("description")
    private String description = "";
    @SerializedName("is_eat_with")
    private int eatWith = 0;
    @SerializedName("image_path_thumb")
    private String thumbImagePath = "";
    @SerializedName("image_path")
    private String imagePath = "";
    @SerializedName("item_color")
    private String color = "";
    @SerializedName("active")
    private int active = 1;
    @SerializedName("item_id_mapping")
    private String itemIdMapping = "";

    @SerializedName("sort")
    private int sort = 0;
    @SerializedName("vat_tax_rate")
    private double vatTaxRate = 0;
    @SerializedName("stock_quantity")
    private double stockQuantity = 0;
    @SerializedName("unit_uid")
    private String unitUid = "";

    public void copyFrom(MenuItem2 other)
    {
        // Copies only the taxes, type and class fields, the name, the customizations and the
        // extras. Prices, ids, quantity and the rest keep this item's values. The customizations
        // and extras objects are shared with other rather than cloned, so a later change to either
        // shows in both items. Customizations come through the lazy getter, so other's js_cus is
        // parsed first.
        this.setOtsTax(other.getOtsTax());
        this.setTaTax(other.getTaTax());

        this.setItemTypeId(other.getItemTypeId());
        this.setCustomizations(other.getCustomizations());
        this.setItemName(other.getItemName());
        this.setItemTypeName(other.getItemTypeName());
        this.setItemClassId(other.getItemClassId());
        this.setItemClassName(other.getItemClassName());
        this.setExtraData(other.getExtraData());
    }

    public boolean isItemService()
    {
        // Each flag getter treats missing extras as off and only the value 1 as on.
        if (extraData == null)
        {
            return false;
        }
        return extraData.getItemService() == 1;
    }

    public boolean isVirtualItem()
    {
        if (extraData == null)
        {
            return false;
        }
        return extraData.getVirtualItem() == 1;
    }

    public boolean isBuffetItem()
    {
        if (extraData == null)
        {
            return false;
        }
        return extraData.getBuffetItem() == 1;
    }

    public int getNoUpdateQuantityToping()
    {
        if (extraData == null)
        {
            return 0;
        }
        return extraData.getNoUpdateQuantityToping();
    }

    public ArrayList getUpSizeItems()
    {
        // Unlike the flag getters, this returns null when extras are missing, so callers must
        // check; hasUpSize and getUpSizeItem do.
        if (extraData == null)
        {
            return null;
        }
        return extraData.getUpSizeBuffet();
    }

    public String getItemIdMapping()
    {
        return itemIdMapping;
    }

    public boolean isWithinSaleTime()
    {
        //trả về true nếu đang trong thời gian bán
        if (timeSaleDateWeek == 0 && timeSaleHourDay == 0)
        {
            //ko set giờ bán
            return true;
        }
        // Each day and hour maps to one bit, 2 raised to the Calendar value in the device's
        // default time zone, and a mask of 0 on one side alone leaves that side open. DAY_OF_WEEK
        // runs from 1 for Sunday to 7 for Saturday, so Tuesday (3) is bit 8 and bit 1 is never
        // used.
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        long dayOfWeek = (long) Math.pow(2, day);
        if (timeSaleDateWeek == 0 || (dayOfWeek & timeSaleDateWeek) > 0)
        {
            //hiện tại là dayofweek ngày trong tuần
            //&==1 là bán trong ngày hôm nay
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            // HOUR_OF_DAY runs from 0 to 23, so 9 o'clock is bit 512, and a mask allowing 9 to 11
            // is 512+1024+2048 = 3584. Tuesday mornings only would be timeSaleDateWeek 8 with that
            // hour mask.
            long hourOfDay = (long) Math.pow(2, hour);
            if (timeSaleHourDay == 0 || (hourOfDay & timeSaleHourDay) > 0)
            {
                //bán được trong giờ hôm nay
                //&==1 là bán trong giờ hiện tại
                return true;
            }
        }
        return false;
    }

    public int getSortOrder()
    {
        return sort;
    }

    public double getVatTaxRate()
    {
        return vatTaxRate;
    }

    public String getCreatedBy()
    {
        return createdBy;
    }

    public String getUpdatedBy()
    {
        return updatedBy;
    }

    public String getSecondaryUnitId()
    {
        return secondaryUnitUid;
    }

    public void setSecondaryUnitId(String secondaryUnitUid)
    {
        this.secondaryUnitUid = secondaryUnitUid;
    }

    public String getSecondaryUnitName()
    {
        return secondaryUnitName;
    }

    public void setSecondaryUnitName(String secondaryUnitName)
    {
        this.secondaryUnitName = secondaryUnitName;
    }

    public double getDiscountComboItem()
    {
        return discountComboItem;
    }

    public boolean isCombo()
    {
        return combo;
    }

    public boolean isChoseItem()
    {
        return choseItem;
    }

    public String getItemId()
    {
        return this.itemId;
    }

    public String getItemName()
    {
        return this.itemName;
    }

    public String getDescription()
    {
        return this.description;
    }

    public boolean isEatWith()
    {
        // Only the exact value 1 counts; getEatWithValue returns the raw int.
        return this.eatWith == 1;
    }

    public int getEatWithValue()
    {
        return eatWith;
    }

    public String getThumbImagePath()
    {
        // Null becomes an empty string here and in getColor, so copies made through the copy
        // constructor never hold null for these two fields.
        return thumbImagePath == null ? "" : thumbImagePath;
    }

    public String getImagePath()
    {
        return this.imagePath;
    }

    public String getColor()
    {
        return color == null ? "" : color;
    }


    public int getActive()
    {
        return this.active;
    }

    public void setThumbImagePath(String uri)
    {
        this.thumbImagePath = uri;
    }

    public void setImagePath(String imagePath)
    {
        this.imagePath = imagePath;
    }

    public void setSort(int sort)
    {
        this.sort = sort;
    }

    public void setColor(String color)
    {
        this.color = color;
    }

    public void setActive(int active)
    {
        this.active = active;
    }

    public void setItemIdMapping(String itemIdMapping)
    {
        this.itemIdMapping = itemIdMapping;
    }

    public void setVatTaxRate(double vatTaxRate)
    {
        this.vatTaxRate = vatTaxRate;
    }

    public void setItemId(String itemId)
    {
        this.itemId = itemId;
    }

    public void setItemName(String itemName)
    {
        this.itemName = itemName;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setEatWith(int eatWith)
    {
        this.eatWith = eatWith;
    }

    public void setCustomizations(CustomizationOptions customizations)
    {
        this.customizations = customizations;
    }

    public void setExtraData(ItemExtras extraData)
    {
        this.extraData = extraData;
    }

    public ItemExtras getExtraData()
    {
        return extraData;
    }

    public void setExtraDataFromJson(String json)
    {
        try
        {
            // A null json makes Gson return null and leaves extraData null. Malformed json is
            // logged, and the earlier extras stay.
            this.extraData = App.getInstance().getGson().fromJson(json, ItemExtras.class);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void setCityUid(String cityUid)
    {
        this.cityUid = cityUid;
    }

    public void setCityName(String cityName)
    {
        this.cityName = cityName;
    }

    public void setStock(int stock)
    {
        this.stock = stock;
    }

    public void setCustomizationUid(String customizationUid)
    {
        this.customizationUid = customizationUid;
    }

    public void setUnitName(String unitName)
    {
        this.unitName = unitName;
    }

    public void setStoreUid(String storeUid)
    {
        this.storeUid = storeUid;
    }

    public void setApplyWithStore(int applyWithStore)
    {
        this.applyWithStore = applyWithStore;
    }

    public void setBrandUid(String brandUid)
    {
        this.brandUid = brandUid;
    }

    public void setCompanyUid(String companyUid)
    {
        this.companyUid = companyUid;
    }

    public void setItemTypeUid(String itemTypeUid)
    {
        this.itemTypeUid = itemTypeUid;
    }

    public void setCombo(boolean combo)
    {
        this.combo = combo;
    }

    public void setRecordId(String id)
    {
        this.recordId = id;
    }

    public String getDisplayName()
    {
        return NameInitials.getLowerInitials(itemName);
    }

    public void setStockQuantity(double stockQuantity)
    {
        this.stockQuantity = stockQuantity;
    }

    public double getStockQuantity()
    {
        return stockQuantity;
    }

    public MenuItem2(MenuItem2 other)
    {
        // Copies field by field through the getters. So thumbImagePath and color arrive as empty
        // strings when null, itemTypeId arrives as ITEM_TYPE_OTHER when empty, and customizations
        // arrive already parsed from other's js_cus, while js_cus itself is not copied.
        // customizations and extraData are shared references, not clones. Fields not assigned
        // here, such as the transient combo-choice state, keep their initial values.
        this.itemId = other.getItemId();
        this.itemName = other.getItemName();
        this.otsPrice = other.getOtsPrice();
        this.otsTax = other.getOtsTax();
        this.taPrice = other.getTaPrice();
        this.taTax = other.getTaTax();
        this.timeSaleHourDay = other.getTimeSaleHourDay();
        this.timeSaleDateWeek = other.getTimeSaleDateWeek();
        this.itemTypeId = other.getItemTypeId();
        this.itemTypeName = other.getItemTypeName();
        this.itemClassId = other.getItemClassId();
        this.itemClassName = other.getItemClassName();
        this.unitUid = other.getUnitUid();
        this.recordId = other.getRecordId();
        this.description = other.getDescription();
        this.eatWith = other.getEatWithValue();
        this.thumbImagePath = other.getThumbImagePath();
        this.imagePath = other.getImagePath();
        this.color = other.getColor();
        this.active = other.getActive();
        this.itemIdMapping = other.getItemIdMapping();
        this.sort = other.getSortOrder();
        this.stockQuantity = other.getStockQuantity();
        this.cityUid = other.getCityUid();
        this.cityName = other.getCityName();
        this.stock = other.getStock();
        this.customizations = other.getCustomizations();
        this.customizationUid = other.getCustomizationUid();
        this.unitName = other.getUnitName();
        this.stateChangePrice = other.getStateChangePrice();
        this.storeUid = other.getStoreUid();
        this.applyWithStore = other.getApplyWithStore();
        this.brandUid = other.getBrandUid();
        this.companyUid = other.getCompanyUid();
        this.itemTypeUid = other.getItemTypeUid();
        this.promotionId = other.getPromotionId();
        this.combo = other.isCombo();
        this.choseItem = other.isChoseItem();
        this.createdBy = other.getCreatedBy();
        this.updatedBy = other.getUpdatedBy();
        this.extraData = other.getExtraData();
        this.secondaryUnitUid = other.getSecondaryUnitId();
        this.secondaryUnitName = other.getSecondaryUnitName();
        this.quantity = other.getQuantity();
        this.discountComboItem = other.getDiscountComboItem();
    }

    /**
     * Extra data given as JSON, as a package stores it.
     */
    public void setExtraData(String json)
    {
        // Overloads setExtraData(ItemExtras), so a bare null argument does not compile until it is
        // cast to one of the two types.
        setExtraDataFromJson(json);
    }

    // Other names used by the screens.

    public CustomizationOptions getCustomization()
    {
        return getCustomizations();
    }

    public String getId()
    {
        // Returns itemId (item_id), not recordId (id).
        return itemId;
    }

    public String getName()
    {
        return itemName;
    }

    public String getImageUrl()
    {
        return imagePath;
    }

    public double getPriceFor(String sourceUid)
    {
        return getPriceForSource(sourceUid);
    }

    public boolean isVirtual()
    {
        return isVirtualItem();
    }

    public boolean isPackageItem()
    {
        return isCombo();
    }

    /**
     * Buffet items can be up-sized to another buffet.
     */
    public boolean hasUpSize()
    {
        ArrayList upSizeItems = getUpSizeItems();
        // Needs both the buffet flag and a non-empty up-size list, whereas getUpSizeItem checks
        // only the list.
        return isBuffetItem() && upSizeItems != null && upSizeItems.size() > 0;
    }

    /**
     * Id of the first buffet this item can be up-sized to, null when there is none.
     */
    public String getUpSizeItem()
    {
        ArrayList upSizeItems = getUpSizeItems();
        // The element is cast to String, matching the string list read from up_size_buffet.
        return upSizeItems == null || upSizeItems.isEmpty() ? null : (String) upSizeItems.get(0);
    }

    // State of an item shown as a choice of a combo; none of it is stored.

    /**
     * Price of a combo choice not taken from the menu yet.
     */
    public static double PRICE_UNSET = -1;

    /**
     * These three are transient, so Java serialization skips them. After Java deserialization they
     * hold 0 and null rather than PRICE_UNSET, because field initializers do not run then.
     */
    private transient double price = PRICE_UNSET;
    private transient double basePrice = PRICE_UNSET;
    private transient MenuItem2 linkedItem;

    public double getPrice()
    {
        // Returns PRICE_UNSET (-1) as it is when no price was set, unlike getBasePrice, which
        // falls back.
        return price;
    }

    public void setPrice(double price)
    {
        this.price = price;
    }

    /**
     * Price the choice was given, or the menu price when none was.
     */
    public double getBasePrice()
    {
        // The sentinel is checked by exact equality. With basePrice unset and taPrice 45 the
        // result is 45, and setting basePrice to -1 is the same as leaving it unset.
        return basePrice == PRICE_UNSET ? taPrice : basePrice;
    }

    public void setBasePrice(double basePrice)
    {
        this.basePrice = basePrice;
    }

    /**
     * The menu item behind a combo choice.
     */
    public MenuItem2 getLinkedItem()
    {
        return linkedItem;
    }

    public void setLinkedItem(MenuItem2 linkedItem)
    {
        this.linkedItem = linkedItem;
    }

    /**
     * 1 when a tap adds the item at once, 0 when its details are asked first.
     */
    public int getSelectMode()
    {
        // Backed by the chose_item flag. setSelectMode stores true only for 1, so a mode of 2
        // reads back as 0.
        return choseItem ? 1 : 0;
    }

    public void setSelectMode(int selectMode)
    {
        this.choseItem = selectMode == 1;
    }

    /**
     * Secondary unit the item can also be sold in; empty when it has none.
     */
    public String getUnitCode()
    {
        return getSecondaryUnitId();
    }

    /**
     * The unit the item is sold in, from the cached units; a unit carrying only the item's unit
     * name when it is not cached.
     */
    public ProductUnit getUnit()
    {
        // Looks the unit up by unitUid through App's getNetBussiness(). On a miss, each call
        // builds a fresh ProductUnit holding only the id and the item's unit name, which is not
        // stored back, so repeated calls return different objects.
        ProductUnit unit = App.getInstance().getNetBussiness().getUnit(unitUid);
        if (unit == null)
        {
            unit = new ProductUnit();
            unit.setId(unitUid);
            unit.setUnitName(getUnitName());
        }
        return unit;
    }
}
