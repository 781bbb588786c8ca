/*
 * Sale-level data attached to a sale: customer and membership details, money received and change,
 * print counters and flags, delivery-partner data, deposit and buffet fields, all serialized with
 * Gson under their SerializedName keys. Beside the plain accessors, a large set of alias methods
 * reads or writes the same fields under other names, so several setters overwrite one field and
 * the last call wins. toCustomer builds a Customer from the customer fields on demand, returning
 * null when none of the identifying ones is filled.
 */
package com.norrevik.fabipda.model.sale;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.model.store.Customer;
import loyalty.LoyaltyConfig;

import java.io.Serializable;

/**
 * Sale-level data carried with a sale. It is serialized under the SerializedName names and copied field
 * by field in copyFrom, so a new field must be added there as well.
 */
public class SaleInfo implements Serializable {

    @SerializedName("message_modify_table")
    private String messageModifyTable = "";

    @SerializedName("message_merge_table")
    private String messageMergeTable = "";

    @SerializedName("Membership_Type_Id")
    private String membershipTypeId = "";

    @SerializedName("Membership_Type_Name")
    private String membershipTypeName = "";

    @SerializedName("Point")
    private double point = 0;

    /**
     * The customer strings below start as an empty string rather than null; customerId, declared
     * further down, starts as null.
     */
    @SerializedName("customer_email")
    private String customerEmail = "";

    @SerializedName("customer_birthday")
    private String customerBirthday = "";

    @SerializedName("customer_name")
    private String customerName = "";

    @SerializedName("customer_phone")
    private String customerPhone = "";

    @SerializedName("customer_address")
    private String customerAddress = "";

    @SerializedName("money_received")
    private double moneyReceived = 0;

    @SerializedName("excess_cash")
    private double excessCash = 0;

    @SerializedName("number_print_check_list")
    private int numberPrintCheckList = 0;

    @SerializedName("print_price_temp")
    private int printPriceTemp = 0;

    /**
     * Defaults to 1, unlike the other int flags here, which default to 0; setPrintBill,
     * setPrintMode and setPrintInvoice all write this field.
     */
    @SerializedName("is_print_bill")
    private int isPrintBill = 1;

    @SerializedName("partner_config")
    private int partnerConfig = 0;

    @SerializedName("del_edit")
    private int delEdit = 0;

    @SerializedName("ship_address")
    private String shipAddress;

    @SerializedName("vat_option")
    private int vatOption = 0;
    public int getVatOption() {
        return vatOption;
    }


    @SerializedName("ship_fee")
    protected double shipFee;

    public double getShipFee() {
        return shipFee;
    }

    /**
     * Read through isSplitTwoVat, which is true only for the value 1; any other value, such as 2,
     * counts as false.
     */
    @SerializedName("split_two_vat")
    private int splitTwoVat = 0;

