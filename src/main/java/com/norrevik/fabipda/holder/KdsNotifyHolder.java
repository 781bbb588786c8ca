/*
 * Renders one kitchen-display notification row in a RecyclerView from an OrderItem: employee,
 * table, creation time, the item with its quantity, and a list of toppings with their
 * sub-toppings. Tapping the row reveals a confirmation panel. Its cancel view hides the panel, and
 * its confirm view passes the bound order to KdsNotifyListener and then hides it. bind must run
 * before confirming, since that is where the order sent to the listener is set.
 */
package com.norrevik.fabipda.holder;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.model.sale.OrderItem;
import com.norrevik.fabipda.model.sale.SaleItem;
import com.norrevik.fabipda.model.sale.SaleLine;
import com.norrevik.fabipda.util.DateUtils;
import com.norrevik.fabipda.util.MoneyFormat;

import app.device.DeviceConfig;

public class KdsNotifyHolder extends AbstractViewHolder {

    private TextView userView;
    private TextView timeView;
    private TextView tableView;
    private TextView itemView;
    private TextView cancelView;
    private TextView tradoButton;
    private RelativeLayout tradoLayout;
    private TextView toppingView;

    public interface KdsNotifyListener {

        void onSelect(OrderItem order);

    }

    private KdsNotifyListener listener;
    private OrderItem order;
    protected LayoutInflater inflater;

    /**
     * Called once from the constructor, so these handlers stay for the holder's whole life and
     * read whichever order is bound at the moment of the click.
     */
    private void bindViews(View rootView) {

        tableView = (TextView) rootView.findViewById(R.id.table);
        userView = (TextView) rootView.findViewById(R.id.user);
        toppingView = rootView.findViewById(R.id.topping);
        timeView = (TextView) rootView.findViewById(R.id.time);
        itemView = (TextView) rootView.findViewById(R.id.item);
        tradoLayout = (RelativeLayout) rootView.findViewById(R.id.layout_tra_do);
        tradoButton = (TextView) rootView.findViewById(R.id.tra_do);
        cancelView = (TextView) rootView.findViewById(R.id.huy);

        getView().setOnClickListener(v -> showTrado(v));

        cancelView.setOnClickListener(view -> hideTrado(view));

        tradoButton.setOnClickListener(view -> onConfirmClick(view));
    }

    /**
     * The phone layout is chosen when the device config enables the phone UI; both layouts must
     * contain every id that bindViews looks up.
     */
    private static int getLayoutRes() {
        if (DeviceConfig.getInstance().isEnableUiPhone()) {
            return R.layout.adapter_notifi_kds_phone;
        }
        return R.layout.adapter_notifi_kds;
    }

    private void showTrado(View v) {
        tradoLayout.setVisibility(View.VISIBLE);
    }

    private void hideTrado(View v) {
        tradoLayout.setVisibility(View.GONE);
    }

    /**
     * The listener given to the constructor is called without a null check, so it must not be
     * null; it is notified before the panel is hidden.
     */
    private void onConfirmClick(View view) {
        listener.onSelect(order);
        tradoLayout.setVisibility(View.GONE);
    }

    public static KdsNotifyHolder create(Context context, LayoutInflater inflater, KdsNotifyListener listener) {
        // Inflating with a null parent drops the root's layout params, so explicit RecyclerView
        // params give the row full width and content height.
        View view = inflater.inflate(getLayoutRes(), null);
        view.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
        ));
        return new KdsNotifyHolder(context, view, listener);
    }

    private void bindOrder(OrderItem order) {
        this.order = order;

        userView.setText(order.getEmployeeName());
        tableView.setText(this.order.getTableName());

        String time = DateUtils.formatDateTime(order.getCreatedAt());
        timeView.setText(time);

        DmSaleDetail detail = this.order.getSaleDetail();
        String item = "(" + MoneyFormat.formatPrecise(detail.getQuantity()) + ") " + detail.getItemName();

        int toppingLength = detail.ensureToppings().size();
        if (toppingLength > 0) {
            toppingView.setVisibility(View.VISIBLE);
            // Each topping adds " -name (qty)\n" and each of its sub-toppings an indented "  +name
            // (qty)\n", so one topping A with one sub-topping B yields " -A (q)\n  +B (q)\n".
            String toppingList = "";
            for (SaleItem topping : detail.ensureToppings()) {
                toppingList += " -" + topping.getItemName() + " (" + MoneyFormat.formatPrecise(topping.getQuantity()) + ")\n";

                // Lấy sub topping
                for (SaleLine subTopping : topping.getSubToppings()) {
                    toppingList += "  +" + subTopping.getItemName() + " (" + MoneyFormat.formatPrecise(subTopping.getQuantity()) + ")\n";
                }
            }

            // This branch has at least one topping, so the text ends in a newline and removing the
            // last character drops just that newline.
            toppingList = toppingList.substring(0, toppingList.length() - 1);

            toppingView.setText(toppingList);
        } else {
            toppingView.setVisibility(View.GONE);
        }

        // Negative quantities strike through the whole item text; other quantities show it plain.
        if (detail.getQuantity() < 0) {
            SpannableString spanStr = new SpannableString(item);
            spanStr.setSpan(new StrikethroughSpan(), 0, item.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            itemView.setText(spanStr);
        } else {
            itemView.setText(item);
        }
    }

    /**
     * data must be an OrderItem; any other type throws ClassCastException.
     */
    public void bind(Object data) {
        bindOrder((OrderItem) data);
    }

    public KdsNotifyHolder(Context context, View view, KdsNotifyListener listener) {
        super(context, view);
        this.listener = listener;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        bindViews(getView());
    }

}
