/*
 * Builds the body of a sale order, serialized by Gson with the keys given in each SerializedName
 * annotation. The constructor fills the brand and store ids from the app's current device, and
 * callers fill the amounts, codes and line items through the setters.
 */
package model.sale;

import com.norrevik.fabipda.app.App;
import app.device.DeviceInfo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class SaleOrder implements Serializable {

    @SerializedName("voucher_amount")
    private double voucherAmount;
    @SerializedName("discount_detail_amount")
    private double discountDetailAmount;
    @SerializedName("discount_extra")
    private double discountExtra;
    @SerializedName("discount_extra_amount")
    private double discountExtraAmount;
    /**
     * Defaults to 1 rather than 0, so an order carries vat_option 1 unless setVatOption changes
     * it.
     */
    @SerializedName("vat_option")
    private int vatOption = 1;
    @SerializedName("vat_rate")
    private double vatRate;
    @SerializedName("vat_amount")
    private double vatAmount;
    @SerializedName("service_charge_rate")
    private double serviceChargeRate = 0;
    @SerializedName("service_charge_amount")
    private double serviceChargeAmount = 0;

    @SerializedName("foodbook_code")
    private String foodbookCode;
    @SerializedName("sale_tran_id")
    private String saleTranId;
    @SerializedName("order_data_item")
    private ArrayList<OrderItem> orderDataItems;
    /**
     * Starts as true and the class offers no way to change it, so it is serialized as true.
     */
    @SerializedName("deactive_voucher")
    private boolean deactiveVoucher = true;
    @SerializedName("call_voucher_again")
    private int callVoucherAgain = 0;
    /**
     * Captured once when the object is created, in milliseconds since the epoch, not when it is
     * serialized.
     */
    @SerializedName("time_call_in_pos")
    private long timeCallInPos = System.currentTimeMillis();
    @SerializedName("voucher_code")
    private String voucherCode;
    @SerializedName("pos_parent")
    private String posParent;
    @SerializedName("pos_id")
    private String posId;
    @SerializedName("membership_id")
    private String membershipId;
    /**
     * This boxed Long stays null until setPartnerId runs; Gson leaves null fields out of its JSON
     * by default, so partner_id is then absent.
     */
    @SerializedName("partner_id")
    private Long partnerId;

    /**
     * Reads the device from the App singleton, so App and its device must exist before any order
     * is built.
     */
    public SaleOrder(){
        DeviceInfo device = App.getInstance().getDevice();
        this.posParent = device.getBrandId();
        this.posId = device.getStoreId();
    }

    public void setDiscountDetailAmount(double discountDetailAmount) {
        this.discountDetailAmount = discountDetailAmount;
    }

    public void setDiscountExtra(double discountExtra) {
        this.discountExtra = discountExtra;
    }

    public void setDiscountExtraAmount(double discountExtraAmount) {
        this.discountExtraAmount = discountExtraAmount;
    }

    public void setFoodbookCode(String foodbookCode) {
        this.foodbookCode = foodbookCode;
    }

    public void setPartnerId(long partnerId) {
        this.partnerId = partnerId;
    }

    public void setSaleTranId(String saleTranId) {
        this.saleTranId = saleTranId;
    }

    public void setServiceChargeRate(double serviceChargeRate) {
        this.serviceChargeRate = serviceChargeRate;
    }

    public void setServiceChargeAmount(double serviceChargeAmount) {
        this.serviceChargeAmount = serviceChargeAmount;
    }

    public void setVatAmount(double vatAmount) {
        this.vatAmount = vatAmount;
    }

    public void setVatOption(int vatOption) {
        this.vatOption = vatOption;
    }

    public void setVatRate(double vatRate) {
        this.vatRate = vatRate;
    }

    public void setVoucherAmount(double voucherAmount) {
        this.voucherAmount = voucherAmount;
    }

    public void setVoucherCode(String voucherCode) {
        this.voucherCode = voucherCode;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show up in this
     * order.
     */
    public void setOrderDataItems(ArrayList<OrderItem> orderDataItems) {
        this.orderDataItems = orderDataItems;
    }
}
