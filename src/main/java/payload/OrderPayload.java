/*
 * Gson serializes this write-only holder under the snake_case keys in the annotations; there are
 * no getters. The setters store values as given. Nothing here computes the total or checks that
 * amount, fees, discount, VAT and voucher add up to it, so the caller must fill them consistently.
 * The alias setters at the end forward to the main ones, so when both are called for one field,
 * the value from the later call is kept.
 */
package payload;

import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.model.store.Customer;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The order sent as JSON with a QR payment request (PosCheckInApi.createQr): the sale's id, date,
 * source, items and amounts, so the payment partner can show what is being paid.
 */
public class OrderPayload implements Serializable {

    @SerializedName("tran_id")
    private String tranId;

    /**
     * A bare long with no conversion; setCreatedAt writes to this same field.
     */
    @SerializedName("tran_date")
    private long tranDate;

    /**
     * Sent as a JSON number, not a string, because the field is a long.
     */
    @SerializedName("source_id")
    private long sourceId;

    /**
     * The element type is not declared; Gson writes each element by its runtime class, so any item
     * objects the caller puts in are sent with their own fields.
     */
    @SerializedName("items")
    private ArrayList items;

    @SerializedName("discount_amount")
    private double discountAmount;

    /**
     * Holds a rate and not an amount; setDiscountPercent writes the same field, so a percent value
     * is stored as given, with no scaling.
     */
    @SerializedName("discount_rate")
    private double discountRate;

    @SerializedName("vat_amount")
    private double vatAmount;

    @SerializedName("vat_rate")
    private double vatRate;

    @SerializedName("amount")
    private double amount;

    /**
     * serviceFee and serviceRate are also set by setServiceCharge and setServiceChargePercent, one
     * pair of aliases for each field.
     */
    @SerializedName("service_fee")
    private double serviceFee;

    @SerializedName("service_rate")
    private double serviceRate;

    @SerializedName("ship_fee")
    private double shipFee;

    @SerializedName("voucher_amount")
    private double voucherAmount;

    @SerializedName("total")
    private double total;

    @SerializedName("note")
    private String note;

    /**
     * The Java name differs from the JSON key, so the customer object is sent under "customer".
     */
    @SerializedName("customer")
    private Customer customerInfo;

    public void setTranId(String tranId) {
        this.tranId = tranId;
    }

    public void setTranDate(long tranDate) {
        this.tranDate = tranDate;
    }

    public void setSourceId(long sourceId) {
        this.sourceId = sourceId;
    }

    public void setItems(ArrayList items) {
        this.items = items;
    }

    public void setDiscountAmount(double discountAmount) {
        this.discountAmount = discountAmount;
    }

    public void setDiscountRate(double discountRate) {
        this.discountRate = discountRate;
    }

    public void setVatAmount(double vatAmount) {
        this.vatAmount = vatAmount;
    }

    public void setVatRate(double vatRate) {
        this.vatRate = vatRate;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setServiceFee(double serviceFee) {
        this.serviceFee = serviceFee;
    }

    public void setServiceRate(double serviceRate) {
        this.serviceRate = serviceRate;
    }

    public void setShipFee(double shipFee) {
        this.shipFee = shipFee;
    }

    public void setVoucherAmount(double voucherAmount) {
        this.voucherAmount = voucherAmount;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setCustomerInfo(Customer customerInfo) {
        this.customerInfo = customerInfo;
    }

    // The phone payment screen builds the same payload under these names.

    public void setCreatedAt(long createdAt) {
        // Only forwards the value, so createdAt must use the same unit the receiver expects for
        // tran_date.
        setTranDate(createdAt);
    }

    public void setDiscountPercent(double discountPercent) {
        setDiscountRate(discountPercent);
    }

    public void setServiceCharge(double serviceCharge) {
        setServiceFee(serviceCharge);
    }

    public void setServiceChargePercent(double serviceChargePercent) {
        setServiceRate(serviceChargePercent);
    }

    public void setVatPercent(double vatPercent) {
        setVatRate(vatPercent);
    }
}