    public boolean isSplitTwoVat() {
        return splitTwoVat == 1;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    /**
     * The phone number also serves as the customer id.
     */
    public void setCustomerPhone(String customerPhone) {
        this.customerPhone = customerPhone;
        // Overwrites customerId on every call, so a setCustomerId call has to come after this one
        // for a different id to survive.
        customerId = customerPhone;
    }

    public void setExcessCash(double excessCash) {
        this.excessCash = excessCash;
    }

    public void setExtraPayment(String extraPayment) {
        this.extraPayment = extraPayment;
    }

    public void setPrintBill(int printBill) {
        isPrintBill = printBill;
    }

    public void setItemBuffet(String itemBuffet) {
        this.itemBuffet = itemBuffet;
    }

    public void setLoyaltyConfig(LoyaltyConfig loyaltyConfig) {
        this.loyaltyConfig = loyaltyConfig;
    }

    public void setMembershipTypeId(String membershipTypeId) {
        this.membershipTypeId = membershipTypeId;
    }

    public void setMembershipTypeName(String membershipTypeName) {
        this.membershipTypeName = membershipTypeName;
    }

    public void setMessageMergeTable(String messageMergeTable) {
        this.messageMergeTable = messageMergeTable;
    }

    public void setMessageModifyTable(String messageModifyTable) {
        this.messageModifyTable = messageModifyTable;
    }

    public void setMoneyReceived(double moneyReceived) {
        this.moneyReceived = moneyReceived;
    }

    public void setNotShowPartnerBill(int notShowPartnerBill) {
        this.notShowPartnerBill = notShowPartnerBill;
    }

    public void setOldCustomerId(String oldCustomerId) {
        this.oldCustomerId = oldCustomerId;
    }

    public void setPartnerConfig(int partnerConfig) {
        this.partnerConfig = partnerConfig;
    }

    public void setPeoCount(long peoCount) {
        this.peoCount = peoCount;
    }

    public void setPoint(double point) {
        this.point = point;
    }

    public void setPromoInSale(String promoInSale) {
        this.promoInSale = promoInSale;
    }

    public void setTranNoPartner(String tranNoPartner) {
        this.tranNoPartner = tranNoPartner;
    }

    public void setVatOption(int vatOption) {
        this.vatOption = vatOption;
    }

    @SerializedName("ship_lng")
    private double shipLng;

    @SerializedName("ship_lat")
    private double shipLat;

    @SerializedName("voucher_run_partner")
    private String voucherRunPartner;

    @SerializedName("not_show_partner_bill")
    private int notShowPartnerBill;

    public String getVoucherRunPartner() {
        return voucherRunPartner;
    }

    public void setVoucherRunPartner(String voucherRunPartner) {
        this.voucherRunPartner = voucherRunPartner;
    }

    @SerializedName("tran_no_partner")
    private String tranNoPartner;

    @SerializedName("delivery_voucher")
    protected String deliveryVoucher;

    @SerializedName("service_type")
    protected String serviceType;

    @SerializedName("delivery_partner")
    protected String deliveryPartner;

    @SerializedName("user_ship_name")
    private String userShipName;

    @SerializedName("user_ship_phone")
    private String userShipPhone;

    public SaleInfo() {

    }

    @SerializedName("peo_count")
    private long peoCount;

    public long getPeoCount() {
        return peoCount;
    }

    @SerializedName("promo_in_sale")
    private String promoInSale;

    public String getPromoInSale() {
        return promoInSale;
    }

    /**
     * Assigns each field listed below from the source, so objects such as loyaltyConfig end up
     * shared by both instances rather than duplicated; the source must not be null. commMax,
     * mktMax, voucherLog and bookingCode are not assigned here and keep this instance's values.
     */
    public void copyFrom(SaleInfo saleInfo) {
        vatOption = saleInfo.vatOption;
        shipFee = saleInfo.shipFee;
        splitTwoVat = saleInfo.splitTwoVat;

        delEdit = saleInfo.delEdit;
        deliveryVoucher = saleInfo.deliveryVoucher;
        serviceType = saleInfo.serviceType;
        deliveryPartner = saleInfo.deliveryPartner;
        userShipName = saleInfo.userShipName;
        userShipPhone = saleInfo.userShipPhone;

        shipLat = saleInfo.shipLat;
        shipLng = saleInfo.shipLng;
        shipAddress = saleInfo.shipAddress;
        notShowPartnerBill = saleInfo.notShowPartnerBill;
        callVoucherPartner = saleInfo.callVoucherPartner;
        tranNoPartner = saleInfo.tranNoPartner;
        voucherRunPartner = saleInfo.voucherRunPartner;
        partnerConfig = saleInfo.partnerConfig;
        tranNoPartner = saleInfo.tranNoPartner;
        isPrintBill = saleInfo.isPrintBill;
        tag = saleInfo.tag;
        peoCount = saleInfo.peoCount;
        promoInSale = saleInfo.promoInSale;
        printPriceTemp = saleInfo.printPriceTemp;
        numberPrintCheckList = saleInfo.numberPrintCheckList;
        excessCash = saleInfo.excessCash;
        moneyReceived = saleInfo.moneyReceived;
        customerAddress = saleInfo.customerAddress;
        customerPhone = saleInfo.customerPhone;
        customerName = saleInfo.customerName;
        customerBirthday = saleInfo.customerBirthday;
        customerEmail = saleInfo.customerEmail;
        customerId = saleInfo.customerId;
        oldCustomerId = saleInfo.oldCustomerId;
        point = saleInfo.point;
        membershipTypeName = saleInfo.membershipTypeName;
        membershipTypeId = saleInfo.membershipTypeId;
        messageMergeTable = saleInfo.messageMergeTable;
        messageModifyTable = saleInfo.messageModifyTable;
        extraPayment = saleInfo.extraPayment;
        loyaltyConfig = saleInfo.loyaltyConfig;

        //#region deposit
        depositPaymentId = saleInfo.depositPaymentId;
        depositPaymentName = saleInfo.depositPaymentName;
        depositAmount = saleInfo.depositAmount;

        processTime = saleInfo.processTime;
        depositCashId = saleInfo.depositCashId;
        noteDeposit = saleInfo.noteDeposit;
        statusDeposit = saleInfo.statusDeposit;
        //#endregion
        itemBuffet = saleInfo.itemBuffet;
        printerFromPda = saleInfo.printerFromPda;
        note = saleInfo.note;
    }

    //#region deposit
    @SerializedName("deposit_amount")
    private double depositAmount;

    @SerializedName("deposit_payment_id")
    private String depositPaymentId;

    @SerializedName("deposit_payment_name")
    private String depositPaymentName;

    @SerializedName("process_time")
    private long processTime;

    @SerializedName("deposit_cash_id")
    private String depositCashId;

    @SerializedName("note_deposit")
    private String noteDeposit;

    @SerializedName("status_deposit")
    private String statusDeposit;

    //#endregion

    //#region buffet
    @SerializedName("item_buffet")
    private String itemBuffet;

    @SerializedName("comm_max")
    private double commMax;

    @SerializedName("mkt_max")
    private double mktMax;

    /**
     * Besides setCustomerId, setCustomerPhone writes this field with the phone number.
     */
    @SerializedName("customer_id")
    private String customerId;

    @SerializedName("voucher_log")
    private String voucherLog;

    public String getItemBuffet() {
        return itemBuffet;
    }

    //#endregion

    @SerializedName("printer_from_pda")
    private String printerFromPda;

    @SerializedName("tag")
    private String tag;

    @SerializedName("booking_code")
    private String bookingCode;

    @SerializedName("loyalty_config")
    private LoyaltyConfig loyaltyConfig;

    @SerializedName("old_customer_id")
    private String oldCustomerId;

    @SerializedName("call_voucher_partner")
    private int callVoucherPartner;

    @SerializedName("extra_payment")
    private String extraPayment;

    public String getTranNoPartner() {
        return tranNoPartner;
    }

    public double getDepositAmount() {
        return depositAmount;
    }

    public String getBookingCode() {
        return bookingCode;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getCustomerPhone() {
        return customerPhone;
    }

    /**
     * Returns null when customerId, customerPhone and customerBirthday are all null or empty; a
     * name or address alone is not enough. Example: a phone set through setCustomerPhone gives a
     * Customer whose id and phone are both that number, with empty strings for the other customer
     * texts never set.
     */
    public Customer toCustomer() {
        if (TextUtils.isEmpty(customerId) && TextUtils.isEmpty(customerPhone) && TextUtils.isEmpty(customerBirthday)) {
            return null;
        }
        // A new Customer is built on each call, so changes made to it are not written back into
        // this object.
        Customer customer = new Customer();
        customer.setName(customerName);
        customer.setCustomerId(customerId);
        customer.setPhone(customerPhone);
        customer.setBirthday(customerBirthday);
        customer.setAddress(customerAddress);
        customer.setMembershipTypeName(membershipTypeName);
        customer.setMembershipTypeId(membershipTypeId);
        return customer;
    }

    public double getExcessCash() {
        return excessCash;
    }

    public int getPrintBill() {
        return isPrintBill;
    }

    public int getPrintPriceTemp() {
        return printPriceTemp;
    }

    public String getMessageModifyTable() {
        return messageModifyTable;
    }

    public double getMoneyReceived() {
        return moneyReceived;
    }

    public int getNumberPrintCheckList() {
        return numberPrintCheckList;
    }

    public String getOldCustomerId() {
        return oldCustomerId;
    }

    public int getPartnerConfig() {
        return partnerConfig;
    }

    public void setCustomerBirthday(String customerBirthday) {
        this.customerBirthday = customerBirthday;
    }

    public void setCustomerAddress(String customerAddress) {
        this.customerAddress = customerAddress;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    // Other names of the fields above, used by SaleOrder and the screens.

    /**
     * Sale-level note that lines without a note of their own take over.
     */
    @SerializedName("note")
    private String note;

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * getCustomer and getCustomerInfo both delegate to toCustomer and can therefore return null.
     */
    public Customer getCustomer() {
        return toCustomer();
    }

    /**
     * Partner transaction number of a sale from a delivery source.
     */
    public void setExtraNote(String extraNote) {
        // Writes the same field as setTranNoPartner, read back by getTranNoPartner.
        this.tranNoPartner = extraNote;
    }

    /**
     * Comma-separated ids of the buffet items of the sale.
     */
    public String getKey() {
        // Reads itemBuffet, which setItemBuffet, setBuffetIds and setDescription all overwrite;
        // only the last value set is kept.
        return itemBuffet;
    }

    public void setBuffetIds(String buffetIds) {
        this.itemBuffet = buffetIds;
    }

    /**
     * The buffet code an online order is taken for; it is kept with the buffet ids.
     */
    public void setDescription(String description) {
        this.itemBuffet = description;
    }

    public String getText() {
        // Same field as getVoucherRunPartner; setText and setVoucherRunPartner both write it.
        return voucherRunPartner;
    }

    public void setText(String text) {
        this.voucherRunPartner = text;
    }

    /**
     * Voucher code brought by the delivery partner.
     */
    public String getCode() {
        return deliveryVoucher;
    }

    public int getKind() {
        // Reads notShowPartnerBill; setKind and setNotShowPartnerBill both write it.
        return notShowPartnerBill;
    }

    public void setKind(int kind) {
        this.notShowPartnerBill = kind;
    }

    /**
     * 1 once the partner configuration has been applied to the sale.
     */
    public int getPrintState() {
        // Same field as getPartnerConfig; setPrintState and setPartnerConfig both write it.
        return partnerConfig;
    }

    public void setPrintState(int printState) {
        this.partnerConfig = printState;
    }

    public boolean isActive() {
        // True only when callVoucherPartner is exactly 1; no setter in this class changes it, so
        // its value comes from deserialization or copyFrom.
        return callVoucherPartner == 1;
    }

    public long getTime() {
        // Returns the people count, as getPeoCount and getPeopleCount do.
        return peoCount;
    }

    public long getPeopleCount() {
        return peoCount;
    }

    /**
     * Deposit already paid, which is not part of the amount still due.
     */
    public double getExtraAmount() {
        return depositAmount;
    }

    public void setVatChangeMode(int vatChangeMode) {
        // Writes vatOption, the same field as setVatOption.
        this.vatOption = vatChangeMode;
    }

    public void setPromotionId(String promotionId) {
        // Writes promoInSale, the same field as setPromoInSale.
        this.promoInSale = promotionId;
    }

    /**
     * Number of food check prints; 0 while nothing was printed.
     */
    public int getStatus() {
        return numberPrintCheckList;
    }

    /**
     * Same counter as getStatus and getNumberPrintCheckList; no method in this class changes it.
     */
    public int getPrintCount() {
        return numberPrintCheckList;
    }

    /**
     * 0 for a food check print, otherwise a provisional bill print.
     */
    public int getPrintType() {
        return printPriceTemp;
    }

    public String getBuyerName() {
        return customerName;
    }

    public void setPrintMode(int printMode) {
        this.isPrintBill = printMode;
    }

    public void setPrintInvoice(int printInvoice) {
        this.isPrintBill = printInvoice;
    }

    public void setAmountReceived(double amountReceived) {
        // setAmountReceived, setReceivedAmount and setMoneyReceived all write moneyReceived.
        this.moneyReceived = amountReceived;
    }

    public void setChangeAmount(double changeAmount) {
        // Writes excessCash, the same field as setExcessCash.
        this.excessCash = changeAmount;
    }

    public void setPeopleCount(long peopleCount) {
        this.peoCount = peopleCount;
    }

    public void setReceivedAmount(double receivedAmount) {
        this.moneyReceived = receivedAmount;
    }

    /**
     * Transaction id of an online or wallet payment of the sale.
     */
    public void setOnlineTransId(String transId) {
        // setOnlineTransId, setMomoTransId and setExtraPayment all write extraPayment, so a later
        // call replaces an earlier transaction id.
        this.extraPayment = transId;
    }

    public void setMomoTransId(String transId) {
        this.extraPayment = transId;
    }

    public Customer getCustomerInfo() {
        return toCustomer();
    }
}
