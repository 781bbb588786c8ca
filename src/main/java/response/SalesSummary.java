/*
 * Gson-mapped holder for a payment summary list and a sales list. The initializers mean a key that
 * is absent from the JSON leaves an empty list rather than null.
 */
package response;

import com.google.gson.annotations.SerializedName;

import com.norrevik.fabipda.model.sale.PaymentDetail;
import com.norrevik.fabipda.model.sale.SaleOrder;

import java.io.Serializable;
import java.util.ArrayList;

public class SalesSummary implements Serializable {
    @SerializedName("payment_summary")
    private ArrayList<PaymentDetail> paymentSummary = new ArrayList<>();
    @SerializedName("sales")
    private ArrayList<SaleOrder> sales = new ArrayList<>();


    /**
     * Returns the stored list itself, as a raw type.
     */
    public ArrayList getPaymentSummary() {
        return paymentSummary;
    }

    public ArrayList getSales() {
        return sales;
    }
}
