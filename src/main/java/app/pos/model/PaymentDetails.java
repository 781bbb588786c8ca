/*
 * Carries the cash received, the change and a print-bill flag, plus optional customer name and
 * phone, serialized with Gson names.
 */
package app.pos.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PaymentDetails implements Serializable {
    @SerializedName("money_received")
    private double moneyReceived;
    @SerializedName("excess_cash")
    private double excessCash;
    @SerializedName("is_print_bill")
    private int printBill;
    @SerializedName("customer_name")
    private String customerName;
    @SerializedName("customer_phone")
    private String customerPhone;

    /**
     * printBill is an int flag; the no-argument constructor sets it to 1.
     */
    public PaymentDetails(double moneyReceived, double excessCash, int printBill) {
        this.moneyReceived = moneyReceived;
        this.excessCash = excessCash;
        this.printBill = printBill;
        // Empty strings instead of null mean Gson, which skips nulls by default, still writes
        // these keys.
        customerName = "";
        customerPhone = "";
    }

    public PaymentDetails() {
        moneyReceived = 0;
        excessCash = 0;
        printBill = 1;
        customerName = "";
        customerPhone = "";
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setCustomerPhone(String customerPhone) {
        this.customerPhone = customerPhone;
    }
}
