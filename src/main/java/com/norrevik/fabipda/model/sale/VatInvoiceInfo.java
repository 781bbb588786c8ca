/*
 * Carries the buyer details for a VAT invoice on a sale, plus invoice number, date, total and sync
 * fields, serialized with Gson under the SerializedName keys. isActive combines two checks:
 * isBuyerInfoComplete, which needs address, display name and legal name to be non-empty, and
 * isPlaceholderBuyer, which matches the case where all three are just ".".
 */
package com.norrevik.fabipda.model.sale;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VatInvoiceInfo implements Serializable {

    @SerializedName("inv_buyerIdentityCard")
    private String buyerIdentityCard;

    @SerializedName("inv_buyerTaxCode")
    private String buyerTaxCode;

    @SerializedName("inv_buyerDisplayName")
    private String buyerDisplayName;

    @SerializedName("inv_buyerLegalName")
    private String buyerLegalName;

    @SerializedName("inv_buyerAddressLine")
    private String buyerAddressLine;

    @SerializedName("inv_buyerEmail")
    private String buyerEmail;

    @SerializedName("note")
    private String note;

    @SerializedName("sdtnmua")
    private String buyerPhone;

    @SerializedName("total_amount")
    private double totalAmount;

    @SerializedName("vat_invoice_date")
    private long vatInvoiceDate;

    @SerializedName("vat_invoice_number")
    private String vatInvoiceNumber;

    @SerializedName("ma_dt")
    private String partnerCode = "";

    /**
     * Bank account and bank name start as empty strings, while the other buyer strings start as
     * null; the checks below treat null and empty alike.
     */
    @SerializedName("inv_buyerBankAccount")
    private String buyerBankAccount = "";

    @SerializedName("inv_buyerBankName")
    private String buyerBankName = "";

    @SerializedName("tran_id")
    private String tranId;

    /**
     * Defaults to "COMPANY" until setBuyerType changes it.
     */
    @SerializedName("type")
    private String buyerType = "COMPANY";

    @SerializedName("is_sync_vat")
    private int syncVat;

    @SerializedName("tran_id_sync_vat")
    private String tranIdSyncVat;

    //#region getter
    public String getBuyerAddressLine() {
        return buyerAddressLine;
    }

    public String getBuyerBankAccount() {
        return buyerBankAccount;
    }

    public String getBuyerBankName() {
        return buyerBankName;
    }

    public String getBuyerDisplayName() {
        return buyerDisplayName;
    }

    public String getBuyerEmail() {
        return buyerEmail;
    }

    public String getBuyerIdentityCard() {
        return buyerIdentityCard;
    }

    public String getBuyerLegalName() {
        return buyerLegalName;
    }

    public String getBuyerTaxCode() {
        return buyerTaxCode;
    }

    public String getNote() {
        return note;
    }

    public String getBuyerPhone() {
        return buyerPhone;
    }

    public String getBuyerType() {
        return buyerType;
    }

    //#endregion

    //#region setter

    public void setBuyerAddressLine(String buyerAddressLine) {
        this.buyerAddressLine = buyerAddressLine;
    }

    public void setBuyerBankAccount(String buyerBankAccount) {
        this.buyerBankAccount = buyerBankAccount;
    }

    public void setBuyerBankName(String buyerBankName) {
        this.buyerBankName = buyerBankName;
    }

    public void setBuyerDisplayName(String buyerDisplayName) {
        this.buyerDisplayName = buyerDisplayName;
    }

    public void setBuyerEmail(String buyerEmail) {
        this.buyerEmail = buyerEmail;
    }

    public void setBuyerIdentityCard(String buyerIdentityCard) {
        this.buyerIdentityCard = buyerIdentityCard;
    }

    public void setBuyerLegalName(String buyerLegalName) {
        this.buyerLegalName = buyerLegalName;
    }

    public void setBuyerTaxCode(String buyerTaxCode) {
        this.buyerTaxCode = buyerTaxCode;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setBuyerPhone(String buyerPhone) {
        this.buyerPhone = buyerPhone;
    }

    public void setBuyerType(String buyerType) {
        this.buyerType = buyerType;
    }
    //#endregion

    public boolean isBuyerInfoComplete() {
        // Tax code, email, phone and identity card play no part; only address, display name and
        // legal name decide completeness, and a null or empty value in any of them fails it.
        return !(TextUtils.isEmpty(buyerAddressLine)
                || TextUtils.isEmpty(buyerDisplayName)
                || TextUtils.isEmpty(buyerLegalName));
    }

    /**
     * True when address, display name and legal name are all ".".
     */
    public boolean isPlaceholderBuyer() {
        // Calls equals on the "." literal, so a null field gives false instead of throwing.
        return ".".equals(buyerAddressLine) && ".".equals(buyerDisplayName) && ".".equals(buyerLegalName);
    }


    /**
     * A VAT invoice is requested once real buyer details are filled in.
     */
    public boolean isActive() {
        // Example: all three fields set to "." are complete but a placeholder, so the result is
        // false; a real address with "." as both names is complete and not a placeholder, so the
        // result is true.
        return isBuyerInfoComplete() && !isPlaceholderBuyer();
    }
}
