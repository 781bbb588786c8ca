package payment;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.model.sale.PaymentDetail;

import java.util.ArrayList;

/**
 * Payment totals of one device's sales: the total, the part paid in cash (method "COD") and the
 * part paid by every other method.
 */
public class PaymentSummary {
    private String deviceCode;
    private double totalAmount;
    private final ArrayList<PaymentDetail> payments = new ArrayList<>();

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public ArrayList<PaymentDetail> getPayments() {
        return payments;
    }

    public double getCashAmount() {
        double cash = 0;
        for (PaymentDetail payment : payments) {
            if ("COD".equals(payment.getPaymentMethodId())) {
                cash += payment.getAmount();
            }
        }
        return cash;
    }

    public double getOtherAmount() {
        return totalAmount - getCashAmount();
    }

    /** The summary is labelled with the device it belongs to. */
    public String getLabel() {
        return App.getInstance().getResourceText(R.string.tab_device_code);
    }

    public String getValue() {
        return deviceCode;
    }
}
