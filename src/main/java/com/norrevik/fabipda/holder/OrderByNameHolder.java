/*
 * Shows one ordered item by name: the quantity and name, an optional topping list, an optional
 * note, and beneath them a nested list of the order's sale details, each rendered by
 * TableListHolder. The nested rows forward clicks and long clicks to OrderByNameListener, passing
 * on the OrderItem each one reports. The nested list is rebuilt on every bind.
 */
package com.norrevik.fabipda.holder;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.model.sale.OrderItem;
import com.norrevik.fabipda.model.sale.SaleItem;
import com.norrevik.fabipda.model.sale.SaleLine;
import com.norrevik.fabipda.util.MoneyFormat;

import java.util.ArrayList;

public class OrderByNameHolder extends AbstractViewHolder {

    private TextView itemView;
    private TextView cancelView;
    private TextView tradoView;
    private RelativeLayout tradoLayout;
    private TextView toppingView;
    private TextView noteView;
    private LinearLayout toppingContainer;

    /**
     * Receives the OrderItem reported by a nested row, on a tap or on a long press.
     */
    public interface OrderByNameListener {

        void onSelect(OrderItem order);

        void onLongSelect(OrderItem order);

    }

    private OrderByNameListener listener;
    private OrderItem order;
    protected LayoutInflater inflater;

    /**
     * Only looks up views; no click handler is set on the root, so all interaction comes from the
     * nested rows.
     */
    private void bindViews(View rootView) {

        toppingContainer = (LinearLayout) rootView.findViewById(R.id.table);
        itemView = (TextView) rootView.findViewById(R.id.item);
        tradoLayout = (RelativeLayout) rootView.findViewById(R.id.layout_tra_do);
        tradoView = (TextView) rootView.findViewById(R.id.tra_do);
        cancelView = (TextView) rootView.findViewById(R.id.huy);
        noteView = (TextView) rootView.findViewById(R.id.note);
        toppingView = rootView.findViewById(R.id.topping);
    }

    private static int getLayoutRes() {
        return R.layout.adapter_list_order_by_name;

    }

    public static OrderByNameHolder create(Context context, LayoutInflater inflater, OrderByNameListener listener) {
        View view = inflater.inflate(getLayoutRes(), null);
        view.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
        ));
        return new OrderByNameHolder(context, view, listener);
    }

    private void bindOrder(OrderItem order) {
        this.order = order;

        DmSaleDetail detail = this.order.getSaleDetail();

        // The label's quantity is read from the OrderItem, while the strikethrough test further
        // down reads the detail's quantity.
        String item = "(" + MoneyFormat.formatPrecise(this.order.getQuantity()) + ") " + detail.getItemName();

        int toppingLength = detail.ensureToppings().size();
        if (toppingLength > 0) {
            toppingView.setVisibility(View.VISIBLE);
            // Same format as the other holders: " -name (qty)" per topping, then "  +name (qty)"
            // per sub-topping, each followed by a newline.
            String toppingList = "";
            for (SaleItem topping : detail.ensureToppings()) {
                toppingList += " -" + topping.getItemName() + " (" + MoneyFormat.formatPrecise(topping.getQuantity()) + ")\n";

                // Lấy sub topping
                for (SaleLine subTopping : topping.getSubToppings()) {
                    toppingList += "  +" + subTopping.getItemName() + " (" + MoneyFormat.formatPrecise(subTopping.getQuantity()) + ")\n";
                }
            }

            // At least one topping exists here, so removing the last character strips only the
            // final newline.
            toppingList = toppingList.substring(0, toppingList.length() - 1);

            toppingView.setText(toppingList);
        } else {
            toppingView.setVisibility(View.GONE);
        }
        // The note row appears only for a non-empty note, prefixed with the localized note label
        // and ": "; both null and "" hide it.
        if (!TextUtils.isEmpty(detail.getNote())){
            noteView.setVisibility(View.VISIBLE);
            noteView.setText(App.getInstance().getString(R.string.note) + ": "+detail.getNote());
        }else {
            noteView.setVisibility(View.GONE);
        }
        // Negative detail quantities strike through the whole item text.
        if (detail.getQuantity() < 0) {
            SpannableString spanStr = new SpannableString(item);
            spanStr.setSpan(new StrikethroughSpan(), 0, item.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            itemView.setText(spanStr);
        } else {
            itemView.setText(item);
        }

        ArrayList subDetails = order.getSaleDetails();
        // Clears the previous nested rows so that a rebound holder does not accumulate them; the
        // container then gets one row per element of getSaleDetails.
        toppingContainer.removeAllViews();
        for (int i = 0; i < subDetails.size(); i++) {
            // Each nested row gets its own listener that relays its OrderItem to this holder's
            // listener unchanged.
            TableListHolder holder = new TableListHolder(context, new TableListHolder.TableActionListener() {

                @Override
                public void onItemClick(OrderItem order) {
                    listener.onSelect(order);
                }

                @Override
                public void onItemLongClick(OrderItem order) {
                    listener.onLongSelect(order);
                }

            });
            holder.getView(i, null, null, inflater);
            holder.bind(subDetails.get(i));
            toppingContainer.addView(holder.getView());
        }
    }

    /**
     * data must be an OrderItem; any other type throws ClassCastException.
     */
    public void bind(Object data) {
        bindOrder((OrderItem) data);
    }

    public OrderByNameHolder(Context context, View view, OrderByNameListener listener) {
        super(context, view);
        this.listener = listener;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        bindViews(getView());
    }

}
