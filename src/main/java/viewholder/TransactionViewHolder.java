/*
 * Fills a row from a PaymentResult and turns its two buttons into Listener calls that receive that
 * result. create inflates the row at full width and builds the holder. The constructor wires both
 * buttons once, and bind swaps in the result they report, so each tap carries whichever result was
 * bound last.
 */
package viewholder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.holder.AbstractViewHolder;
import com.norrevik.fabipda.model.paymentmethold.PaymentResult;
import com.norrevik.fabipda.util.DateUtils;
import com.norrevik.fabipda.util.MoneyFormat;

import transaction.TransactionAdapter;

/**
 * Row for one wallet transfer received on the store's static QR: amount, transfer note, trans id
 * and time, with the two pay buttons (without and with a printed bill).
 */
public class TransactionViewHolder extends AbstractViewHolder {

    private TextView amountView;
    private TextView infoView;
    private TextView timeView;
    private TextView payNoPrintButton;
    private TextView payPrintButton;

    private PaymentResult result;

    private Listener listener;

    public static TransactionViewHolder create(Context context, LayoutInflater inflater,
                                               TransactionAdapter adapter, Listener listener) {
        View view = inflater.inflate(R.layout.adapter_transaction_momo, null);
        view.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        return new TransactionViewHolder(context, view, listener);
    }

    public TransactionViewHolder(Context context, View view, Listener listener) {
        super(context, view);
        this.listener = listener;
        amountView = view.findViewById(R.id.amount);
        infoView = view.findViewById(R.id.order_info);
        timeView = view.findViewById(R.id.time);
        payNoPrintButton = view.findViewById(R.id.payment_not_print);
        payPrintButton = view.findViewById(R.id.payment_print);
        // Both lambdas read the result field at tap time, so a tap before the first bind passes
        // null.
        payNoPrintButton.setOnClickListener(v -> listener.onPayWithoutPrint(result));
        payPrintButton.setOnClickListener(v -> listener.onPayWithPrint(result));
    }

    public void bind(PaymentResult result) {
        this.result = result;
        amountView.setText(MoneyFormat.formatCurrency(result.getAmount()));
        // Null order info is shown as empty: info "Table 3" with trans id 123 gives "Table 3
        // (123)", and null info gives " (123)".
        String info = result.getOrderInfo() != null ? result.getOrderInfo() : "";
        infoView.setText(info + " (" + result.getTransId() + ")");
        timeView.setText(DateUtils.formatDateTime(result.getResponseTime()));
    }

    /**
     * Each callback receives the row's bound result; the row itself does no payment or printing.
     */
    public interface Listener {
        void onPayWithoutPrint(PaymentResult result);

        void onPayWithPrint(PaymentResult result);
    }
}
