/*
 * Models one point-of-sale sale and computes its money totals. Gson maps the fields to snake_case
 * keys. The sale owns a list of DmSaleDetail lines, each holding sub items that in turn hold
 * toppings, plus a list of PaymentDetail entries. recalcTotals builds the bill total from the line
 * amounts in a fixed order: extra discount, service charge, partner marketing, voucher, VAT by
 * store mode, commission, then ship fee. computeItemTotals spreads those bill amounts back over
 * the lines in proportion, and the last line takes the rounding remainder so the shares add up to
 * the bill figures. Store settings are read through the App singleton, so App and its data store
 * must be ready before the no-argument constructor or any VAT or total calculation runs.
 */
package com.norrevik.fabipda.model.sale;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.model.store.Customer;
import com.norrevik.fabipda.model.store.StoreSettings;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.IdGenerator;
import com.norrevik.fabipda.util.MoneyFormat;
import com.norrevik.fabipda.util.SaleHelper;
import com.norrevik.fabipda.util.Utilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SaleOrder implements Serializable {

    public static int STATUS_PRINTED = 1;
    public static int STATUS_PAID = 3;
    public static int DEFAULT_STATUS = 0 ;

    @SerializedName("id")
    private String saleId = "";

    @SerializedName("tran_id")
    private String tranId = "";

    @SerializedName("origin_tran_id")
    private String originTranId = "";

    @SerializedName("tran_no")
    private String tranNo = "";

    @SerializedName("order_no")
    private String orderNo = "";

    /**
     * Field initializers run before either constructor, so startDate, tranDate, saleUpdatedAt and
     * lastOrder hold the creation time until they are overwritten, even on the copy constructor
     * path, which skips initSale.
     */
    @SerializedName("start_date")
    private long startDate = System.currentTimeMillis();

    @SerializedName("start_hour")
    private int startHour;

    @SerializedName("start_minute")
    private int startMinute;

    @SerializedName("end_hour")
    private int endHour;

    @SerializedName("end_minute")
    private int endMinute;

    @SerializedName("tran_date")
    private long tranDate = System.currentTimeMillis();

    @SerializedName("sale_updated_at")
    private long saleUpdatedAt = System.currentTimeMillis();

    @SerializedName("sale_note")
    private String saleNote = "";

    @SerializedName("currency")
    private String currency = "VND";

    @SerializedName("employee_id")
    private String employeeId;

    @SerializedName("employee_name")
    private String employeeName = "";

    @SerializedName("area_id")
    private String areaId;

    @SerializedName("table_id")
    private String tableId;

    @SerializedName("table_name")
    private String tableName;

    /**
     * "TA" by default; the value "FOODBOOK" makes isFoodbookSale true, and then the stored VAT is
     * added unchanged and VAT shares always go to the lines.
     */
    @SerializedName("sale_type")
    private String saleType = "TA";

    /**
     * Added last in recalcTotals. getShipFeeText shows the value -1 as the ship_lien_he text, and
     * getShipFee counts it as zero.
     */
    @SerializedName("ship_fee_amount")
    private double shipFeeAmount = 0;

    /**
     * Top-level lines. Each DmSaleDetail holds SaleItem sub items and each sub item holds SaleItem
     * toppings, and most loops below walk all three levels.
     */
    @SerializedName("sale_detail")
    private ArrayList<DmSaleDetail> saleDetails = new ArrayList<>();

    @SerializedName("sale_payment_method")
    private ArrayList<PaymentDetail> salePaymentMethods = new ArrayList<>();

    @SerializedName("foodbook_order_id")
    private String foodbookOrderId = "";

    @SerializedName("source_fb_id")
    private String sourceFbId = "0";

    @SerializedName("order_type")
    private String orderType = "TA";

    @SerializedName("total_amount")
    private double totalAmount = 0;

    @SerializedName("voucher_code")
    private String voucherCode = "";

    @SerializedName("voucher_name")
    private String voucherName = "";

    /**
     * Voucher rate. When above zero, computeVoucherAmount replaces voucherAmount with this
     * fraction of the line base, so 0.1 on a base of 500 gives 50 before rounding. At zero,
     * voucherAmount is used as a fixed amount.
     */
    @SerializedName("voucher_extra")
    private double voucherExtra = 0;

    /**
     * Voucher in money, either fixed or derived from voucherExtra. recalcTotals subtracts it only
     * after VAT and commission.
     */
    @SerializedName("voucher_amount")
    private double voucherAmount = 0;

    /**
     * Part of the voucher actually used. recalcTotals caps it at the total reached just before the
     * voucher is taken off.
     */
    @SerializedName("voucher_amount_paid")
    private double voucherAmountPaid = 0;

    /**
     * Sum of the per-line reverse VAT figures, set by calcVatTaxReverse and shared back over the
     * lines in the VAT-sharing modes.
     */
    @SerializedName("vat_tax_reverse_amount")
    private double vatTaxReverseAmount = 0;

    /**
     * Extra discount as a fraction of the line base; applyDiscountExtra multiplies it by the base,
     * so 0.2 on 1000 gives 200. Zero means discountExtraAmount is a fixed amount entered directly.
     */
    @SerializedName("discount_extra")
    private double discountExtra = 0;

    /**
     * Extra discount in money, rounded by its setter and subtracted from the line base in
     * recalcTotals.
     */
    @SerializedName("discount_extra_amount")
    private double discountExtraAmount = 0;

    /**
     * Mirrors discountExtraAmount whenever a rate-based discount is applied. With no rate,
     * recalcTotals cuts discountExtraAmount down to the base when this value exceeds the base.
     */
    @SerializedName("discount_extra_amount_campaign")
    private double discountExtraAmountCampaign = 0;

    /**
     * Service charge rate, applied to the base after the extra discount; zero keeps
     * serviceChargeAmount as a fixed amount.
     */
    @SerializedName("service_charge")
    private double serviceCharge = 0;

    /**
     * Service charge in money; it is added after the extra discount and is part of the per-bill
     * VAT base.
     */
    @SerializedName("service_charge_amount")
    private double serviceChargeAmount = 0;

    /**
     * Sum of the original line amounts before any discount. computeBaseAmount subtracts the detail
     * and price discounts from it, and applyExtraDiscountToItem shares nothing while it is zero.
     */
    @SerializedName("amount_origin")
    private double amountOrigin = 0;

    @SerializedName("state_action_bill")
    private int stateActionBill = 0;

    /**
     * Can become null through setExtraData or a null JSON value, which is why the code reads it
     * through getExtraData, which recreates it.
     */
    @SerializedName("extra_data")
    private SaleInfo extraData = new SaleInfo();

    /**
     * 1 marks the sale as edited (isEditedFlag); isTableOrder requires 0.
     */
    @SerializedName("is_edited")
    private int isEdited = 0;

    /**
     * Commission rate, taken on the total after VAT and before the voucher; the resulting
     * commissionAmount is then subtracted from the total.
     */
    @SerializedName("commission")
    private double commission;

    @SerializedName("commission_amount")
    private double commissionAmount;

    /**
     * Partner marketing rate, multiplied by the extra discount amount rather than by the total. At
     * zero, the stored partnerMarketingAmount is kept.
     */
    @SerializedName("partner_marketing")
    private double partnerMarketing;

    @SerializedName("partner_marketing_amount")
    private double partnerMarketingAmount;

    @SerializedName("amount_discount_detail")
    private double amountDiscountDetail;

    @SerializedName("amount_discount_price")
    private double amountDiscountPrice;

    /**
     * Sum of the lines' discount VAT amounts, set by calcDiscountVatAmount and subtracted from the
     * total in the per-item and VAT-discount modes.
     */
    @SerializedName("discount_vat_amount")
    private double discountVatAmount;;

    @SerializedName("service_charge_name")
    private String serviceChargeName;

    @SerializedName("discount_extra_name")
    private String discountExtraName;

    @SerializedName("ship_fee_name")
    private String shipFeeName;

    /**
     * VAT in money. A FOODBOOK sale adds it unchanged; otherwise it is recomputed from vatExtra or
     * from the lines.
     */
    @SerializedName("vat_amount")
    private double vatAmount;

    /**
     * VAT rate as a fraction, seeded by initSale from the store rate when VAT is enabled and 0
     * otherwise.
     */
    @SerializedName("vat_extra")
    private double vatExtra;

    @SerializedName("source_voucher")
    private String sourceVoucher;

    @SerializedName("device_code")
    private String deviceCode;

    @SerializedName("source_deli")
    private String sourceDeli;

    @SerializedName("store_uid")
    private String storeUid;

    @SerializedName("company_uid")
    private String companyUid;

    @SerializedName("brand_uid")
    private String brandUid;

    @SerializedName("city_uid")
    private String cityUid;

    /**
     * copyFields assigns the source's object, so a copy and its source share this instance.
     */
    @SerializedName("extra_sale")
    private VatInvoiceInfo extraSale;

    @SerializedName("stt_order")
    private int sttOrder = 0;

    @SerializedName("merge_table_id")
    private String mergeTableId = "";

    @SerializedName("version_app")
    private String versionApp;

    @SerializedName("re_print_new")
    private int rePrintNew = 0;

    @SerializedName("is_export_vat")
    private boolean isExportVat;

    @SerializedName("sale_by_source_payment_status")
    private String saleBySourcePaymentStatus = "PREPAID";

    /**
     * Positive once the sale has a local revision; isSaved tests it.
     */
    @SerializedName("rev_local")
    private long revLocal;

    /**
     * Set to the current time at creation; touchLastOrder and setOrderTime move it.
     */
    @SerializedName("last_order")
    private long lastOrder = System.currentTimeMillis();

    @SerializedName("item_type_id")
    private String itemTypeId = "";
    @SerializedName("item_type_name")
    private String itemTypeName;

    @SerializedName("shift_id")
    private String shiftId;

    /**
     * Quantity of kitchen lines still outstanding, refreshed by computeItemNotDone.
     */
    @SerializedName("item_not_done")
    private double itemNotDone;

    public static SaleOrder create() {
        return new SaleOrder();
    }

    /**
     * Copies only the header fields. The new sale first gets a fresh tranId from initSale,
     * copyFields then overwrites it with the source's, and the new sale's line and payment lists
     * stay empty.
     */
    public static SaleOrder createCopy(SaleOrder saleOrder) {
        SaleOrder newInstance = create();
        newInstance.copyFields(saleOrder);
        return newInstance;
    }

    /**
     * Full copy through the copy constructor, which skips initSale; each line and payment of the
     * source goes through SaleHelper's copy methods into this sale's lists.
     */
    public static SaleOrder copyOf(SaleOrder saleOrder) {
        return new SaleOrder(saleOrder);
    }

    /**
     * Adds the item's discount VAT amount to the sum kept for its VAT group.
     */
    public static void addDiscountVat(Map map, SaleLine item) {
        // Items with no discount VAT add no entry, so a group shows up in the map only if some
        // item in it has a nonzero amount.
        if (item.getDiscountVatAmount() == 0.0) {
            return;
        }
        // Keys are the group names from store settings, so two VAT groups that map to the same
        // name are summed into one entry.
        String group = App.getInstance().getDataStore().getStoreSettings().getVatGroupName(item.getVatGroup());
        Double sum = (Double) map.get(group);
        // The first hit stores the amount and later hits add to it; items of 5 and 3 in one group
        // leave 8.
        map.put(group, sum == null ? item.getDiscountVatAmount() : sum.doubleValue() + item.getDiscountVatAmount());
    }

    public double getAmountDiscountDetail() {
        return amountDiscountDetail;
    }

    public void setAmountDiscountDetail(double amountDiscountDetail) {
        this.amountDiscountDetail = amountDiscountDetail;
    }

    public int getSttOrder() {
        return sttOrder;
    }

    public void setSttOrder(int sttOrder) {
        this.sttOrder = sttOrder;
    }

    public double getDiscountExtraAmountCampaign() {
        return discountExtraAmountCampaign;
    }

    public void setDiscountExtraAmountCampaign(double discountExtraAmountCampaign) {
        this.discountExtraAmountCampaign = discountExtraAmountCampaign;
    }

    public double getAmountDiscountPrice() {
        return amountDiscountPrice;
    }

    public void setAmountDiscountPrice(double amountDiscountPrice) {
        this.amountDiscountPrice = amountDiscountPrice;
    }

    public double getDiscountVatAmount() {
        return discountVatAmount;
    }

    public void setDiscountVatAmount(double discountVatAmount) {
        this.discountVatAmount = discountVatAmount;
    }

    /**
     * Gson calls this no-argument constructor when it builds a SaleOrder from JSON, so initSale
     * runs first and needs the App data store, and the parsed values then overwrite what it set.
     */
    public SaleOrder() {
        this.initSale();
    }

    public String getSourceFbId() {
        return sourceFbId;
    }

    public void setSourceFbId(String sourceFbId) {
        this.sourceFbId = sourceFbId;
    }

    public void setSourceVoucher(String sourceVoucher) {
        this.sourceVoucher = sourceVoucher;
    }

    public String getCurrency() {
        return currency;
    }

    public String getSaleBySourcePaymentStatus() {
        return saleBySourcePaymentStatus;
    }

    public void setSaleBySourcePaymentStatus(String saleBySourcePaymentStatus) {
        this.saleBySourcePaymentStatus = saleBySourcePaymentStatus;
    }

    /**
     * Runs copyFrom only, not initSale. With a null argument the new sale keeps the field
     * initializer defaults, including an empty tranId.
     */
    public SaleOrder(SaleOrder saleOrder) {
        this.copyFrom(saleOrder);
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public String getSourceVoucher() {
        return sourceVoucher;
    }

    public void clearTranNo() {
        this.tranNo = "";
    }

    public void setStartHour(int startHour) {
        this.startHour = startHour;
    }

    public double getDiscountExtra() {
        return discountExtra;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartMinute(int startMinute) {
        this.startMinute = startMinute;
    }

    public double getDiscountExtraAmount() {
        return discountExtraAmount;
    }

    public int getStartHour() {
        return startHour;
    }

    public int getStartMinute() {
        return startMinute;
    }

    public String getDiscountExtraName() {
        return discountExtraName;
    }

    public int getStateActionBill() {
        return stateActionBill;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public String getStoreUid() {
        return storeUid;
    }

    public void setStoreUid(String storeUid) {
        this.storeUid = storeUid;
    }

    public void setBrandUid(String brandUid) {
        this.brandUid = brandUid;
    }

    public void setTableName(String tableName) {
        this.tableName = Utilities.normalize(tableName);
    }

    public String getTableId() {
        return tableId;
    }

    public void setCityUid(String cityUid) {
        this.cityUid = cityUid;
    }

    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }

    /**
     * Returns null when extraData is absent rather than creating it, unlike getExtraData.
     */
    public Customer getStoreInfo() {
        return extraData != null ? extraData.getCustomer() : null;
    }

    public String getTableName() {
        return tableName;
    }

    public void setCommission(double commission) {
        this.commission = commission;
    }

    public void setTranDate(long tranDate) {
        this.tranDate = tranDate;
    }

    public String getEmployeeId() {
        return employeeId;
    }

    public long getLastOrder() {
        return lastOrder;
    }

    public void setCommissionAmount(double commissionAmount) {
        // The setters for commission, extra discount, VAT, voucher, reverse VAT, partner
        // marketing, service charge and origin amounts round through MoneyFormat.roundMoney;
        // setShipFeeAmount and setVoucherAmountPaid store the value as given.
        this.commissionAmount = MoneyFormat.roundMoney(commissionAmount);
    }

    public void setTranNo(String tranNo) {
        this.tranNo = tranNo;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public void setCompanyUid(String companyUid) {
        this.companyUid = companyUid;
    }

    public void setExtraNote(String extraNote) {
        this.getExtraData().setExtraNote(extraNote);
    }

    public int getEndHour() {
        return endHour;
    }

    /**
     * Takes the extraData extra amount off totalAmount; getPaymentAmount returns this value.
     */
    public double getNetTotal() {
        return totalAmount - getExtraData().getExtraAmount();
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setTranId(String tranId) {
        this.tranId = tranId;
    }

    public int getEndMinute() {
        return endMinute;
    }

    public long getTranDate() {
        return tranDate;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public void setVatAmount(double vatAmount) {
        this.vatAmount = MoneyFormat.roundMoney(vatAmount);
    }

    /**
     * Recreates an empty SaleInfo when the field is null, so callers never receive null and a
     * setExtraData(null) is undone by the next read.
     */
    public SaleInfo getExtraData() {
        if (extraData == null) {
            extraData = new SaleInfo();
        }
        return extraData;
    }

    public String getOriginTranIdTail() {
        String tail = "";
        try {
            int length = originTranId.length();
            // For an id ending in "12345", the tail is "12345".
            tail = originTranId.substring(length - 5, length);
        } catch (Exception e) {
            // id missing or shorter than five characters
        }
        return tail;
    }

    public void setDiscountExtra(double discountExtra) {
        this.discountExtra = discountExtra;
    }

    public void setVatExtra(double vatExtra) {
        this.vatExtra = vatExtra;
        // vatAmount is zeroed first because calculateVat's per-bill branch does nothing at a zero
        // rate and would otherwise leave the old VAT in place.
        if (vatExtra == 0) {
            vatAmount = 0;
        }
        // Recomputes VAT at once through the store's VAT mode; in per-item and VAT-discount modes
        // this also reruns the line allocation.
        this.calculateVat();
    }

    public VatInvoiceInfo getExtraSale() {
        return extraSale;
    }

    public String getTranIdTail() {
        String tail = "";
        try {
            int length = tranId.length();
            tail = tranId.substring(length - 5, length);
        } catch (Exception e) {
            // id missing or shorter than five characters
        }
        return tail;
    }

    public void setDiscountExtraAmount(double discountExtraAmount) {
        this.discountExtraAmount = MoneyFormat.roundMoney(discountExtraAmount);
    }

    public void setVatTaxReverseAmount(double vatTaxReverseAmount) {
        this.vatTaxReverseAmount = MoneyFormat.roundMoney(vatTaxReverseAmount);
    }

    /**
     * Bill figure before voucher and commission, rebuilt from the stored parts rather than from
     * totalAmount. Origin 1000, extra discount 200, detail discount 50, no price discount, service
     * 40, VAT 79 and no partner marketing give 869. It serves as the whole when commission is
     * shared over the lines.
     */
    public double computeTotalPayable() {
        return amountOrigin - discountExtraAmount + partnerMarketingAmount -
                amountDiscountDetail - amountDiscountPrice + serviceChargeAmount + vatAmount;
    }

    public String getTranNo() {
        return tranNo;
    }

    public void setVoucherAmount(double voucherAmount) {
        this.voucherAmount = MoneyFormat.roundMoney(voucherAmount);
    }

    public String getExtraDataText() {
        return getExtraData().getText();
    }

    public void setDiscountExtraName(String discountExtraName) {
        this.discountExtraName = Utilities.normalize(discountExtraName);
    }

    public void setVoucherAmountPaid(double voucherAmountPaid) {
        this.voucherAmountPaid = voucherAmountPaid;
    }

    public String getSaleId() {
        return saleId;
    }

    public String getTranId() {
        return tranId;
    }

    public void setVoucherCode(String voucherCode) {
        this.voucherCode = Utilities.normalize(voucherCode);
    }

    public int getIsEdited() {
        return isEdited;
    }

    public double getVatExtra() {
        return vatExtra;
    }

    public void setIsEdited(int isEdited) {
        this.isEdited = isEdited;
    }

    public void setVoucherExtra(double voucherExtra) {
        this.voucherExtra = voucherExtra;
    }

    public String getExtraDataKey() {
        return getExtraData().getKey();
    }

    public double getVoucherAmount() {
        return voucherAmount;
    }

    public void setEmployeeId(String employeeId) {
        this.employeeId = employeeId;
    }

    public void setVoucherName(String voucherName) {
        this.voucherName = Utilities.normalize(voucherName);
    }

    public double getItemNotDone() {
        return itemNotDone;
    }

    public double getVoucherAmountPaid() {
        return voucherAmountPaid;
    }

    public void setEmployeeName(String employeeName) {
        this.employeeName = Utilities.normalize(employeeName);
    }

    public void setExtraDataText(String extraText) {
        this.getExtraData().setText(extraText);
    }

    public String getItemTypeId() {
        // Null and empty both come back as the empty string.
        return android.text.TextUtils.isEmpty(itemTypeId) ? "" : itemTypeId;
    }

    public String getVoucherCode() {
        // Writes the empty string back into the field when it is null, so later reads of the field
        // are non-null too.
        if (voucherCode == null) {
            voucherCode = "";
        }
        return voucherCode;
    }

    public void setEndHour(int endHour) {
        this.endHour = endHour;
    }

    /**
     * Keeps the given list object itself, so changes made through either reference show in both.
     */
    public void setSaleDetails(ArrayList saleDetails) {
        this.saleDetails = saleDetails;
    }

    public String getItemTypeName() {
        return itemTypeName;
    }

    public void setItemTypeName(String itemTypeName) {
        this.itemTypeName = itemTypeName;
    }

    public double getVoucherExtra() {
        return voucherExtra;
    }

    public void setEndMinute(int endMinute) {
        this.endMinute = endMinute;
    }

    /**
     * Header fields first, then lines and payments; a null source leaves this sale unchanged.
     */
    public void copyFrom(SaleOrder saleOrder) {
        if (saleOrder == null) return;
        copyFields(saleOrder);
        copySaleDetails(saleOrder);
    }

    public String getVoucherName() {
        if (voucherName == null) {
            voucherName = "";
        }
        return voucherName;
    }

    public void setExtraData(SaleInfo extraData) {
        this.extraData = extraData;
    }

    /**
     * A parse failure prints the stack trace and keeps the previous extraData. A null string makes
     * Gson return null, which getExtraData later replaces with an empty SaleInfo.
     */
    public void setExtraDataJson(String json) {
        try {
            extraData = (SaleInfo) App.getInstance().getGson().fromJson(json, SaleInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sums the discount VAT amounts of all items and sub items per VAT group.
     */
    public Map getDiscountVatByGroup() {
        // Raw map from VAT group name to a Double sum; an order with no discount VAT gives an
        // empty map.
        HashMap map = new HashMap<>();
        for (DmSaleDetail detail : saleDetails) {
            addDiscountVat(map, detail);
            // Sub items and toppings add to the same group totals as the top-level lines.
            for (SaleItem subItem : (ArrayList<SaleItem>) detail.getSubItems()) {
                addDiscountVat(map, subItem);
                for (SaleItem topping : (ArrayList<SaleItem>) subItem.getToppings()) {
                    addDiscountVat(map, topping);
                }
            }
        }
        return map;
    }

    /**
     * Rebuilds totalAmount from the lines and the bill settings, and on the way updates
     * amountOrigin, the discount, service charge, partner marketing, voucher, VAT, commission and
     * voucher-paid fields. Example with a line base of 1000, a 0.2 extra discount, a 0.05 service
     * charge, per-bill VAT of 0.1, a fixed voucher of 100, ship fee 30 and no commission or
     * partner marketing: 1000 - 200 + 40 = 840, VAT 84 gives 924, the voucher leaves 824, and the
     * ship fee makes 854, before rounding.
     */
    public void recalcTotals() {
        totalAmount = 0.0;
        String note = this.getExtraData().getNote();
        double originSum = 0.0;
        double costBase = 0.0;

        for (DmSaleDetail detail : saleDetails) {
            originSum = originSum + detail.getOriginAmount() + detail.getSubItemsOriginAmount();
            // An order-level note is copied down to each top-level line that has no note of its
            // own; lines that already have a note keep it.
            if (TextUtils.isEmpty(detail.getNote()) && !TextUtils.isEmpty(note)) {
                detail.setNote(note);
            }
            // costBase is each detail's discounted amount plus its sub items'. The extra discount
            // rate, the service charge and the per-bill VAT are all taken from this base.
            costBase = costBase + detail.getDiscountBaseAmount() + detail.getSubItemsDiscountBaseAmount();
        }

        this.setAmountOrigin(originSum);
        this.totalAmount = this.totalAmount + costBase;
        // applyDiscountExtra must run before computeServiceChargeAmount, because the service
        // charge is taken on the base less the extra discount that has just been stored.
        this.totalAmount -= applyDiscountExtra(costBase);
        this.totalAmount += computeServiceChargeAmount();
        // With a campaign discount but no rate, a campaign above the base is cut down to the base
        // and a negative total is clamped. For a base of 80 with a stored and campaign discount of
        // 100, discountExtraAmount becomes 80 and the total 0 instead of -20.
        if (this.discountExtraAmountCampaign > 0.0D && this.discountExtra == 0.0D && costBase < discountExtraAmountCampaign) {
            this.discountExtraAmount = costBase;
            if (this.totalAmount < 0.0D) {
                this.totalAmount = 0.0D;
            }

        }

        // Partner marketing is a fraction of the extra discount amount, and it is added only while
        // the running total is still positive.
        this.partnerMarketingAmount = calcPartnerMarketing(this.discountExtraAmount);
        if (this.totalAmount > 0.0D) {
            this.totalAmount += this.partnerMarketingAmount;
        }

        // The voucher is worked out here but subtracted only after VAT and commission, so both are
        // taken on the total before the voucher.
        this.voucherAmount = computeVoucherAmount();
        StoreSettings storeSettings = App.getInstance().getDataStore().getStoreSettings();
        // Branch order: a FOODBOOK sale keeps its stored VAT; per-item or VAT-discount mode adds
        // calculateVat less the discount VAT; per-bill mode taxes the base after discount plus
        // service charge. With none of these, no VAT is added.
        if (isFoodbookSale()) {
            this.totalAmount += this.vatAmount;
        } else if (storeSettings.isVatPerItem() || storeSettings.isVatDiscount()) {
            this.totalAmount = this.totalAmount + this.calculateVat() - this.discountVatAmount;
            DebugLog.logDebug("VAT", "HDK " + this.discountVatAmount + "/ " + this.vatTaxReverseAmount);
        } else if (storeSettings.isVatPerBill()) {
            this.totalAmount += this.computeVatExtra(costBase, this.discountExtraAmount, this.serviceChargeAmount);
        }

        this.calcCommission(this.totalAmount);
        this.totalAmount -= this.commissionAmount;
        // voucherAmountPaid is the smaller of voucher and total. A total of 50 with a voucher of
        // 80 pays 50, and the total then drops to -30 and is clamped to 0.
        if (voucherAmount > 0) {
            if (totalAmount > voucherAmount) {
                this.voucherAmountPaid = voucherAmount;
            } else {
                this.voucherAmountPaid = totalAmount;
            }
        } else {
            this.voucherAmountPaid = 0;
        }
        this.totalAmount -= voucherAmount;
        if (totalAmount < 0) {
            totalAmount = 0;
        }

        // The ship fee is added last, so neither the voucher, the commission nor the clamp at zero
        // reduces it, and a -1 fee adds nothing.
        totalAmount += getShipFee();
    }

    /**
     * Checks the modes in a fixed order (per item, then per bill, then VAT discount), so only the
     * first enabled mode runs. Whatever the branch, it returns the stored vatAmount.
     */
    private double calculateVat() {
        StoreSettings settings = App.getInstance().getDataStore().getStoreSettings();
        if (settings.isVatPerItem()) {
            updateAmounts();
        } else if (settings.isVatPerBill()) {
            if (vatExtra > 0.0D) {
                double amountBase = 0.0;
                for (DmSaleDetail saleDetail : this.saleDetails) {
                    amountBase = amountBase + saleDetail.getDiscountBaseAmount() + saleDetail.getSubItemsDiscountBaseAmount();
                }
                // While building the VAT base, this branch also refreshes discountExtraAmount, the
                // campaign amount and serviceChargeAmount through applyDiscountExtra and
                // computeServiceChargeAmount.
                computeVatExtra(amountBase, applyDiscountExtra(amountBase), computeServiceChargeAmount());
            }
        } else if (settings.isVatDiscount()) {
            calcDiscountVatAmount();
        }

        return this.vatAmount;
    }

    /**
     * Runs the reverse VAT pass first, which recalculates the lines and reruns the allocation. It
     * then sums the discount VAT of all three levels into discountVatAmount, rounded.
     */
    private void calcDiscountVatAmount() {
        calcVatTaxReverse();
        double sum = 0.0;

        for (DmSaleDetail detail : this.saleDetails) {
            sum += detail.getDiscountVatAmount();

            for (SaleItem subItem : (ArrayList<SaleItem>) detail.getSubItems()) {
                sum += subItem.getDiscountVatAmount();

                for (SaleItem topping : (ArrayList<SaleItem>) subItem.getToppings()) {
                    sum += topping.getDiscountVatAmount();
                }
            }
        }

        this.setDiscountVatAmount(MoneyFormat.roundMoney(sum));
    }


    /**
     * Recalculates the lines through calcItemTotals, spreads the bill amounts again through
     * computeItemTotals, then stores the sum of every line's calculated reverse VAT, rounded by
     * the setter.
     */
    private void calcVatTaxReverse() {
        this.calcItemTotals();
        this.computeItemTotals();
        double sum = 0.0;

        for (DmSaleDetail detail : this.saleDetails) {
            sum += detail.getCalculatedVatTaxReverseAmount();

            for (SaleItem subItem : (ArrayList<SaleItem>) detail.getSubItems()) {
                sum += subItem.getCalculatedVatTaxReverseAmount();

                for (SaleItem topping : (ArrayList<SaleItem>) subItem.getToppings()) {
                    sum += topping.getCalculatedVatTaxReverseAmount();
                }
            }
        }

        this.setVatTaxReverseAmount(sum);
    }

    /**
     * A rate-based voucher uses the current line base; with voucherExtra at zero the fixed
     * voucherAmount is returned unchanged.
     */
    private double computeVoucherAmount() {
        if (voucherExtra > 0) {
            double costBase = 0.0;
            for (DmSaleDetail saleDetail : saleDetails) {
                costBase = costBase + saleDetail.getDiscountBaseAmount() + saleDetail.getSubItemsDiscountBaseAmount();
            }
            setVoucherAmount(voucherExtra * costBase);
        }
        return voucherAmount;
    }

    /**
     * Uses discountExtraAmount as it stands, so callers apply the extra discount first; a base of
     * 1000, a discount of 200 and a rate of 0.05 give 40.
     */
    private double computeServiceChargeAmount() {
        if (serviceCharge > 0) {
            double costBase = 0.0;
            for (DmSaleDetail saleDetail : saleDetails) {
                costBase = costBase + saleDetail.getDiscountBaseAmount() + saleDetail.getSubItemsDiscountBaseAmount();
            }
            setServiceChargeAmount((costBase - getDiscountExtraAmount()) * serviceCharge);
        }
        return serviceChargeAmount;
    }

    /**
     * Keeps every line level tagged with the sale's current tranId; renewTranId calls it after
     * generating a new id.
     */
    private void applyTranIdToItems() {
        for (Iterator<DmSaleDetail> i = saleDetails.iterator(); i.hasNext(); ) {
            DmSaleDetail item = i.next();
            item.setTranId(tranId);
            for (SaleItem subItem : (ArrayList<SaleItem>) item.getSubItems()) {
                subItem.setTranId(tranId);
                for (SaleItem topping : (ArrayList<SaleItem>) subItem.getToppings()) {
                    topping.setTranId(tranId);
                }
            }
        }
    }

    /**
     * A line with a locked note is skipped along with all its sub items and toppings; for other
     * lines, notes are blanked at all three levels.
     */
    private void clearItemNotes() {
        for (Iterator<DmSaleDetail> i = saleDetails.iterator(); i.hasNext(); ) {
            DmSaleDetail item = i.next();
            if (item.isNoteLocked()) {
                continue;
            }
            item.setNote("");

            for (SaleItem subItem : (ArrayList<SaleItem>) item.getSubItems()) {
                subItem.setNote("");

                for (SaleItem topping : (ArrayList<SaleItem>) subItem.getToppings()) {
                    topping.setNote("");
                }
            }
        }
    }

    public String getMergeTableId() {
        return mergeTableId;
    }

    public String getExtraDataCode() {
        return getExtraData().getCode();
    }

    public void setExtraSale(VatInvoiceInfo extraSale) {
        this.extraSale = extraSale;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public ArrayList<DmSaleDetail> getSaleDetailsList() {
        return this.saleDetails;
    }

    /**
     * Same base as costBase in recalcTotals: each detail's discounted amount plus that of its sub
     * items.
     */
    public double sumItemBase() {
        double result = 0;
        for (DmSaleDetail saleDetail : this.saleDetails) {
            result = result + saleDetail.getDiscountBaseAmount() + saleDetail.getSubItemsDiscountBaseAmount();
        }
        return result;
    }

    /**
     * Counts only top-level lines that have an order code and are not canceled, adding the
     * quantity not yet done. Quantity 3 with 1 done adds 2, and a line with as much or more done
     * than ordered adds nothing.
     */
    public void computeItemNotDone() {
        double tmpTotal = 0;
        for (DmSaleDetail saleDetail : saleDetails) {
            if (TextUtils.isEmpty(saleDetail.getOrderCode()) || saleDetail.isCanceled()) continue;
            if (saleDetail.getQuantity() > saleDetail.getQuantityDone()) {
                tmpTotal = tmpTotal + saleDetail.getQuantity() - saleDetail.getQuantityDone();
            }
        }
        itemNotDone = tmpTotal;
    }

    public String getOrderType() {
        return orderType;
    }

    public void touchLastOrder() {
        lastOrder = System.currentTimeMillis();
    }

    public double getOriginalAmount() {
        return amountOrigin;
    }

    /**
     * Clears both the rate and the amounts of the extra discount, the order note and the unlocked
     * line notes; totals are not recomputed here.
     */
    public void resetDiscounts() {
        this.setDiscountExtra(0);
        this.setDiscountExtraAmountCampaign(0.0);
        this.setDiscountExtraName("");
        this.setDiscountExtraAmount(0);
        getExtraData().setNote("");
        this.clearItemNotes();
    }

    public String getOriginTranId() {
        return originTranId;
    }

    public void initDeviceVersion() {
        this.versionApp = Utilities.getVersionName(App.getInstance());
    }

    public void setFoodbookOrderId(String foodbookOrderId) {
        this.foodbookOrderId = foodbookOrderId;
    }

    public String getFoodbookOrderId() {
        return foodbookOrderId;
    }

    /**
     * Zeroes the commission and partner marketing rates and amounts without touching totalAmount.
     */
    public void clearTotals() {
        commission = 0;
        partnerMarketing = 0;
        partnerMarketingAmount = 0;
        commissionAmount = 0;
    }

    public double getPartnerMarketing() {
        return partnerMarketing;
    }

    public void setPartnerMarketing(double partnerMarketing) {
        this.partnerMarketing = partnerMarketing;
    }

    /**
     * True for a fixed voucher amount held without a code, or for any positive voucher rate. A
     * coded voucher with only a fixed amount returns false here.
     */
    public boolean hasVoucher() {
        return (TextUtils.isEmpty(voucherCode) && voucherAmount > 0) || voucherExtra > 0;
    }

    public boolean hasVoucherCode() {
        return !TextUtils.isEmpty(voucherCode);
    }

    /**
     * Print state 1 is what isExtraDataPrinted, and through it isDirectOnly, test for.
     */
    public void markExtraDataPrinted() {
        getExtraData().setPrintState(1);
    }

    public double getPartnerMarketingAmount() {
        return partnerMarketingAmount;
    }

    public void setPartnerMarketingAmount(double partnerMarketingAmount) {
        this.partnerMarketingAmount = MoneyFormat.roundMoney(partnerMarketingAmount);
    }

    /**
     * Spreads the bill level amounts over the items; the last item takes the remainder.
     */
    public void computeItemTotals() {
        // The store's VAT change mode decides whether lines receive VAT shares, have their VAT
        // cleared, or keep their own VAT.
        int vatChangeMode = App.getInstance().getDataStore().getStoreSettings().getSaleChangeVatEnable();
        int count = this.saleDetails.size();
        SaleItem lastSubItem = null;
        DmSaleDetail lastDetail = null;
        // Running sums of what earlier lines received. The final line gets the bill amount minus
        // these sums, so the shares add up exactly. For a discount of 100 over lines of 10 and 20,
        // the first gets 100 * 10 / 30 rounded, say 33, and the last gets 67.
        double serviceChargeSum = 0.0;
        double shipFeeSum = 0.0;
        double discountSum = 0.0;
        double voucherPaidSum = 0.0;
        double vatSum = 0.0;
        double commissionSum = 0.0;
        double partnerMarketingSum = 0.0;
        double vatReverseSum = 0.0;

        for (int index = 0; index < count; ++index) {
            DmSaleDetail detail = this.saleDetails.get(index);
            // Each line's earlier allocations are reset before new ones are set, so rerunning the
            // split does not build on old shares.
            detail.resetAllocations();
            ArrayList subItems = detail.getSubItems();
            int subCount = subItems.size();
            // The last top-level line with no sub items is the final line. If its amount is zero
            // it does not take the remainder, which goes instead to the latest line with a
            // positive amount.
            if (index == count - 1 && subCount == 0) {
                if (detail.getAmountAfterDiscount() == 0.0D) {
                    this.subtractFromLastItem(lastSubItem, lastDetail, serviceChargeSum, shipFeeSum, voucherPaidSum, discountSum, commissionSum, partnerMarketingSum, vatSum, vatReverseSum, vatChangeMode);
                } else {
                    this.subtractItemAmounts(detail, serviceChargeSum, shipFeeSum, voucherPaidSum, discountSum, commissionSum, partnerMarketingSum, vatSum, vatReverseSum, vatChangeMode);
                }
            } else {
                // Every other line gets a proportional share, and becomes a remainder candidate
                // only when its amount after discount is positive.
                this.applyExtraDiscountToItem(detail, vatChangeMode);
                if (detail.getAmountAfterDiscount() > 0.0D) {
                    lastDetail = detail;
                }

                serviceChargeSum += detail.getServiceChargeAmount();
                shipFeeSum += detail.getShipFeeAmount();
                voucherPaidSum += detail.getVoucherAmountPaid();
                vatSum += detail.getVatAmount();
                vatReverseSum += detail.getVatTaxReverseAmount();
                discountSum += detail.getDiscountExtraAmount();
                commissionSum += detail.getCommissionAmount();
                partnerMarketingSum += detail.getPartnerMarketingAmount();

                for (int subIndex = 0; subIndex < subCount; ++subIndex) {
                    SaleItem subItem = (SaleItem) subItems.get(subIndex);
                    subItem.resetAllocations();
                    ArrayList toppings = subItem.getToppings();
                    // A sub item is final only if it is the last of the last detail and has no
                    // toppings; when it has toppings, the last topping is final instead.
                    if (subIndex == subCount - 1 && toppings.size() == 0 && index == count - 1) {
                        if (subItem.getAmountAfterDiscount() == 0.0D) {
                            this.subtractFromLastItem(lastSubItem, lastDetail, serviceChargeSum, shipFeeSum, voucherPaidSum, discountSum, commissionSum, partnerMarketingSum, vatSum, vatReverseSum, vatChangeMode);
                        } else {
                            this.subtractItemAmounts(subItem, serviceChargeSum, shipFeeSum, voucherPaidSum, discountSum, commissionSum, partnerMarketingSum, vatSum, vatReverseSum, vatChangeMode);
                        }
                    } else {
                        this.applyExtraDiscountToItem(subItem, vatChangeMode);
                        if (subItem.getAmountAfterDiscount() > 0.0D) {
                            lastSubItem = subItem;
                        }

                        serviceChargeSum += subItem.getServiceChargeAmount();
                        shipFeeSum += subItem.getShipFeeAmount();
                        voucherPaidSum += subItem.getVoucherAmountPaid();
                        vatSum += subItem.getVatAmount();
                        vatReverseSum += subItem.getVatTaxReverseAmount();
                        discountSum += subItem.getDiscountExtraAmount();
                        commissionSum += subItem.getCommissionAmount();
                        partnerMarketingSum += subItem.getPartnerMarketingAmount();

                        for (int toppingIndex = 0; toppingIndex < toppings.size(); ++toppingIndex) {
                            SaleItem topping = (SaleItem) toppings.get(toppingIndex);
                            topping.resetAllocations();
                            // The last topping of the last sub item of the last detail is the
                            // final line, handled like the other final cases.
                            if (toppingIndex == toppings.size() - 1 && index == count - 1 && subIndex == subCount - 1) {
                                if (topping.getAmountAfterDiscount() == 0.0D) {
                                    this.subtractFromLastItem(lastSubItem, lastDetail, serviceChargeSum, shipFeeSum, voucherPaidSum, discountSum, commissionSum, partnerMarketingSum, vatSum, vatReverseSum, vatChangeMode);
                                } else {
                                    this.subtractItemAmounts(topping, serviceChargeSum, shipFeeSum, voucherPaidSum, discountSum, commissionSum, partnerMarketingSum, vatSum, vatReverseSum, vatChangeMode);
                                }
                            } else {
                                this.applyExtraDiscountToItem(topping, vatChangeMode);
                                if (topping.getAmountAfterDiscount() > 0.0D) {
                                    lastSubItem = topping;
                                }

                                serviceChargeSum += topping.getServiceChargeAmount();
                                shipFeeSum += topping.getShipFeeAmount();
                                voucherPaidSum += topping.getVoucherAmountPaid();
                                vatSum += topping.getVatAmount();
                                vatReverseSum += topping.getVatTaxReverseAmount();
                                discountSum += topping.getDiscountExtraAmount();
                                commissionSum += topping.getCommissionAmount();
                                partnerMarketingSum += topping.getPartnerMarketingAmount();
                            }
                        }
                    }
                }
            }
        }

    }


    /**
     * Adds the remainder (bill amount minus the running sum) on top of the share the item already
     * got. The latest positive sub item or topping is preferred, the latest positive detail is the
     * fallback, and with neither nothing is changed.
     */
    private void subtractFromLastItem(SaleItem item, DmSaleDetail detail, double serviceChargeAmount, double shipFeeAmount, double voucherAmount, double discountExtraAmount, double commissionAmount, double partnerMarketingAmount, double vatAmount, double vatTaxReverseAmount, int vatChangeEnable) {
        if (item != null) {
            item.setDiscountExtraAmount(item.getDiscountExtraAmount() + this.discountExtraAmount - discountExtraAmount);
            item.setCommissionAmount(item.getCommissionAmount() + this.commissionAmount - commissionAmount);
            item.setPartnerMarketingAmount(item.getPartnerMarketingAmount() + this.partnerMarketingAmount - partnerMarketingAmount);
            item.setShipFeeAmount(item.getShipFeeAmount() + this.shipFeeAmount - shipFeeAmount);
            item.setVoucherAmountPaid(item.getVoucherAmountPaid() + this.voucherAmountPaid - voucherAmount);
            item.setServiceChargeAmount(item.getServiceChargeAmount() + this.serviceChargeAmount - serviceChargeAmount);
            adjustVatForItem(vatChangeEnable, item, vatAmount, vatTaxReverseAmount);
        } else if (detail != null) {
            detail.setDiscountExtraAmount(detail.getDiscountExtraAmount() + this.discountExtraAmount - discountExtraAmount);
            detail.setCommissionAmount(detail.getCommissionAmount() + this.commissionAmount - commissionAmount);
            detail.setPartnerMarketingAmount(detail.getPartnerMarketingAmount() + this.partnerMarketingAmount - partnerMarketingAmount);
            detail.setShipFeeAmount(detail.getShipFeeAmount() + this.shipFeeAmount - shipFeeAmount);
            detail.setVoucherAmountPaid(detail.getVoucherAmountPaid() + this.voucherAmountPaid - voucherAmount);
            detail.setServiceChargeAmount(detail.getServiceChargeAmount() + this.serviceChargeAmount - serviceChargeAmount);
            adjustVatForItem(vatChangeEnable, detail, vatAmount, vatTaxReverseAmount);
        }

    }


    /**
     * Per-item VAT: recalculates the lines, spreads the bill amounts again, then stores the sum of
     * each line's calculated VAT over all three levels, rounded by the setter.
     */
    private void updateAmounts() {
        calcItemTotals();
        computeItemTotals();
        double sum = 0.0;

        for (DmSaleDetail detail : this.saleDetails) {
            sum += detail.getCalculatedVatAmount();

            for (SaleItem subItem : (ArrayList<SaleItem>) detail.getSubItems()) {
                sum += subItem.getCalculatedVatAmount();

                for (SaleItem topping : (ArrayList<SaleItem>) subItem.getToppings()) {
                    sum += topping.getCalculatedVatAmount();
                }
            }
        }

        this.setVatAmount(sum);
    }

    /**
     * Per-bill VAT on base less discount plus service; a rate of 0.1 on 1000 - 200 + 40 gives 84.
     * With a zero rate the stored vatAmount is returned unchanged.
     */
    private double computeVatExtra(double base, double discount, double service) {
        if (vatExtra > 0) {
            setVatAmount(vatExtra * (base - discount + service));
        }
        return vatAmount;
    }

    /**
     * In by-item, by-bill or FOODBOOK cases, the item takes the VAT and reverse VAT remainders on
     * top of its share, plus the bill VAT rate. In clear mode its VAT is cleared, and in other
     * modes its VAT is left alone.
     */
    private void adjustVatForItem(int vatChangeEnable, SaleLine item, double vatAmount, double vatTaxReverseAmount) {
        if (vatChangeEnable == StoreSettings.VAT_CHANGE_BY_ITEM || vatChangeEnable == StoreSettings.VAT_CHANGE_BY_BILL || this.isFoodbookSale()) {
            item.setVatExtra(this.vatExtra);
            item.setVatAmount(item.getVatAmount() + this.vatAmount - vatAmount);
            item.setVatTaxReverseAmount(item.getVatTaxReverseAmount() + this.vatTaxReverseAmount - vatTaxReverseAmount);
        }
        if (vatChangeEnable == StoreSettings.VAT_CHANGE_CLEAR) {
            item.clearVat();
        }

    }

    /**
     * Most shares follow the item's amount after discount over computeBaseAmount. The voucher
     * share uses the item's voucher base over getNetRevenue, and commission uses its commission
     * base over computeTotalPayable.
     */
    private void applyExtraDiscountToItem(SaleLine item, int vatChangeEnable) {
        // With no original amount there is nothing to share, and the item keeps whatever
        // resetAllocations left.
        if (this.amountOrigin == 0) {
            return;
        }

        item.setServiceChargeAmount(shareOf(item.getAmountAfterDiscount(), this.computeBaseAmount(), this.serviceChargeAmount));
        item.setShipFeeAmount(shareOf(item.getAmountAfterDiscount(), this.computeBaseAmount(), this.shipFeeAmount));
        item.setDiscountExtraAmount(shareOf(item.getAmountAfterDiscount(), this.computeBaseAmount(), this.discountExtraAmount));
        item.setPartnerMarketingAmount(shareOf(item.getAmountAfterDiscount(), this.computeBaseAmount(), this.partnerMarketingAmount));

        // VAT shares and the bill VAT rate go to the item only in by-item, by-bill or FOODBOOK
        // cases.
        if (vatChangeEnable == StoreSettings.VAT_CHANGE_BY_ITEM || vatChangeEnable == StoreSettings.VAT_CHANGE_BY_BILL || this.isFoodbookSale()) {
            item.setVatAmount(shareOf(item.getAmountAfterDiscount(), this.computeBaseAmount(), this.vatAmount));
            item.setVatTaxReverseAmount(shareOf(item.getAmountAfterDiscount(), this.computeBaseAmount(), this.vatTaxReverseAmount));
            item.setVatExtra(this.vatExtra);
        }

        if (vatChangeEnable == StoreSettings.VAT_CHANGE_CLEAR) {
            item.clearVat();
        }

        item.setVoucherAmountPaid(shareOf(item.getVoucherBaseAmount(), this.getNetRevenue(), this.voucherAmountPaid));
        item.setCommissionAmount(shareOf(item.getCommissionBaseAmount(), this.computeTotalPayable(), this.commissionAmount));
    }

    /**
     * A zero whole gives 0 instead of the Infinity or NaN that double division would return; a
     * part of 25 out of 100 on an amount of 40 gives 10.
     */
    private static double shareOf(double part, double whole, double amount) {
        return whole == 0 ? 0 : MoneyFormat.roundMoney(part / whole * amount);
    }

    /**
     * Sets the final line to the bill amounts minus what earlier lines got, replacing any share
     * instead of adding to it. Unlike applyExtraDiscountToItem, it runs even when amountOrigin is
     * zero.
     */
    private void subtractItemAmounts(SaleLine item, double serviceChargeSum, double shipFeeSum, double voucherPaidSum, double discountSum, double commissionSum, double partnerMarketingSum, double vatSum, double vatReverseSum, int vatChangeMode) {
        item.setDiscountExtraAmount(this.discountExtraAmount - discountSum);
        item.setCommissionAmount(this.commissionAmount - commissionSum);
        item.setPartnerMarketingAmount(this.partnerMarketingAmount - partnerMarketingSum);
        item.setShipFeeAmount(this.shipFeeAmount - shipFeeSum);
        item.setVoucherAmountPaid(this.voucherAmountPaid - voucherPaidSum);
        item.setServiceChargeAmount(this.serviceChargeAmount - serviceChargeSum);

        if (vatChangeMode == StoreSettings.VAT_CHANGE_BY_ITEM || vatChangeMode == StoreSettings.VAT_CHANGE_BY_BILL || this.isFoodbookSale()) {
            item.setVatExtra(this.vatExtra);
            item.setVatAmount(this.vatAmount - vatSum);
            item.setVatTaxReverseAmount(this.vatTaxReverseAmount - vatReverseSum);
        }

        if (vatChangeMode == StoreSettings.VAT_CHANGE_CLEAR) {
            item.clearVat();
        }

    }

    /**
     * Walks depth first: a detail, then each sub item followed by its toppings. Detail A with sub
     * item B holding topping C, then detail D, gives "A,B,C,D" once the trailing comma is cut.
     */
    public String joinItemIds() {
        if (this.saleDetails.isEmpty()) {
            return "";
        } else {
            String ids = "";

            for (DmSaleDetail detail : this.saleDetails) {
                ids = ids + detail.getItemId() + ",";

                for (SaleItem subItem : (ArrayList<SaleItem>) detail.getSubItems()) {
                    ids = ids + subItem.getItemId() + ",";

                    for (SaleItem topping : (ArrayList<SaleItem>) subItem.getToppings()) {
                        ids = ids + topping.getItemId() + ",";
                    }
                }
            }

            return ids.substring(0, ids.length() - 1);
        }
    }

    public void setShiftId(String shiftId) {
        this.shiftId = shiftId;
    }
    public String getAreaId() {
        return areaId;
    }

    public String getBrandUid() {
        return brandUid;
    }

    public String getCityUid() {
        return cityUid;
    }

    public String getShiftId() {
        return shiftId;
    }


    public double getCommission() {
        return commission;
    }


    public void setSourceDeli(String sourceDeli) {
        this.sourceDeli = sourceDeli;
    }

    public double getCommissionAmount() {
        return commissionAmount;
    }

    public String getCompanyUid() {
        return companyUid;
    }

    public String getSourceDeli() {
        return sourceDeli;
    }

    /**
     * Each detail is recalculated before its amounts are read. The sums over all three levels
     * become amountOrigin, amountDiscountPrice and amountDiscountDetail, which computeBaseAmount
     * depends on.
     */
    public void calcItemTotals() {
        double originSum = 0.0D;
        double discountPriceSum = 0.0D;
        double discountDetailSum = 0.0D;

        for (DmSaleDetail detail : this.saleDetails) {
            detail.recalculate();
            originSum += detail.getOriginAmount();
            discountDetailSum += detail.getDiscountDetailAmount();
            discountPriceSum += detail.getDiscountPriceAmount();

            for (SaleItem subItem : (ArrayList<SaleItem>) detail.getSubItems()) {
                originSum += subItem.getOriginAmount();
                discountDetailSum += subItem.getDiscountDetailAmount();
                discountPriceSum += subItem.getDiscountPriceAmount();

                for (SaleItem topping : (ArrayList<SaleItem>) subItem.getToppings()) {
                    originSum += topping.getOriginAmount();
                    discountDetailSum += topping.getDiscountDetailAmount();
                    discountPriceSum += topping.getDiscountPriceAmount();
                }
            }
        }

        this.setAmountOrigin(originSum);
        this.setAmountDiscountPrice(discountPriceSum);
        this.setAmountDiscountDetail(discountDetailSum);
    }

    /**
     * A positive rate stores rate times base, rounded, as both the discount and the campaign
     * amount. With no rate, the stored fixed discount is returned and the argument is not used.
     */
    private double applyDiscountExtra(double costBase) {
        if (discountExtra > 0.0) {
            double discAmount = discountExtra * costBase;
            setDiscountExtraAmount(discAmount);
            setDiscountExtraAmountCampaign(discountExtraAmount);
            return discountExtraAmount;
        }
        return discountExtraAmount;
    }

    /**
     * Sums the price discounts of the top-level lines and their sub items, stores the result and
     * returns it.
     */
    public double computeAmountDiscountPrice() {
        double sum = 0.0;

        for (DmSaleDetail detail : this.saleDetails) {
            sum = sum + detail.getDiscountPriceAmount() + detail.getSubItemsDiscountPriceAmount();
        }

        this.setAmountDiscountPrice(sum);
        return this.amountDiscountPrice;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    /**
     * Copies header fields only; lines and payments stay as they are. deviceCode comes from this
     * device, extraData is copied into this sale's own SaleInfo, and vatTaxReverseAmount,
     * discountVatAmount, saleUpdatedAt and sttOrder keep this sale's values.
     */
    public void copyFields(SaleOrder saleOrder) {
        this.saleId = saleOrder.getSaleId();
        this.tranId = saleOrder.getTranId();
        this.originTranId = saleOrder.getOriginTranId();
        this.tableName = saleOrder.getTableName();
        this.totalAmount = saleOrder.getTotalAmount();
        this.startDate = saleOrder.getStartDate();
        this.tranDate = saleOrder.getTranDate();
        this.saleType = saleOrder.getSaleType();
        this.saleNote = saleOrder.getSaleNote();
        this.totalAmount = saleOrder.getTotalAmount();
        this.serviceChargeAmount = saleOrder.getServiceChargeAmount();
        this.serviceCharge = saleOrder.getServiceCharge();
        this.serviceChargeName = saleOrder.getServiceChargeLabel();
        this.shipFeeAmount = saleOrder.getShipFee();
        this.shipFeeName = saleOrder.getShipFeeName();
        this.discountExtraAmount = saleOrder.getDiscountExtraAmount();
        this.discountExtra = saleOrder.getDiscountExtra();
        this.discountExtraName = saleOrder.getDiscountExtraName();
        this.discountExtraAmountCampaign = saleOrder.getDiscountExtraAmountCampaign();
        this.commissionAmount = saleOrder.getCommissionAmount();
        this.commission = saleOrder.getCommission();
        this.partnerMarketingAmount = saleOrder.getPartnerMarketingAmount();
        this.partnerMarketing = saleOrder.getPartnerMarketing();
        this.voucherExtra = saleOrder.getVoucherExtra();
        this.voucherAmount = saleOrder.getVoucherAmount();
        this.voucherCode = saleOrder.getVoucherCode();
        this.voucherName = saleOrder.getVoucherName();
        this.foodbookOrderId = saleOrder.getFoodbookOrderId();
        this.sourceFbId = saleOrder.getSourceFbId();
        this.sourceDeli = saleOrder.getSourceDeli();
        this.sourceVoucher = saleOrder.getSourceVoucher();
        this.storeUid = saleOrder.getStoreUid();
        this.companyUid = saleOrder.getCompanyUid();
        this.brandUid = saleOrder.getBrandUid();
        this.shiftId = saleOrder.getShiftId();
        this.tranNo = saleOrder.getTranNo();
        this.orderNo = saleOrder.getOrderNo();
        this.vatAmount = saleOrder.getVatAmount();
        this.vatExtra = saleOrder.getVatExtra();
        // Reading the price discount through computeAmountDiscountPrice also recomputes it and
        // stores it on the source sale.
        this.amountDiscountPrice = saleOrder.computeAmountDiscountPrice();
        this.amountDiscountDetail = saleOrder.getAmountDiscountDetail();
        this.voucherAmountPaid = saleOrder.getVoucherAmountPaid();
        this.amountOrigin = saleOrder.getAmountBeforeDiscount();
        this.areaId = saleOrder.getAreaId();
        this.tableId = saleOrder.getTableId();
        this.deviceCode = Utilities.getDeviceCode();
        this.orderType = saleOrder.getOrderType();
        this.revLocal = saleOrder.getRevLocal();
        this.lastOrder = saleOrder.getLastOrder();
        this.isEdited = saleOrder.getIsEdited();
        this.endHour = saleOrder.getEndHour();
        this.endMinute = saleOrder.getEndMinute();
        this.startHour = saleOrder.getStartHour();
        this.startMinute = saleOrder.getStartMinute();
        this.currency = saleOrder.getCurrency();
        this.employeeName = saleOrder.getEmployeeName();
        this.employeeId = saleOrder.getEmployeeId();
        this.cityUid = saleOrder.getCityUid();
        getExtraData().copyFrom(saleOrder.getExtraData());
        this.extraSale = saleOrder.getExtraSale();
        this.saleBySourcePaymentStatus = saleOrder.getSaleBySourcePaymentStatus();
        this.mergeTableId = saleOrder.getMergeTableId();
        this.rePrintNew = saleOrder.rePrintNew;
    }

    /**
     * Adds the quantities of the top-level lines, skipping those below zero; sub items and
     * toppings are not counted.
     */
    public double sumPositiveItemAmounts() {
        double sum = 0.0D;

        for (DmSaleDetail detail : this.saleDetails) {
            if (detail.getQuantity() < 0.0D) {
                continue;
            }
            sum += detail.getQuantity();
        }

        return sum;
    }

    /**
     * A detail with a zero net amount is recalculated first. Each detail then adds its net amount
     * plus its own and its sub items' detail discounts.
     */
    public double sumCostBase() {
        double sum = 0.0D;

        for (DmSaleDetail detail : this.saleDetails) {
            if (detail.getNetAmount() == 0.0D) {
                detail.recalculate();
            }
            double discounts = detail.getDiscountDetailAmount() + detail.getSubItemsDiscountDetailAmount();
            sum = sum + detail.getNetAmount() + discounts;
        }

        return sum;
    }

    /**
     * Whole used when sharing amounts over lines; an origin of 1000 less 50 detail discount and no
     * price discount gives 950.
     */
    public double computeBaseAmount() {
        return this.amountOrigin - this.amountDiscountDetail - this.amountDiscountPrice;
    }

    /**
     * computeTotalPayable less commission; it is the whole when the voucher paid is shared over
     * lines.
     */
    public double getNetRevenue() {
        return computeTotalPayable() - commissionAmount;
    }

    /**
     * Gives the sale a new tranId, the same current time for tranDate and startDate, the app
     * version, the store currency and the VAT change mode, and seeds the VAT rate.
     */
    private void initSale() {
        tranId = IdGenerator.generateId();
        tranDate = this.startDate = System.currentTimeMillis();
        initDeviceVersion();
        currency = App.getInstance().getDataStore().getCurrency();
        StoreSettings settings = App.getInstance().getDataStore().getStoreSettings();
        boolean vatEnabled = settings.isVatEnabled();
        getExtraData().setVatChangeMode(settings.getSaleChangeVatEnable());
        vatExtra = vatEnabled ? settings.getVatRate() : 0.0;
    }

    /**
     * The new id is pushed down to every line so they stay tied to the sale.
     */
    public void renewTranId() {
        tranId = IdGenerator.generateId();
        applyTranIdToItems();
    }

    public boolean hasMergeTableId() {
        return !TextUtils.isEmpty(mergeTableId);
    }

    public boolean isExtraSaleActive() {
        if (this.extraSale == null) {
            return false;
        }

        if (extraSale.isActive()) {
            return true;
        }
        return false;
    }

    public void setLastOrder(long lastOrder) {
        this.lastOrder = lastOrder;
    }

    /**
     * The values 0 and -1 map to the mien_phi and ship_lien_he text resources; any other value,
     * other negatives included, is formatted as money.
     */
    public String getShipFeeText() {
        if (shipFeeAmount == 0) {
            return App.getInstance().getResourceText(R.string.mien_phi);
        } else if (shipFeeAmount == -1) {
            return App.getInstance().getResourceText(R.string.ship_lien_he);
        }
        return MoneyFormat.format(shipFeeAmount);
    }

    public boolean isFoodbookSale() {
        return "FOODBOOK".equals(saleType);
    }

    public void setRevLocal(long revLocal) {
        this.revLocal = revLocal;
    }

    public long getRevLocal() {
        return revLocal;
    }

    public void setMergeTableId(String mergeTableId) {
        this.mergeTableId = mergeTableId;
    }

    /**
     * Clears this sale's lists first, so lines and payments are replaced, not merged. Passing this
     * same sale empties both lists, because they are cleared before being read.
     */
    public void copySaleDetails(SaleOrder saleOrder) {
        saleDetails.clear();
        salePaymentMethods.clear();

        for (PaymentDetail method : (ArrayList<PaymentDetail>) saleOrder.getPaymentMethods()) {
            this.salePaymentMethods.add(SaleHelper.copyAdjustment(method));
        }

        for (DmSaleDetail detail : (ArrayList<DmSaleDetail>) saleOrder.getSaleDetailsList()) {
            saleDetails.add(SaleHelper.copyDetail(detail));
        }
    }

    /**
     * A negative base counts as zero. A zero rate also zeroes commissionAmount and returns 0,
     * while a rate of 0.1 on 900 stores 90.
     */
    public double calcCommission(double totalPayable) {
        if (totalPayable <= 0) totalPayable = 0;
        if (commission > 0) {
            setCommissionAmount(commission * totalPayable);
            return commissionAmount;
        } else this.commissionAmount = 0;
        return 0;

    }

    /**
     * Unlike calcCommission, a zero rate keeps the stored amount, so a fixed partner marketing
     * amount survives a recalculation.
     */
    public double calcPartnerMarketing(double totalPayable) {
        if (totalPayable <= 0) totalPayable = 0;
        if (this.partnerMarketing > 0) {
            this.setPartnerMarketingAmount(this.partnerMarketing * totalPayable);
        }

        return this.partnerMarketingAmount;
    }

    public boolean hasSaleDetails() {
        return saleDetails.size() > 0;
    }

    /**
     * Treats a null list as empty.
     */
    public boolean isSaleDetailsEmpty() {
        ArrayList<DmSaleDetail> list = saleDetails;
        if (list == null) {
            return true;
        }
        return list.size() == 0;
    }

    public boolean hasTableId() {
        return !TextUtils.isEmpty(tableId);
    }

    /**
     * The -1 shown by getShipFeeText, and any other negative value, count as zero in totals.
     */
    public double getShipFee() {
        if (shipFeeAmount < 0) {
            return 0;
        }
        return shipFeeAmount;
    }

    public String getShipFeeName() {
        return shipFeeName;
    }

    public String getSaleNote() {
        return saleNote;
    }

    public void setSaleNote(String saleNote) {
        this.saleNote = Utilities.normalize(saleNote);
    }

    public boolean isExtraDataPrinted() {
        return getExtraData().getPrintState() == 1;
    }

    public boolean isExtraDataActive() {
        return getExtraData().isActive();
    }

    /**
     * Reads the field directly and returns 0 without creating extraData.
     */
    public long getExtraDataTime() {
        SaleInfo extraData = this.extraData;
        if (extraData == null) {
            return 0L;
        }
        return extraData.getTime();
    }

    public void setServiceCharge(double serviceCharge) {
        this.serviceCharge = serviceCharge;
    }

    public double getAmountBeforeDiscount() {
        return amountOrigin;
    }

    public void setAmountOrigin(double amountOrigin) {
        this.amountOrigin = MoneyFormat.roundMoney(amountOrigin);
    }

    public ArrayList getPaymentMethods() {
        return this.salePaymentMethods;
    }

    public boolean isEditedFlag() {
        return isEdited == 1;
    }

    public void setServiceChargeAmount(double serviceChargeAmount) {
        this.serviceChargeAmount = MoneyFormat.roundMoney(serviceChargeAmount);
    }

    public void setItemTypeId(String itemTypeId) {
        this.itemTypeId = itemTypeId;
    }

    /**
     * Only the service charge rate and amount are checked.
     */
    public boolean isNoServiceOrDiscount() {
        return serviceCharge == 0 && serviceChargeAmount == 0;
    }

    public void setSaleType(String saleType) {
        this.saleType = saleType;
    }

    public String getSaleType() {
        return saleType;
    }

    /**
     * Needs a table id and an isEdited value of 0.
     */
    public boolean isTableOrder() {
        return !TextUtils.isEmpty(tableId) && isEdited == 0;
    }

    public boolean isTakeAway() {
        return "TA".equals(saleType) && TextUtils.isEmpty(tableId);
    }

    public void setServiceChargeName(String serviceChargeName) {
        this.serviceChargeName = Utilities.normalize(serviceChargeName);
    }

    public String getServiceChargeLabel() {
        if (TextUtils.isEmpty(serviceChargeName)) {
            return "";
        }
        return serviceChargeName;
    }

    public double getServiceCharge() {
        return serviceCharge;
    }

    /**
     * Clears the service charge and recomputes every total at once, which reads the store settings
     * through App.
     */
    public void resetServiceCharge() {
        serviceCharge = 0;
        serviceChargeAmount = 0;
        serviceChargeName = "";
        recalcTotals();
    }


    public boolean hasExtraDataKind() {
        return getExtraData().getKind() != 0;
    }

    public double getServiceChargeAmount() {
        return serviceChargeAmount;
    }

    public void setShipFeeAmount(double shipFeeAmount) {
        this.shipFeeAmount = shipFeeAmount;
    }

    public double getExtraDataAmount() {
        return getExtraData().getExtraAmount();
    }

    public double getVatAmount() {
        return vatAmount;
    }

    public void setShipFeeName(String shipFeeName) {
        this.shipFeeName = Utilities.normalize(shipFeeName);
    }

    /**
     * Clears both the fixed amount and the rate, so neither condition of hasVoucher can hold
     * afterwards.
     */
    public void resetVoucher() {
        this.setVoucherAmount(0);
        this.setVoucherAmountPaid(0);
        this.setVoucherExtra(0);
        this.setVoucherName("");
        this.setVoucherCode("");
    }

    public void setExtraDataKind(int extraDataKind) {
        this.getExtraData().setKind(extraDataKind);
    }

    public boolean hasFoodbookOrderId() {
        return !TextUtils.isEmpty(foodbookOrderId);
    }

    // Other names used by the screens.

    public ArrayList<DmSaleDetail> getSaleDetails() {
        return saleDetails;
    }

    public ArrayList<DmSaleDetail> getDetails() {
        return saleDetails;
    }

    public ArrayList<DmSaleDetail> getItems() {
        return saleDetails;
    }

    public ArrayList<PaymentDetail> getPayments() {
        return salePaymentMethods;
    }

    public SaleInfo getSaleInfo() {
        return getExtraData();
    }

    public void setExtraDataFromJson(String json) {
        setExtraDataJson(json);
    }

    public void refreshTranId() {
        renewTranId();
    }

    /**
     * Short code of the sale: the last five characters of its transaction id.
     */
    public String getSaleCode() {
        return getTranIdTail();
    }

    public String getSaleNumber() {
        return orderNo;
    }

    public void setSaleNumber(String saleNumber) {
        this.orderNo = saleNumber;
    }

    public String getOrderCode() {
        return getTranIdTail();
    }

    public String getSaleRef() {
        return tranId;
    }

    public long getLastUpdate() {
        return saleUpdatedAt;
    }

    public void setLastUpdate(long lastUpdate) {
        this.saleUpdatedAt = lastUpdate;
    }

    public long getCreatedAt() {
        return tranDate;
    }

    public long getStartTime() {
        return startDate;
    }

    public String getNote() {
        return getSaleNote();
    }

    public void setNote(String note) {
        setSaleNote(note);
    }

    public Customer getCustomer() {
        return getStoreInfo();
    }

    public long getGuestCount() {
        return getExtraData().getPeoCount();
    }

    public double getDepositAmount() {
        return getExtraData().getDepositAmount();
    }

    public String getPartnerTranNo() {
        return getExtraData().getTranNoPartner();
    }

    /**
     * Amount still to be paid: the total less the deposit already taken.
     */
    public double getPaymentAmount() {
        return getNetTotal();
    }

    /**
     * "PREPAID", "POSTPAID" or "POSTPAID_PAYMENT_REQUIRED" as set by the sale source.
     */
    public String getPaymentPolicy() {
        return saleBySourcePaymentStatus;
    }

    /**
     * The delivery source of the sale, which also picks the item prices.
     */
    public String getSourceId() {
        return sourceDeli;
    }

    public String getPriceType() {
        return sourceDeli;
    }

    /**
     * Transaction id that new lines of this sale carry.
     */
    public String getServiceType() {
        return tranId;
    }

    public boolean isOnlineOrder() {
        return hasFoodbookOrderId();
    }

    public boolean hasDefaultSource() {
        return hasFoodbookOrderId();
    }

    public boolean isTableSale() {
        return hasTableId();
    }

    public boolean isKeepSale() {
        return isTableOrder();
    }

    public boolean isFromBooking() {
        return !TextUtils.isEmpty(getExtraData().getBookingCode());
    }

    public boolean isExtraDataEdited() {
        return isEditedFlag();
    }

    /**
     * A sale from a partner source takes direct discounts only, no coupons.
     */
    public boolean isDirectOnly() {
        return isExtraDataPrinted();
    }

    public boolean isUsingVoucher() {
        return hasVoucher() || hasVoucherCode();
    }

    /**
     * Payment waits until the sale has lines.
     */
    public boolean isPaymentLocked() {
        return !hasSaleDetails();
    }

    /**
     * Stored on the POS, which gives it a revision.
     */
    public boolean isSaved() {
        return revLocal > 0;
    }

    /**
     * Some line was already sent to the kitchen.
     */
    public boolean isSent() {
        // Only the top-level lines are checked.
        for (DmSaleDetail detail : saleDetails) {
            if (detail.getPrintedCount() > 0) {
                return true;
            }
        }
        return false;
    }

    public VatInvoiceInfo getVatInfo() {
        return extraSale;
    }

    public void setVatInfo(VatInvoiceInfo vatInfo) {
        setExtraSale(vatInfo);
    }

    public VatInvoiceInfo getVatInvoice() {
        return extraSale;
    }

    public void setVatInvoice(VatInvoiceInfo vatInvoice) {
        setExtraSale(vatInvoice);
    }

    /**
     * VAT discount per VAT group name.
     */
    public Map getTaxAmountMap() {
        return getDiscountVatByGroup();
    }

    /**
     * Each of these four names runs the full recalcTotals.
     */
    public void refreshTotals() {
        recalcTotals();
    }

    public void calculateTotals() {
        recalcTotals();
    }

    public void updateItems() {
        recalcTotals();
    }

    public void prepareForPayment() {
        recalcTotals();
    }

    public double getAmount() {
        return amountOrigin;
    }

    public double getTotal() {
        return totalAmount;
    }

    public double getDiscountAmount() {
        return discountExtraAmount;
    }

    public double getDiscountRate() {
        return discountExtra;
    }

    public double getDiscountPercent() {
        return discountExtra;
    }

    public String getDiscountName() {
        return getDiscountExtraName();
    }

    public double getServiceFee() {
        return serviceChargeAmount;
    }

    public double getServiceRate() {
        return serviceCharge;
    }

    public double getServiceChargePercent() {
        return serviceCharge;
    }

    public String getServiceChargeName() {
        return getServiceChargeLabel();
    }

    public double getVatRate() {
        return vatExtra;
    }

    public double getVatPercent() {
        return vatExtra;
    }

    public double getVatDiscountAmount() {
        return discountVatAmount;
    }

    public double getPartnerAmount() {
        return partnerMarketingAmount;
    }

    /**
     * Table area shown with the sale on the KDS screens; not stored.
     */
    private transient String areaName;

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    /**
     * Same as setLastOrder; touchLastOrder sets the current time instead.
     */
    public void setOrderTime(long orderTime) {
        setLastOrder(orderTime);
    }

    public void setSaleId(String saleId) {
        this.saleId = saleId;
    }
}
