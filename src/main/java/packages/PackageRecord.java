/*
 * Holds one combo as Gson reads it from the package sync: plain getters and setters over the
 * annotated fields, plus item-style getters that return the same fields. Two JSON text fields are
 * parsed on demand, packageDetail into the combo's choice groups and extraData into item extras,
 * and each parse runs anew on every call with no cache. Four checks decide whether the combo can
 * be sold now and here: by order source, by date range with day and hour masks, by store, and by
 * brand, the last two against App's current device. The checks are independent, so a caller that
 * needs all of them must call each one.
 */
package packages;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.model.customization.CustomizationOptions;
import com.norrevik.fabipda.model.item.ItemExtras;
import com.norrevik.fabipda.model.item.ItemPrice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

import app.device.DeviceInfo;

/**
 * Combo (package) record from the DM_PACKAGE table and the package sync. The menu code reads it
 * as a combo item, so it also answers to item-style names (getItemId, getItemName, getTaPrice ...).
 */
public class PackageRecord implements Serializable {
    @SerializedName("id")
    private String id;
    @SerializedName("package_id")
    private String packageId;
    @SerializedName("package_name")
    private String packageName;
    @SerializedName("ta_value")
    private double taValue;
    @SerializedName("ots_value")
    private double otsValue;
    @SerializedName("vat_tax_rate")
    private double vatTaxRate;
    /**
     * Compared directly with System.currentTimeMillis in isWithinSaleTime, so both ends are epoch
     * milliseconds; toDate is inclusive to the millisecond.
     */
    @SerializedName("from_date")
    private long fromDate;
    @SerializedName("to_date")
    private long toDate;
    /**
     * Bit mask read in isWithinSaleTime; hours 0 to 23 need at most bit 23, which fits in the int.
     */
    @SerializedName("time_sale_hour_day")
    private int timeSaleHourDay;
    /**
     * Calendar numbers Sunday as 1 through Saturday as 7, so only bits 1 to 7 are used and bit 0
     * never matches.
     */
    @SerializedName("time_sale_date_week")
    private int timeSaleDateWeek;
    @SerializedName("description")
    private String description;
    /**
     * JSON text, not an object; getCustomizations turns it into choice groups on each call.
     */
    @SerializedName("package_detail")
    private String packageDetail;
    /**
     * Kept as read from the sync; none of the checks in this class reads it, so a caller that
     * filters out inactive packages must do so itself.
     */
    @SerializedName("active")
    private int active;
    @SerializedName("sort")
    private int sort;
    @SerializedName("image_path")
    private String imagePath;
    @SerializedName("image_path_thumb")
    private String imagePathThumb;
    @SerializedName("item_color")
    private String itemColor;
    @SerializedName("brand_uid")
    private String brandUid;
    @SerializedName("store_uid")
    private String storeUid;
    @SerializedName("company_uid")
    private String companyUid;
    /**
     * Also JSON text; parseExtras reads the per-source prices from it for isAvailableFor.
     */
    @SerializedName("extra_data")
    private String extraData;
    @SerializedName("promotion_uid")
    private String promotionUid;
    @SerializedName("promotion_id")
    private String promotionId;
    @SerializedName("promotion_name")
    private String promotionName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public double getTaValue() {
        return taValue;
    }

    public void setTaValue(double taValue) {
        this.taValue = taValue;
    }

    public double getOtsValue() {
        return otsValue;
    }

    public void setOtsValue(double otsValue) {
        this.otsValue = otsValue;
    }

    public double getVatTaxRate() {
        return vatTaxRate;
    }

    public void setVatTaxRate(double vatTaxRate) {
        this.vatTaxRate = vatTaxRate;
    }

    public long getFromDate() {
        return fromDate;
    }

    public void setFromDate(long fromDate) {
        this.fromDate = fromDate;
    }

    public long getToDate() {
        return toDate;
    }

    public void setToDate(long toDate) {
        this.toDate = toDate;
    }

    public int getTimeSaleHourDay() {
        return timeSaleHourDay;
    }

    public void setTimeSaleHourDay(int timeSaleHourDay) {
        this.timeSaleHourDay = timeSaleHourDay;
    }

    public int getTimeSaleDateWeek() {
        return timeSaleDateWeek;
    }

