/*
 * Carries one priced line of a sale: identifiers, item type, quantities and units, the line's own
 * discount, and the bill-level amounts spread onto it (extra discount, service charge, shipping,
 * voucher, commission, partner marketing), all serialized under fixed Gson names. Values build up
 * in steps: computeDiscount turns discount or discountValuesAmount into discountAmount,
 * getAmountNet subtracts that from quantity × price, and a subclass's recalculateTotals stores the
 * result in amount. The VAT methods then tax amount less the extra discount plus service charge
 * and partner marketing, and getSubtotalWithTax and getNetAmount add these pieces back up. The
 * base recalculateTotals does nothing, so amount stays as set until a subclass or setAmount
 * changes it.
 */
package com.norrevik.fabipda.model.sale;

import android.text.TextUtils;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.model.item.MenuItem2;
import com.norrevik.fabipda.model.store.StoreSettings;
import com.norrevik.fabipda.util.MoneyFormat;
import com.norrevik.fabipda.util.NameInitials;
import com.norrevik.fabipda.util.Utilities;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class SaleLine implements Serializable {
    @SerializedName("id_root_detail")
    private String idRootDetail;
    @SerializedName("id_sale_detail")
    protected String idSaleDetail;
    @SerializedName("tran_id")
    protected String tranId;
    @SerializedName("item_name")
    protected String itemName;

    @SerializedName("item_id_mapping")
    protected String itemIdMapping = "";

    @SerializedName("item_id")
    protected String itemId;
    /**
     * Fraction of the line value where 1 means 100%; computeDiscount caps it at 1 and uses
     * discountValuesAmount only while this is 0 or below.
     */
    @SerializedName("discount")
    protected double discount;
    @SerializedName("discount_amount")
    protected double discountAmount;

    @SerializedName("discount_name")
    protected String discountName;
    @SerializedName("item_type_name")
    protected String itemTypeName = "";

    /**
     * Defaults to ITEM_TYPE_OTHER, which setItemInfo shows under the localized un_category name.
     */
    @SerializedName("item_type_id")
    protected String itemTypeId = "ITEM_TYPE_OTHER";
    @SerializedName("item_class_name")
    protected String itemClassName;

    @SerializedName("item_class_id")
    protected String itemClassId = "ITEM_TYPE_OTHER";

    @SerializedName("hour")
    protected int hour;

    @SerializedName("minute")
    protected int minute;

    @SerializedName("price")
    protected double price;

    @SerializedName("price_org")
    protected double priceOrg;

    /**
     * Kept to 4 decimal places when set through setQuantity; direct field writes by subclasses or
     * by Gson are not rounded.
     */
    @SerializedName("quantity")
    protected double quantity;

    @SerializedName("unit_id")
    protected String unitId = "";

    @SerializedName("quantity_secondary")
    protected double quantitySecondary;

    @SerializedName("unit_id_secondary")
    protected String unitIdSecondary;

    @SerializedName("note")
    protected String note = "";

    @SerializedName("amount")
    protected double amount;

    /**
     * Written by DmSaleDetail's computeTotal and recalculateTotals as amount plus the toppings'
     * totals.
     */
    @SerializedName("amount_all_topping")
    protected double amountAllTopping;

    @SerializedName("promotion_id")
    protected String promotionId;

    @SerializedName("amount_discount_on_price")
    protected double amountDiscountOnPrice;

    @SerializedName("discount_vat_amount")
    protected double discountVatAmount;

    /**
     * Fraction, e.g. 0.1 for 10%; a negative value makes computeVatTax, computeVatTaxReverse and
     * computeVatTaxInclusive return 0.
     */
    @SerializedName("vat_tax_rate")
    protected double vatTaxRate;

    @SerializedName("vat_tax_amount")
    protected double vatTaxAmount = 0;
    /**
     * Written by both computeVatTaxReverse and computeVatTaxInclusive with different formulas, so
     * whichever ran last decides what it holds.
     */
    @SerializedName("vat_tax_reverse_amount")
    protected double vatTaxReverseAmount = 0;


    @SerializedName("discount_extra_amount")
    protected double discountExtraAmount;
    @SerializedName("service_charge_amount")
    protected double serviceChargeAmount;

    @SerializedName("ship_fee_amount")
    protected double shipFeeAmount;
    @SerializedName("voucher_amount")
    protected double voucherAmount;
    @SerializedName("commission_amount")
    protected double commissionAmount;
    @SerializedName("quantity_done")
    protected double quantityDone;
    @SerializedName("quantity_print_temp")
    protected double quantityPrintTemp;
    @SerializedName("partner_marketing_amount")
    protected double partnerMarketingAmount;
    /**
     * 1 keeps topping quantities per unit instead of scaling them with the line quantity, see
     * DmSaleDetail.updateItemAmounts.
     */
    @SerializedName("not_update_quantop")
    protected int notUpdateQuantop;
    @SerializedName("parent_id")
    protected String parentId;

    @SerializedName("time_cooking")
    private long timeCooking;

    @SerializedName("is_eat_with")
    protected int isEatWith = 0;

    @SerializedName("is_vat")
    private int isVat = 0;

    @SerializedName("package_id")
    protected String packageId = "";

    @SerializedName("split_quantity")
    protected double splitQuantity;

    /**
     * Discount per unit of quantity, applied only when discount is 0 or below and capped at price.
     */
    @SerializedName("discount_values_amount")
    protected double discountValuesAmount;

    public String getPackageId() {
        return packageId;
    }

    public void setNotUpdateQuantop(int notUpdateQuantop) {
        this.notUpdateQuantop = notUpdateQuantop;
    }

    public double getPartnerMarketingAmount() {
        return partnerMarketingAmount;
    }


    public void setNote(String note) {
        this.note = Utilities.removeSupplementaryChars(note);
    }


    public double getPrice() {
        return price;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public double getPriceOrg() {
        return priceOrg;
    }

    public void setPartnerMarketingAmount(double partnerMarketingAmount) {
        this.partnerMarketingAmount = partnerMarketingAmount;
    }

    /**
     * Stores and returns discountAmount rounded to currency digits. Rate branch: 0.15 on 2 × 50
     * gives 0.15 × 100 = 15, and a rate of 1.5 is cut to 1, taking the full 100. Value branch: 12
     * off each unit at price 10 is cut to 10, so 3 units give 30. With both inputs at 0 the result
     * is 0.
     */
    public double computeDiscount() {
        // Percentage discount (capped at 100%) or per-unit value discount (capped at price)
        double rate = discount;
        double base;
        if (rate > 0) {
            if (rate > 1) {
                rate = 1;
            }
            base = quantity * price;
        } else {
            rate = discountValuesAmount;
            if (rate > price) {
                rate = price;
            }
            base = quantity;
        }
        setDiscountAmount(rate * base);
        return discountAmount;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    /**
     * Taxes amount less discountExtraAmount plus serviceChargeAmount and partnerMarketingAmount;
     * ship fee, voucher and commission play no part. E.g. 100 − 10 + 5 + 0 at rate 0.1 gives 9.5
     * before rounding, which is both stored in vatTaxAmount and returned.
     */
    public double computeVatTax() {
        if (vatTaxRate < 0) {
            vatTaxAmount = 0;
            return 0;
        }
        setVatTaxAmount(MoneyFormat.roundToCurrencyDigits((amount - discountExtraAmount + serviceChargeAmount + partnerMarketingAmount) * vatTaxRate));
        return vatTaxAmount;
    }

    public void setPriceOrg(double priceOrg) {
        this.priceOrg = priceOrg;
    }

    /**
     * Acts only under the store's VAT type 5 setting: it multiplies the given VAT figure by the
     * store's current discount value for this line's rate and stores the product. Otherwise it
     * returns 0 and leaves discountVatAmount as it was. The app data store must already have store
     * settings loaded.
     */
    public double computeDiscountVat(double vatTaxInclusiveAmountEach) {
        StoreSettings storeSettings = App.getInstance().getDataStore().getStoreSettings();
        if (storeSettings.isVatType5()) {
            double discountVatAmount = vatTaxInclusiveAmountEach * storeSettings.getCurrentDiscountValue(vatTaxRate);
            setDiscountVatAmount(discountVatAmount);
            return discountVatAmount;
        }
        return 0;
    }

    public void setPromotionId(String promotionId) {
        this.promotionId = promotionId;
    }

    /**
     * Treats the same base as VAT-inclusive and extracts the tax inside it: base 110 at rate 0.1
     * gives 110 − 110 / 1.1 = 10.
     */
    public double computeVatTaxReverse() {
        if (vatTaxRate < 0) {
            vatTaxReverseAmount = 0;
            return 0;
        } else {
            double totalAmount = amount - discountExtraAmount + serviceChargeAmount + partnerMarketingAmount;
            vatTaxReverseAmount = MoneyFormat.roundToCurrencyDigits(totalAmount - totalAmount / (vatTaxRate + 1));
            return vatTaxReverseAmount;
        }
    }

    public void setQuantity(double quantity) {
        this.quantity = MoneyFormat.roundTo(quantity, 4);
    }

    /**
     * Writes the same field as computeVatTaxReverse but multiplies the base by the rate, so base
     * 110 at 0.1 stores 11 rather than 10. That figure then goes to computeDiscountVat, which
     * changes discountVatAmount only under VAT type 5.
     */
    public double computeVatTaxInclusive() {
        if (vatTaxRate < 0) {
            vatTaxReverseAmount = 0;
            return 0;
        } else {
            vatTaxReverseAmount = MoneyFormat.roundToCurrencyDigits((amount - discountExtraAmount + serviceChargeAmount + partnerMarketingAmount) * vatTaxRate);
            computeDiscountVat(vatTaxReverseAmount);
            return vatTaxReverseAmount;
        }
    }

    public void setQuantityPrintTemp(double quantityPrintTemp) {
        this.quantityPrintTemp = quantityPrintTemp;
    }

    public String getPromotionId() {
        return promotionId;
    }


    public void setQuantitySecondary(double quantitySecondary) {
        this.quantitySecondary = quantitySecondary;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setServiceChargeAmount(double serviceChargeAmount) {
        this.serviceChargeAmount = serviceChargeAmount;
    }

    public double getQuantityPrintTemp() {
        return quantityPrintTemp;
    }

    public void setShipFeeAmount(double shipFeeAmount) {
        this.shipFeeAmount = shipFeeAmount;
    }

    public double getQuantitySecondary() {
        return quantitySecondary;
    }

    public void setTimeCooking(long timeCooking) {
        this.timeCooking = timeCooking;
    }

    public double getAmount() {
        return amount;
    }

    public void setTranId(String tranId) {
        this.tranId = tranId;
    }

    public double getServiceChargeAmount() {
        return serviceChargeAmount;
    }

    /**
     * Copies type, class and cooking time from the menu item, overwriting earlier values; for the
     * ITEM_TYPE_OTHER type the item's own type name is replaced by the localized un_category text.
     */
    public void setItemInfo(MenuItem2 item) {
        itemTypeId = item.getItemTypeId();
        itemTypeName = item.getItemTypeName();
        itemClassName = item.getItemClassName();
        itemClassId = item.getItemClassId();
        timeCooking = item.getTimeCooking();
        if ("ITEM_TYPE_OTHER".equals(itemTypeId)) {
            setItemTypeName(App.getInstance().getResourceText(R.string.un_category));
        }
    }

    public double getShipFeeAmount() {
        return shipFeeAmount;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public String getItemNameDisplay() {
        return NameInitials.getLowerInitials(itemName);
    }

    public void setUnitIdSecondary(String unitIdSecondary) {
        this.unitIdSecondary = unitIdSecondary;
    }

    public long getTimeCooking() {
        return timeCooking;
    }

    public void setVatTaxReverseAmount(double vatTaxReverseAmount) {
        this.vatTaxReverseAmount = vatTaxReverseAmount;
    }

    public String getTranId() {
        return tranId;
    }

    public void setVatTaxAmount(double vatTaxAmount) {
        this.vatTaxAmount = vatTaxAmount;
    }

    public String getUnitId() {
        return unitId;
    }

    public void setVatTaxRate(double vatTaxRate) {
        this.vatTaxRate = vatTaxRate;
    }

    public String getUnitIdSecondary() {
        return unitIdSecondary;
    }

    public void setVoucherAmount(double voucherAmount) {
        this.voucherAmount = voucherAmount;
    }

    public double getVatTaxReverseAmount() {
        return vatTaxReverseAmount;
    }

    public void recalculateTotals() {

    }

    public double getVatTaxAmount() {
        return vatTaxAmount;
    }

    public double getVatTaxRate() {
        return vatTaxRate;
    }

    public double getVoucherAmount() {
        return voucherAmount;
    }

    /**
     * False for a null or empty package id and for one starting with C*, e.g. C*12 gives false and
     * P12 gives true.
     */
    public boolean hasPackageId() {
        if (TextUtils.isEmpty(packageId) || packageId.startsWith("C*")) {
            return false;
        }
        return true;
    }


    /**
     * Goes through computeDiscount, so reading the net amount also rewrites discountAmount; e.g. 2
     * × 50 with a 0.1 rate gives 100 − 10 = 90.
     */
    protected double getAmountNet() {
        return quantity * price - computeDiscount();
    }


    /**
     * itemId must be non-null, since startsWith is called on it directly.
     */
    public boolean isCustomSale() {
        return itemId.startsWith("CUSTOMESALE");
    }

    /**
     * Markdown from the original price: priceOrg 60, price 50 and quantity 2 give 20, which is
     * also stored. A price above priceOrg would give a negative figure, which is clamped to 0.
     */
    public double computeAmountDiscountOnPrice() {
        amountDiscountOnPrice = (priceOrg - price) * quantity;
        if (amountDiscountOnPrice < 0) {
            amountDiscountOnPrice = 0;
        }
        return amountDiscountOnPrice;
    }

    /**
     * Raises priceOrg to price when it is lower, e.g. priceOrg 0 with price 40 becomes 40, so
     * priceOrg is never below price afterwards.
     */
    public void fixPriceOrg() {
        priceOrg = price > priceOrg ? price : priceOrg;
    }

    /**
     * The taxable base used by computeVatTax plus the stored VAT; ship fee, voucher and commission
     * are not part of it.
     */
    public double getSubtotalWithTax() {
        return amount - discountExtraAmount + vatTaxAmount + partnerMarketingAmount + serviceChargeAmount;
    }

    /**
     * Resets every input computeDiscount reads, so the next computation yields 0; bill-level
     * amounts such as discountExtraAmount stay untouched.
     */
    public void clearDiscount() {
        discountName = "";
        discount = 0;
        discountAmount = 0;
        discountValuesAmount = 0;
        promotionId = "";
    }

    /**
     * Equals getSubtotalWithTax minus commissionAmount; e.g. amount 100, extra discount 10, VAT 9,
     * service 5 and commission 4 give 100.
     */
    public double getNetAmount() {
        return amount - discountExtraAmount
                + vatTaxAmount + partnerMarketingAmount
                + serviceChargeAmount - commissionAmount;
    }

    /**
     * Acts only when amount is exactly 0, clearing every bill share plus the reverse VAT;
     * vatTaxAmount is kept.
     */
    public void resetIfZeroAmount() {
        if (amount == 0) {
            voucherAmount = 0;
            discountExtraAmount = 0;
            serviceChargeAmount = 0;
            partnerMarketingAmount = 0;
            commissionAmount = 0;
            shipFeeAmount = 0;
            vatTaxReverseAmount = 0;
        }
    }

    public double getPriceOrgTotal() {
        return quantity * priceOrg;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getCommissionAmount() {
        return commissionAmount;
    }

    /**
     * Rounds to currency digits, as setDiscountAmount does; most other setters store the value
     * unrounded.
     */
    public void setCommissionAmount(double commissionAmount) {
        this.commissionAmount = MoneyFormat.roundToCurrencyDigits(commissionAmount);
    }


    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public double getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(double discountAmount) {
        this.discountAmount = MoneyFormat.roundToCurrencyDigits(discountAmount);
    }

    public double getDiscountExtraAmount() {
        return discountExtraAmount;
    }

    public void setDiscountExtraAmount(double discountExtraAmount) {
        this.discountExtraAmount = discountExtraAmount;
    }

    public String getDiscountName() {
        return discountName;
    }

    public void setDiscountName(String discountName) {
        this.discountName = Utilities.removeSupplementaryChars(discountName);
    }

    public double getDiscountVatAmount() {
        return discountVatAmount;
    }

    public void setDiscountVatAmount(double discountVatAmount) {
        this.discountVatAmount = discountVatAmount;
    }

    public double getDiscountValuesAmount() {
        return discountValuesAmount;
    }

    public void setDiscountValuesAmount(double discountValuesAmount) {
        this.discountValuesAmount = discountValuesAmount;
    }

    public double getQuantityDone() {
        return quantityDone;
    }

    public void setQuantityDone(double quantityDone) {
        this.quantityDone = quantityDone;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public String getRootDetailId() {
        return idRootDetail;
    }

    public void setRootDetailId(String idRootDetail) {
        this.idRootDetail = idRootDetail;
    }

    public String getIdSaleDetail() {
        return idSaleDetail;
    }

    public void setIdSaleDetail(String idSaleDetail) {
        this.idSaleDetail = idSaleDetail;
    }

    public int getIsEatWith() {
        return isEatWith;
    }

    public void setIsEatWith(int isEatWith) {
        this.isEatWith = isEatWith;
    }

    public String getItemClassId() {
        return itemClassId;
    }

    public void setIsVat(int isVat) {
        this.isVat = isVat;
    }

    public String getItemClassName() {
        return itemClassName;
    }

    public void setItemClassId(String itemClassId) {
        this.itemClassId = itemClassId;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemClassName(String itemClassName) {
        this.itemClassName = itemClassName;
    }

    public String getItemTypeId() {
        return itemTypeId;
    }

    public void setItemIdMapping(String itemIdMapping) {
        this.itemIdMapping = itemIdMapping;
    }

    public String getItemTypeName() {
        return itemTypeName;
    }

    public void setItemName(String itemName) {
        this.itemName = Utilities.removeSupplementaryChars(itemName);
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemTypeId(String itemTypeId) {
        this.itemTypeId = itemTypeId;
    }

    public int getMinute() {
        return minute;
    }

    public void setItemTypeName(String itemTypeName) {
        this.itemTypeName = Utilities.removeSupplementaryChars(itemTypeName);
    }

    public int getNotUpdateQuantop() {
        return notUpdateQuantop;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getNote() {
        return note;
    }


    public void setMinute(int minute) {
        this.minute = minute;
    }


    // Names used by SaleOrder when it spreads bill amounts over lines.

    public double getAmountAfterDiscount() {
        return amount;
    }

    /**
     * Line value at the original price, before any discount: quantity × original price.
     */
    public double getOriginAmount() {
        return getPriceOrgTotal();
    }

    public double getDiscountDetailAmount() {
        return discountAmount;
    }

    /**
     * Recomputes the markdown from the original price, see computeAmountDiscountOnPrice.
     */
    public double getDiscountPriceAmount() {
        return computeAmountDiscountOnPrice();
    }

    public double getVatAmount() {
        return vatTaxAmount;
    }

    /**
     * Writes vatTaxAmount, the field computeVatTax fills, so a later computeVatTax call replaces
     * this value.
     */
    public void setVatAmount(double vatAmount) {
        this.vatTaxAmount = vatAmount;
    }

    public double getVoucherAmountPaid() {
        return voucherAmount;
    }

    /**
     * Writes voucherAmount directly; resetAllocations and resetIfZeroAmount both clear it.
     */
    public void setVoucherAmountPaid(double voucherAmountPaid) {
        this.voucherAmount = voucherAmountPaid;
    }

    /**
     * Lines are grouped for the VAT discount by their VAT rate.
     */
    public double getVatGroup() {
        return vatTaxRate;
    }

    /**
     * Marks the line as carrying the bill VAT when the bill rate is above zero.
     */
    public void setVatExtra(double vatExtra) {
        this.isVat = vatExtra > 0 ? 1 : 0;
    }

    /**
     * Removes the VAT carried by the line; the line's rate is kept.
     */
    public void clearVat() {
        isVat = 0;
        vatTaxAmount = 0;
        vatTaxReverseAmount = 0;
    }

    /**
     * Base for the line's share of the bill commission: its subtotal with tax, matching the bill's
     * total payable.
     */
    public double getCommissionBaseAmount() {
        return getSubtotalWithTax();
    }

    /**
     * Base for the line's share of the voucher paid: its net amount, matching the bill's net
     * revenue.
     */
    public double getVoucherBaseAmount() {
        return getNetAmount();
    }

    /**
     * VAT on the line's taxable base, stored in vatTaxAmount (see computeVatTax).
     */
    public double getCalculatedVatAmount() {
        return computeVatTax();
    }

    /**
     * VAT contained in the line, stored in vatTaxReverseAmount; it also refreshes the VAT discount
     * (see computeVatTaxInclusive).
     */
    public double getCalculatedVatTaxReverseAmount() {
        return computeVatTaxInclusive();
    }

    /**
     * Clears the bill amounts spread onto the line before they are spread again. VAT amounts are
     * left to the VAT mode.
     */
    public void resetAllocations() {
        // Unlike resetIfZeroAmount, this runs whatever the amount is.
        discountExtraAmount = 0;
        serviceChargeAmount = 0;
        shipFeeAmount = 0;
        partnerMarketingAmount = 0;
        voucherAmount = 0;
        commissionAmount = 0;
    }

    /**
     * Stores straight into amount with no rounding or clamping; a later recalculateTotals in a
     * subclass overwrites it.
     */
    public void setBaseTotal(double baseTotal) {
        setAmount(baseTotal);
    }

    /**
     * The line's own amount, recalculated first; toppings are not included.
     */
    public double getItemAmount() {
        // recalculateTotals is empty in this class, so only an overriding subclass refreshes
        // amount before it is read.
        recalculateTotals();
        return amount;
    }

    public String getItemType() {
        return itemTypeId;
    }

    public String getName() {
        return itemName;
    }

    public String getItemCode() {
        return itemId;
    }

    public String getDetailId() {
        return idSaleDetail;
    }

    public String getLineId() {
        return idSaleDetail;
    }

    public void setOriginalPrice(double priceOrg) {
        setPriceOrg(priceOrg);
    }

    /**
     * Tags the line discount with its kind, e.g. a direct discount; the tag is kept in promotionId.
     */
    public void setDiscountType(String discountType) {
        setPromotionId(discountType);
    }

    /**
     * Both of these setters write discountValuesAmount, which computeDiscount ignores while
     * discount is above 0.
     */
    public void setDiscountValue(double value) {
        setDiscountValuesAmount(value);
    }

    public void setDirectDiscountAmount(double value) {
        setDiscountValuesAmount(value);
    }

    public void setDirectDiscountRate(double rate) {
        setDiscount(rate);
    }

    public double getQuantity2() {
        return quantitySecondary;
    }

    public void setQuantity2(double quantity2) {
        setQuantitySecondary(quantity2);
    }

    public String getUnit1() {
        return unitId;
    }

    public String getUnit2() {
        return unitIdSecondary;
    }

    /**
     * The secondary unit of the item, looked up from its unit group.
     */
    public void setItemGroupName(String unitIdSecondary) {
        setUnitIdSecondary(unitIdSecondary);
    }

    /**
     * Combo lines carry "item id*key" as their package id, which keeps two combos of the same
     * item apart.
     */
    public void setComboKey(String comboKey) {
        setPackageId(comboKey);
    }

    /**
     * Writes the same packageId as setComboKey; hasPackageId then decides whether it counts.
     */
    public void setComboId(String comboId) {
        setPackageId(comboId);
    }

    /**
     * Cooking time of the item in milliseconds.
     */
    public long getServiceTimeMillis() {
        return timeCooking;
    }

    public boolean isCustomItem() {
        return isCustomSale();
    }

    /**
     * Links a line split off another one back to it.
     */
    public void setSourceId(String sourceId) {
        setRootDetailId(sourceId);
    }
}
