/*
 * Renders one PaymentMethod as a name label whose colours show whether it matches the adapter's
 * public paymentMethod field. bind reads that field on every call, so after the adapter changes
 * it, a row shows the new choice only once it is bound again. The click handler passes the method
 * from the last bind.
 */
package viewholder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.adapter.PaymentMethodAdapter2;
import com.norrevik.fabipda.holder.AbstractViewHolder;
import com.norrevik.fabipda.model.paymentmethold.PaymentMethod;

/**
 * Row for one payment method. The row of the adapter's selected method is highlighted; a tap
 * hands the method to the listener.
 */
public class PaymentMethodViewHolder extends AbstractViewHolder {

    private TextView nameView;

    private PaymentMethod method;

    private PaymentMethodAdapter2 adapter;

    private PaymentMethodClickListener listener;

    public static PaymentMethodViewHolder create(Context context, LayoutInflater inflater,
                                                 PaymentMethodAdapter2 adapter,
                                                 PaymentMethodClickListener listener) {
        View view = inflater.inflate(R.layout.adapter_payment_method, null);
        // Wrapped width, so the row also fits the phone's horizontal list.
        view.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        return new PaymentMethodViewHolder(context, view, adapter, listener);
    }

    public PaymentMethodViewHolder(Context context, View view, PaymentMethodAdapter2 adapter,
                                   PaymentMethodClickListener listener) {
        super(context, view);
        this.adapter = adapter;
        this.listener = listener;
        nameView = view.findViewById(R.id.name);
        view.setOnClickListener(v -> listener.onPaymentMethodClick(method));
    }

    public void bind(Object object) {
        // Any object other than a PaymentMethod makes this cast throw ClassCastException.
        method = (PaymentMethod) object;
        nameView.setText(method.getPaymentMethodName());
        // Methods are matched by id, since the selected one may be another instance.
        PaymentMethod selected = adapter.paymentMethod;
        // A null selection highlights no row. This row's method id must be non-null, since equals
        // is called on it; ids "CASH" and "CASH" on two different objects still count as selected.
        boolean isSelected = selected != null && method.getPaymentMethodId().equals(selected.getPaymentMethodId());
        // The root view's selected state is set as well, which state-list drawables in the layout
        // can use.
        getView().setSelected(isSelected);
        // Selected rows get the primary background with white text, the others the F6F6F6 colour
        // with black text. Both colours are set on every bind, so a recycled row never keeps an
        // old highlight.
        nameView.setBackgroundColor(resources.getColor(isSelected ? R.color.colorPrimary : R.color.F6F6F6));
        nameView.setTextColor(resources.getColor(isSelected ? R.color.white : R.color.text_black));
    }

    public interface PaymentMethodClickListener {
        void onPaymentMethodClick(PaymentMethod method);
    }
}