    public void setTimeSaleDateWeek(int timeSaleDateWeek) {
        this.timeSaleDateWeek = timeSaleDateWeek;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPackageDetail() {
        return packageDetail;
    }

    public void setPackageDetail(String packageDetail) {
        this.packageDetail = packageDetail;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImagePathThumb() {
        return imagePathThumb;
    }

    public void setImagePathThumb(String imagePathThumb) {
        this.imagePathThumb = imagePathThumb;
    }

    public String getItemColor() {
        return itemColor;
    }

    public void setItemColor(String itemColor) {
        this.itemColor = itemColor;
    }

    public String getBrandUid() {
        return brandUid;
    }

    public void setBrandUid(String brandUid) {
        this.brandUid = brandUid;
    }

    public String getStoreUid() {
        return storeUid;
    }

    public void setStoreUid(String storeUid) {
        this.storeUid = storeUid;
    }

    public String getCompanyUid() {
        return companyUid;
    }

    public void setCompanyUid(String companyUid) {
        this.companyUid = companyUid;
    }

    /**
     * The extra data JSON as stored in the EXTRA_DATA column.
     */
    public String getExtraData() {
        return extraData;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    public String getPromotionUid() {
        return promotionUid;
    }

    public void setPromotionUid(String promotionUid) {
        this.promotionUid = promotionUid;
    }

    public String getPromotionId() {
        return promotionId;
    }

    public void setPromotionId(String promotionId) {
        this.promotionId = promotionId;
    }

    public String getPromotionName() {
        return promotionName;
    }

    public void setPromotionName(String promotionName) {
        this.promotionName = promotionName;
    }

    // Item-style names used when the package is shown as a combo item.

    public String getItemId() {
        // The alias getters read the same fields as the package getters, so a setter call changes
        // both names at once; there are no alias setters.
        return packageId;
    }

    public String getItemName() {
        return packageName;
    }

    public double getTaPrice() {
        return taValue;
    }

    public double getOtsPrice() {
        return otsValue;
    }

    public double getTax() {
        return vatTaxRate;
    }

    public String getColor() {
        return itemColor;
    }

    public String getThumbImagePath() {
        return imagePathThumb;
    }

    /**
     * The package detail parsed as the combo's choice groups; null when it is empty or unreadable.
     */
    public CustomizationOptions getCustomizations() {
        // An empty or null detail returns null before Gson is used; any parse failure is printed
        // and also yields null, so callers cannot tell a missing detail from an unreadable one.
        if (TextUtils.isEmpty(packageDetail)) {
            return null;
        }
        try {
            return App.getInstance().getGson().fromJson(packageDetail, CustomizationOptions.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Follows the same rule as getCustomizations, null when empty and null on error, and is
     * private because only isAvailableFor uses it.
     */
    private ItemExtras parseExtras() {
        if (TextUtils.isEmpty(extraData)) {
            return null;
        }
        try {
            return App.getInstance().getGson().fromJson(extraData, ItemExtras.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same rule as MenuItem2.isAvailableFor: without per-source prices the package is sold to
     * every source, otherwise only to the listed ones. An empty source is always allowed.
     */
    public boolean isAvailableFor(String sourceUid) {
        // Worked case: with prices for sources S1 and S2, S2 returns true and S3 returns false;
        // with unreadable extra data the parse gives null and the package is allowed.
        if (TextUtils.isEmpty(sourceUid)) {
            return true;
        }
        ItemExtras extras = parseExtras();
        if (extras == null) {
            return true;
        }
        ArrayList<ItemPrice> priceBySource = extras.getPriceBySource();
        if (priceBySource == null || priceBySource.size() == 0) {
            return true;
        }
        for (ItemPrice itemPrice : priceBySource) {
            // Calling equals on sourceUid means a price entry with a null source id does not
            // throw; it simply does not match.
            if (sourceUid.equals(itemPrice.getSourceId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The date range (0 means open) must hold today, then the day and hour masks are checked the
     * same way as for menu items: bit N of the day mask for DAY_OF_WEEK N, bit N of the hour mask
     * for HOUR_OF_DAY N, and a zero mask does not restrict.
     */
    public boolean isWithinSaleTime() {
        long now = System.currentTimeMillis();
        // Example: fromDate 1000 and toDate 2000 accept a now from 1000 to 2000, both ends
        // included; a toDate of 0 leaves the end open.
        if (fromDate > 0 && now < fromDate) {
            return false;
        }
        if (toDate > 0 && now > toDate) {
            return false;
        }
        Calendar calendar = Calendar.getInstance();
        // Math.pow on a small power of two is exact, so the cast loses nothing. Monday is
        // DAY_OF_WEEK 2 and gives 4, so a Monday-to-Friday mask is 4+8+16+32+64 = 124.
        long dayOfWeek = (long) Math.pow(2, calendar.get(Calendar.DAY_OF_WEEK));
        if (timeSaleDateWeek != 0 && (dayOfWeek & timeSaleDateWeek) == 0) {
            return false;
        }
        // At 14:05, HOUR_OF_DAY is 14, which gives 16384; a mask of 0 allows every hour, otherwise
        // bit 14 must be set. Calendar.getInstance uses the device's default time zone.
        long hourOfDay = (long) Math.pow(2, calendar.get(Calendar.HOUR_OF_DAY));
        return timeSaleHourDay == 0 || (hourOfDay & timeSaleHourDay) > 0;
    }

    /**
     * A package without a store is sold in every store of the brand; otherwise only in its own.
     */
    public boolean isStoreAllowed() {
        // A missing device counts as a match, so until a device is known a package for any store
        // passes.
        DeviceInfo device = App.getInstance().getDevice();
        return TextUtils.isEmpty(storeUid) || device == null || storeUid.equals(device.getStoreUid());
    }

    /**
     * A package without a brand is sold on every device; otherwise only on the brand's devices.
     */
    public boolean isPosAllowed() {
        DeviceInfo device = App.getInstance().getDevice();
        // Same rule as isStoreAllowed but for the brand, so a package with both uids set passes
        // only when the caller runs both checks and both succeed.
        return TextUtils.isEmpty(brandUid) || device == null || brandUid.equals(device.getBrandUid());
    }
}
