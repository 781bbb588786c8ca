/*
 * Describes one payment of a sale by a payment method: its amount, the fee rate taken from the
 * method and the fee amount derived from both, serialized with Gson under the SerializedName keys.
 * The fee amount is recomputed only when the fee rate is set, either directly through
 * setPaymentFee or through applyPaymentMethod, which the method-based constructor calls after
 * storing the amount.
 */
package com.norrevik.fabipda.model.sale;

import com.google.gson.annotations.SerializedName;

import com.norrevik.fabipda.model.paymentmethold.PaymentMethod;
import com.norrevik.fabipda.util.MoneyFormat;

import java.io.Serializable;

public class PaymentDetail implements Serializable {

    @SerializedName("payment_method_id")
    private String paymentMethodId;

    @SerializedName("payment_method_name")
    private String paymentMethodName;

    @SerializedName("amount")
    private double amount;

    /**
     * @uses: xử lý phụ thu
     */
    @SerializedName("payment_fee")
    private double paymentFee;

    /**
     * Fee type stays 0 until a payment method is applied or setPaymentFeeType is called.
     */
    @SerializedName("payment_fee_type")
    private int paymentFeeType = 0;

    @SerializedName("trace_no")
    private String traceNo;

    public String getTraceNo() {
        return traceNo;
    }

    public void setTraceNo(String traceNo) {
        this.traceNo = traceNo;
    }

    @SerializedName("order_count")
    private int orderCount;

    @SerializedName("tran_id_of_partner")
    private String tranIdOfPartner;

    public void setTranIdOfPartner(String tranIdOfPartner) {
        this.tranIdOfPartner = tranIdOfPartner;
    }

    /**
     * Derived as amount times paymentFee, rounded to currency digits; setAmount does not refresh
     * it, so the amount has to be set before the fee rate for the two to match.
     */
    @SerializedName("payment_fee_amount")
    private double paymentFeeAmount;

    @SerializedName("state_action_bill")
    private int stateActionBill = SaleOrder.DEFAULT_STATUS;

    //#region getter setter

    public double getAmount() {
        return amount;
    }

    public int getOrderCount() {
        return orderCount;
    }

    public double getPaymentFee() {
        return paymentFee;
    }

    public int getPaymentFeeType() {
        return paymentFeeType;
    }

    public String getPaymentMethodId() {
        return paymentMethodId;
    }

    public String getPaymentMethodName() {
        return paymentMethodName;
    }

    /**
     * Example: amount 200000 with rate 0.015 gives 3000 before currency rounding.
     */
    private void updateFeeAmount() {
        paymentFeeAmount = MoneyFormat.roundToCurrencyDigits(amount * paymentFee);
    }

    /**
     * Takes the extra fee rate and fee type from the method; the rate goes through setPaymentFee
     * so the fee amount follows the amount held at that moment.
     */
    public void applyPaymentMethod(PaymentMethod paymentMethod) {
        setPaymentFee(paymentMethod.getPaymentFeeExtra());
        paymentFeeType = paymentMethod.getPaymentFeeType();
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setOrderCount(int count) {
        orderCount = count;
    }

    public void setPaymentFee(double paymentFee) {
        this.paymentFee = paymentFee;
        updateFeeAmount();
    }

    public void setPaymentFeeType(int paymentFeeType) {
        this.paymentFeeType = paymentFeeType;
    }

    public void setPaymentMethodId(String paymentMethodId) {
        this.paymentMethodId = paymentMethodId;
    }

    public void setPaymentMethodName(String paymentMethodName) {
        this.paymentMethodName = paymentMethodName;
    }

    //#endregion

    public PaymentDetail() {

    }

    private int paymentIndex;

    /**
     * The amount is stored before applyPaymentMethod runs, so the fee amount is computed from it;
     * with the steps swapped the fee would be computed from an amount of 0.
     */
    public PaymentDetail(PaymentMethod paymentMethod, double amount, int paymentIndex) {
        this.paymentMethodId = paymentMethod.getPaymentMethodId();
        this.paymentMethodName = paymentMethod.getPaymentMethodName();
        this.amount = amount;
        this.paymentIndex = paymentIndex;
        applyPaymentMethod(paymentMethod);
    }


    /**
     * getPaymentType and getMethodCode both return the payment method id.
     */
    public String getPaymentType() {
        return paymentMethodId;
    }

    public String getMethodCode() {
        return paymentMethodId;
    }
}
