/*
 * Holds one ordered line of a sale together with its toppings, each topping a SaleItem that may
 * carry sub-toppings, plus kitchen, table and timing data serialized under Gson names. Line totals
 * come from the inherited price, quantity and discount fields: recalculateTotals and computeTotal
 * set amount from quantity × price less the line discount, then add the toppings' totals into
 * amountAllTopping. Topping quantities follow the line quantity through updateItemAmounts unless
 * notUpdateQuantop is 1, and loadToppings rebuilds the per-unit raw quantities when toppings are
 * read back from JSON. The total and sum methods call ensureToppings first, so a null list counts
 * as empty there.
 */
package com.norrevik.fabipda.model.sale;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.model.item.MenuItem2;
import com.norrevik.fabipda.model.promotion.Promotion;
import com.norrevik.fabipda.util.IdGenerator;
import com.norrevik.fabipda.util.MoneyFormat;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class DmSaleDetail extends SaleLine {
    @SerializedName("sort_index")
    private int sortIndex;

    @SerializedName("split_order")
    private boolean splitOrder = false;

    /**
     * Serialized as is_printed; isNoteLocked and isConfirmed treat any value above 0 as true,
     * while getPrintStatus and getState return the count unchanged.
     */
    @SerializedName("is_printed")
    private int printedCount = 0;

    @SerializedName("sub_quantity")
    private int subQuantity = 0;

    /**
     * A new line starts as COOKING; isCanceled checks for the exact value CANCEL.
     */
    @SerializedName("status")
    public String status = "COOKING";
    @SerializedName("request_kds_before_del")
    public int requestKdsBeforeDel = 0;
    /**
     * Can become null through setToppings or loadToppings; ensureToppings turns a null list back
     * into an empty one before most reads.
     */
    @SerializedName("toppings")
    private ArrayList<SaleItem> toppings = new ArrayList<>();

    @SerializedName("start_date")
    private long startDate;

    @SerializedName("is_order_o2o")
    public boolean orderO2o;
    @SerializedName("last_time_service")
    private long lastTimeService;

    @SerializedName("table_id")
    private String tableId;
    @SerializedName("employee_name")
    private String employeeName;

    @SerializedName("table_name")
    private String tableName;

    /**
     * Stamps the line with the device's local hour and minute and a fresh SD_ id; Gson also builds
     * objects through this no-arg constructor, and any values present in the JSON then replace
     * these.
     */
    public DmSaleDetail() {
        Calendar calendar = Calendar.getInstance();
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        generateSaleDetailId();
    }

    public void setOrderO2o(boolean orderO2o) {
        this.orderO2o = orderO2o;
    }

    /**
     * Sets each topping's quantity from its per-unit raw quantity. When notUpdateQuantop is 1 the
     * raw value is used as is; any other value, including 0, multiplies it by the line quantity,
     * e.g. raw 2 on a line of quantity 3 gives 6. distributeRawQuantity runs after each new
     * quantity is set.
     */
    public void updateItemAmounts() {
        ensureToppings();
        if (notUpdateQuantop == 1) {
            for (SaleItem item : toppings) {
                item.setQuantity(item.getRawQuantity());
                item.distributeRawQuantity();
            }
        } else {
            for (SaleItem item : toppings) {
                item.setQuantity(item.getRawQuantity() * quantity);
                item.distributeRawQuantity();
            }
        }
    }

    public void setRequestKdsBeforeDel(int requestKdsBeforeDel) {
        this.requestKdsBeforeDel = requestKdsBeforeDel;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public void setSplitOrder(boolean splitOrder) {
        this.splitOrder = splitOrder;
    }

    public void setSplitQuantity(double splitQuantity) {
        this.splitQuantity = splitQuantity;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * Takes a raw, unchecked list and stores the reference itself; a null here is replaced by
     * ensureToppings on later reads.
     */
    public void setToppings(ArrayList toppings) {
        this.toppings = toppings;
    }

    @Override
    public String toString() {
        return "DmSaleDetail{" +
                "price=" + price +
                ", itemid='" + itemId + '\'' +
                ", tranIdDetail=" + idSaleDetail +
                ", quantity=" + quantity +
                ", tranid=" + tranId +
                '}';
    }


    /**
     * Same steps as recalculateTotals except that a negative amount is left as it is. getAmountNet
     * goes through computeDiscount, so this call also rewrites the stored discountAmount.
     */
    public void computeTotal() {
        //Compute amount
        amount = MoneyFormat.roundToCurrencyDigits(getAmountNet());
        //Amount all topping
        amountAllTopping = amount + getItemsAmount();
        // Only the combined figure is clamped here; amount itself is not.
        if (amountAllTopping < 0) {
            amountAllTopping = 0;
        }

    }

    /**
     * Joins the item id and raw quantity of every topping, followed by those of its sub-toppings,
     * with no separator, so lines with the same toppings in the same order give equal strings;
     * e.g. topping A1 with sub-topping B2 gives A1, its raw quantity, B2, its raw quantity, run
     * together.
     */
    public String getToppingsSummary() {
        String ke = "";
        for (SaleItem sale : toppings) {
            ke += sale.getItemId() + sale.getRawQuantity();
            for (SaleItem subtp : (ArrayList<SaleItem>) sale.getSubToppings())
                ke += subtp.getItemId() + subtp.getRawQuantity();
        }

        return ke;
    }

    /**
     * amountAllTopping is computed from the unclamped amount before amount is raised to 0, e.g.
     * amount -5 with toppings worth 20 leaves amountAllTopping at 15 and amount at 0.
     */
    @Override
    public void recalculateTotals() {
        //Compute amount
        amount = MoneyFormat.roundToCurrencyDigits(getAmountNet());

        //Amount all topping
        amountAllTopping = amount + getItemsAmount();
        if (amountAllTopping < 0) {
            amountAllTopping = 0;
        }

        if (amount < 0) {
            amount = 0;
        }

    }

    /**
     * Acts only on a zero-priced line that has at least one topping: the rate goes onto the first
     * topping, tagged as a direct discount with the localized direct-discount name. A priced line,
     * or one without toppings, is left unchanged.
     */
    public void applyDiscountRate(double rate) {
        if (toppings.size() > 0 && price == 0) {
            SaleItem itemLine = toppings.get(0);
            itemLine.setDiscount(rate);
            itemLine.setDiscountName(App.getInstance().getString(R.string.discount_driect));
            itemLine.setPromotionId(Promotion.DISCOUNT_TYPE_DIRECT);
        }
    }

    /**
     * Same condition and tagging as applyDiscountRate, but it sets a value discount on the first
     * topping instead of a rate.
     */
    public void applyDiscountValue(double value) {
        if (toppings.size() > 0 && price == 0) {
            SaleItem itemLine = toppings.get(0);
            itemLine.setDiscountValuesAmount(value);
            itemLine.setDiscountName(App.getInstance().getString(R.string.discount_driect));
            itemLine.setPromotionId(Promotion.DISCOUNT_TYPE_DIRECT);
        }
    }

    /**
     * Each call replaces idSaleDetail with a new SD_ label; the previous id is not kept.
     */
    public void generateSaleDetailId() {
        idSaleDetail = "SD_" + IdGenerator.generateLabel();
    }

    /**
     * Gives the line a new id and the current hour and minute, then gives every topping and
     * sub-topping a new code and the same hour and minute, so the whole group carries one
     * timestamp. Both fields are read from a single Calendar instance, so they cannot straddle a
     * minute change.
     */
    public void resetTimestamps() {
        generateSaleDetailId();
        Calendar calendar = Calendar.getInstance();
        this.hour = calendar.get(Calendar.HOUR_OF_DAY);
        this.minute = calendar.get(Calendar.MINUTE);

        for (SaleItem item : toppings) {
            item.generateCode();
            item.setHour(this.hour);
            item.setMinute(this.minute);
            for (SaleItem subitem : (ArrayList<SaleItem>) item.getSubToppings()) {
                subitem.generateCode();
                subitem.setMinute(this.minute);
                subitem.setHour(this.hour);
            }
        }
    }

    public void setPrintedCount(int printedCount) {
        // Intentionally empty
    }

    /**
     * Adds getTotal of the direct toppings only and returns 0 when there are none. Sub-toppings
     * are not added separately here, unlike in sumPriceOrgTotal and sumDiscountAmount.
     */
    public double getItemsAmount() {
        ensureToppings();
        double amountAll = 0;
        for (SaleItem item : toppings) {
            amountAll += item.getTotal();
        }
        return amountAll;
    }

    /**
     * Recalculates first, so the result reflects the current price, quantity and discount. It is
     * the line's own amount clamped at 0; toppings are excluded and sit in amountAllTopping.
     */
    public double getTotalAmount() {
        recalculateTotals();
        return amount;
    }

    public double getAmountAllTopping() {
        return amountAllTopping;
    }

    /**
     * Covers direct toppings only; the two sums below also walk sub-toppings.
     */
    public double sumAmountDiscountOnPrice() {
        ensureToppings();
        double sum = 0;
        for (SaleItem item : toppings) {
            sum += item.computeAmountDiscountOnPrice();
        }
        return sum;
    }

    /**
     * Adds getPriceOrgTotal of every topping and of each of its sub-toppings.
     */
    public double sumPriceOrgTotal() {
        ensureToppings();
        double sum = 0;
        for (SaleItem item : toppings) {
            sum += item.getPriceOrgTotal();
            for (SaleItem sub : (ArrayList<SaleItem>) item.getSubToppings()) {
                sum += sub.getPriceOrgTotal();
            }
        }
        return sum;
    }

    public double sumDiscountAmount() {
        ensureToppings();
        double sum = 0;
        for (SaleItem item : toppings) {
            sum += item.getDiscountAmount();
            for (SaleItem sub : (ArrayList<SaleItem>) item.getSubToppings()) {
                sum += sub.getDiscountAmount();
            }
        }
        return sum;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public int getPrintedCount() {
        return printedCount;
    }

    /**
     * Serializes only the toppings list, not the line itself; loadToppings reads the same shape
     * back.
     */
    public String toJson() {
        return App.getInstance().getGson().toJson(toppings);
    }

    public long getLastTimeService() {
        return lastTimeService;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public boolean isSplitOrder() {
        return splitOrder;
    }

    public double getSplitQuantity() {
        return splitQuantity;
    }

    public long getStartDate() {
        return startDate;
    }

    /**
     * Each topping appears as its name and formatted quantity in parentheses, then " - (note
     * label: text)" when it has a note, then its sub-toppings inside braces, and always ends with
     * a comma and space. A sub-topping with a note ends in a bare comma, one without in a comma
     * and space, e.g. topping Egg with one note-free sub-topping Salt gives Egg (q) {Salt (q), },
     * where q is each quantity. No toppings give an empty string.
     */
    public String getDescriptionText() {
        ensureToppings();
        String result = "";
        for (SaleItem item : toppings) {
            result += item.getItemName() + " (" + MoneyFormat.formatPlain(item.getQuantity()) + ")";
            if (!TextUtils.isEmpty(item.getNote())) {
                result += " - (" + App.getInstance().getResourceText(R.string.note) + ": " + item.getNote() + ")";
            }
            String subItemName = "";
            for (SaleItem subTopping : (ArrayList<SaleItem>) item.getSubToppings()) {
                if (!TextUtils.isEmpty(subTopping.getNote())) {
                    subItemName += subTopping.getItemName() + " (" + MoneyFormat.formatPlain(subTopping.getQuantity()) + ") - (" + App.getInstance().getResourceText(R.string.note)
                            + ": " + subTopping.getNote() + "),";
                }else {
                    subItemName += subTopping.getItemName() + " (" + MoneyFormat.formatPlain(subTopping.getQuantity()) + "), ";
                }
            }
            // Braces appear only when at least one sub-topping produced text.
            if (!TextUtils.isEmpty(subItemName)) {
                result += " {" + subItemName + "}";
            }
            result += ", ";
        }
        return result;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Returns the live list, not a copy, so a caller that adds to it changes the line.
     */
    public ArrayList<SaleItem> ensureToppings() {
        if (toppings == null) {
            toppings = new ArrayList<>();
        }
        return toppings;
    }

    /**
     * Returns the last five characters of tranId, e.g. ABC1234567 gives 34567. A null id, or one
     * shorter than five characters, throws inside the try and yields an empty string.
     */
    public String getShortTranId() {
        String getTranId = "";
        try {
            int length = tranId.length();
            getTranId = tranId.substring(length - 5, length);
        } catch (Exception ignored) {
        }
        return getTranId;
    }

    public boolean isLastTimeServiceLong() {
        if (lastTimeService == 0) return false;
        return lastTimeService >= 123;
    }

    public boolean isOrderO2o() {
        return orderO2o;
    }

    public boolean hasSplitQuantity() {
        return splitQuantity > 0;
    }

    public boolean hasDiscountOnPrice() {
        for (SaleItem item : toppings) {
            if (item.getBaseRate() > 0) {
                return true;
            }
        }
        return false;
    }

    public void setEmployeeName(String employeeName) {
        this.employeeName = employeeName;
    }

    /**
     * Replaces the toppings with the parsed list and fills a missing per-unit quantity as topping
     * quantity divided by line quantity, e.g. 6 on a line of 3 gives raw 2, the inverse of
     * updateItemAmounts, so the line quantity must be set first. Failures are printed and
     * swallowed: if parsing throws, the old toppings stay, and if it yields null the list stays
     * null until ensureToppings replaces it.
     */
    public void loadToppings(String stringJson) {
        try {
            Type listTpingItems = new TypeToken<List<SaleItem>>() {
            }.getType();
            toppings = App.getInstance().getGson().fromJson(stringJson, listTpingItems);
            for (SaleItem tp : toppings) {
                if (tp.getRawQuantity() == 0) {
                    tp.setRawQuantity(tp.getQuantity() / quantity);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setLastTimeService(long lastTimeService) {
        this.lastTimeService = lastTimeService;
    }

    // Names used by SaleOrder for the line and its toppings (sub items).

    public ArrayList<SaleItem> getSubItems() {
        return ensureToppings();
    }

    public double getSubItemsOriginAmount() {
        return sumPriceOrgTotal();
    }

    public double getSubItemsDiscountDetailAmount() {
        return sumDiscountAmount();
    }

    public double getSubItemsDiscountPriceAmount() {
        return sumAmountDiscountOnPrice();
    }

    /**
     * The line's own amount after its discount.
     */
    public double getDiscountBaseAmount() {
        return amount;
    }

    /**
     * Amount of all toppings with their sub-toppings, after their discounts.
     */
    public double getSubItemsDiscountBaseAmount() {
        return getItemsAmount();
    }

    public void recalculate() {
        recalculateTotals();
    }

    /**
     * Net amount of the line with its toppings and their sub toppings, each after its own share of
     * the bill amounts (see SaleOrder.sumCostBase, which adds their detail discounts back).
     */
    @Override
    public double getNetAmount() {
        double sum = super.getNetAmount();
        for (SaleItem item : ensureToppings()) {
            sum += item.getNetAmount();
            for (SaleItem sub : item.getSubToppings()) {
                sum += sub.getNetAmount();
            }
        }
        return sum;
    }

    /**
     * The line's own net amount: toppings are weighted for the voucher share on their own.
     */
    @Override
    public double getVoucherBaseAmount() {
        return super.getNetAmount();
    }

    /**
     * Code of the ordered item; empty for a line without an item.
     */
    public String getOrderCode() {
        return itemId;
    }

    public boolean isCanceled() {
        return "CANCEL".equals(status);
    }

    /**
     * A note printed on a kitchen ticket is kept as it is.
     */
    public boolean isNoteLocked() {
        return printedCount > 0;
    }

    public int isRequestKdsBeforeDel() {
        return requestKdsBeforeDel;
    }

    public ArrayList<SaleItem> getToppings() {
        return ensureToppings();
    }

    public int getToppingCount() {
        return ensureToppings().size();
    }

    public boolean hasToppings() {
        return ensureToppings().size() > 0;
    }

    /**
     * Amount of all toppings with their sub-toppings.
     */
    public double getToppingAmount() {
        return getItemsAmount();
    }

    public double getToppingDiscountAmount() {
        return sumDiscountAmount();
    }

    public double getDetailAmount() {
        return getTotalAmount();
    }

    /**
     * A combo line has the combo item type, or "CB" once its parts are chosen.
     */
    public boolean isCombo() {
        return "CB".equals(itemTypeId) || MenuItem2.COMBOS_ID.equals(itemTypeId);
    }

    public boolean isPackage() {
        return isCombo();
    }

    /**
     * Both of these setters write the same field as setItemTypeId, so whichever is called last
     * wins.
     */
    public void setItemType(String itemType) {
        setItemTypeId(itemType);
    }

    public void setSaleType(String saleType) {
        setItemTypeId(saleType);
    }

    /**
     * Number of times the line was sent to the kitchen; 0 while it is still new.
     */
    public int getPrintStatus() {
        return printedCount;
    }

    public int getState() {
        return printedCount;
    }

    public boolean isConfirmed() {
        return printedCount > 0;
    }

    public void resetDetailId() {
        generateSaleDetailId();
    }

    /**
     * Toppings follow the line quantity again, see updateItemAmounts.
     */
    public void updatePrice() {
        updateItemAmounts();
    }

    public void updateAmount() {
        recalculateTotals();
    }

    public void updateTotals() {
        recalculateTotals();
    }

    public void calculate() {
        recalculateTotals();
    }

    public String getSaleNote() {
        return note;
    }

    /**
     * The chosen toppings as text.
     */
    public String getItemNote() {
        return getDescriptionText();
    }

    /**
     * Time of the last change made to the line on this device; not sent with the sale.
     */
    private transient long lastChange;

    public long getLastChange() {
        return lastChange;
    }

    public void setLastChange(long lastChange) {
        this.lastChange = lastChange;
    }

    /**
     * Uses wall-clock milliseconds since the epoch.
     */
    public void markModified() {
        lastChange = System.currentTimeMillis();
    }

    /**
     * Table area shown with the line on the KDS screens; not stored.
     */
    private transient String areaName;

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    /**
     * Time the line was ordered.
     */
    public void setOrderTime(long orderTime) {
        // Stored in startDate, which is serialized as start_date and returned by getStartDate.
        this.startDate = orderTime;
    }
}
