/*
 * Gson fills these fields from a wallet payment check reply, using the keys in the annotations.
 * Doubles left absent stay zero and strings stay null. The status, transId and partnerCode fields
 * have setters, so code can also build or change a result locally.
 */
package momo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Result of a wallet payment check. status is SUCCESS, FAIL or NOT_EXIST; any other value means
 * the payment is still being processed.
 */
public class MomoResponse implements Serializable {
    @SerializedName("status")
    private String status;
    @SerializedName("message")
    private String message;
    @SerializedName("amount")
    private double amount;
    @SerializedName("fee")
    private double fee;
    @SerializedName("voucherAmount")
    private double voucherAmount;
    /**
     * tranId and transId are separate JSON keys with separate fields; only transId can be set from
     * code.
     */
    @SerializedName("tranId")
    private String tranId;
    @SerializedName("transId")
    private String transId;
    @SerializedName("partnerCode")
    private String partnerCode;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public double getAmount() {
        return amount;
    }

    public double getFee() {
        return fee;
    }

    public double getVoucherAmount() {
        return voucherAmount;
    }

    public String getTranId() {
        return tranId;
    }

    public String getTransId() {
        return transId;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }

    public String getPartnerCode() {
        return partnerCode;
    }

    public void setPartnerCode(String partnerCode) {
        this.partnerCode = partnerCode;
    }
}
