/*
 * Builds one detail row for the item-type group list: the quantity and item name, a topping list,
 * the employee and table, and an optional note. The caller must call createItemView before bind,
 * since createItemView inflates the layout, finds the views, stores the root with setView and
 * installs the handlers. The trado view reports the bound detail through onSelect, and a long
 * press on the row reports it through onLongSelect.
 */
package com.norrevik.fabipda.holder;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.model.sale.SaleItem;
import com.norrevik.fabipda.model.sale.SaleLine;
import com.norrevik.fabipda.util.MoneyFormat;

public class ReturnItemTypeHolder extends BaseHolder {

    private TextView itemView;
    private TextView tradoView;
    private TextView toppingView;
    private TextView noteView;

    private TextView tableView;
    private TextView tableNameView;

    private TextView ticketView;
    private TextView timeView;

    private ReturnItemTypeListener listener;

    public interface ReturnItemTypeListener {
        void onSelect(DmSaleDetail detail);

        void onLongSelect(DmSaleDetail detail);
    }

    private DmSaleDetail detail;

    private void onTradoClick(View v) {
        listener.onSelect(detail);
    }

    /**
     * Returning false leaves the long press unconsumed, so the view may go on to its other
     * long-click handling.
     */
    private boolean onItemLongClick(View v) {
        listener.onLongSelect(detail);
        return false;
    }

    private void bindDetail(DmSaleDetail detail) {
        this.detail = detail;
        // The label is "(" plus the formatted quantity plus ") " plus the item name; a negative
        // quantity later strikes it through in full.
        String itemName = "(" + MoneyFormat.formatPrecise(this.detail.getQuantity()) + ") " + this.detail.getItemName();
        int toppingLength = this.detail.ensureToppings().size();
        if (toppingLength > 0) {
            toppingView.setVisibility(View.VISIBLE);
            // Builds " -name (qty)\n" per topping and "  +name (qty)\n" per sub-topping, so
            // topping A with sub-topping B gives " -A (q)\n  +B (q)\n".
            String toppingList = "";
            for (SaleItem topping : this.detail.ensureToppings()) {
                toppingList += " -" + topping.getItemName() + " (" + MoneyFormat.formatPrecise(topping.getQuantity()) + ")\n";

                // Lấy sub topping
                for (SaleLine subTopping : topping.getSubToppings()) {
                    toppingList += "  +" + subTopping.getItemName() + " (" + MoneyFormat.formatPrecise(subTopping.getQuantity()) + ")\n";
                }
            }
            // The branch guarantees at least one line, so this drops only the trailing newline.
            toppingList = toppingList.substring(0, toppingList.length() - 1);
            toppingView.setText(toppingList);
        } else {
            toppingView.setVisibility(View.GONE);
        }

        // The ticket view shows a fixed "TN: " prefix followed by the employee name.
        ticketView.setText("TN: " + this.detail.getEmployeeName());
        tableView.setText(this.detail.getTableName());

        if (this.detail.getQuantity() < 0) {
            SpannableString spanStr = new SpannableString(itemName);
            spanStr.setSpan(new StrikethroughSpan(), 0, itemName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            itemView.setText(spanStr);
        } else {
            itemView.setText(itemName);
        }
        if (!TextUtils.isEmpty(this.detail.getNote())){
             noteView.setVisibility(View.VISIBLE);
             noteView.setText(App.getInstance().getString(R.string.note)+": "+this.detail.getNote());
        }else {
             // The text is cleared as well as hidden, so a note from a previously bound detail
             // cannot linger in the view.
             noteView.setVisibility(View.GONE);
             noteView.setText("");
        }
    }

    protected int getLayoutRes() {
        return R.layout.adapter_list_return_item_type_order;
    }

    /**
     * Inflates a fresh view with a null parent, finds its children, stores it with setView and
     * tags it with this holder so the holder can be recovered from the view.
     */
    public void createItemView(int position, View convertView, ViewGroup parent, LayoutInflater inflater) {
        View v = inflater.inflate(getLayoutRes(), null);
        noteView = (TextView) v.findViewById(R.id.note);
        itemView = (TextView) v.findViewById(R.id.item);
        tradoView = (TextView) v.findViewById(R.id.trado);
        toppingView = (TextView) v.findViewById(R.id.topping);
        tableView = (TextView) v.findViewById(R.id.table);
        tableNameView = (TextView) v.findViewById(R.id.table_name);
        ticketView = (TextView) v.findViewById(R.id.user);
        timeView = (TextView) v.findViewById(R.id.time);

        setView(v);
        v.setTag(this);
        tradoView.setOnClickListener(view -> onTradoClick(view));
        getView().setOnLongClickListener(view -> onItemLongClick(view)
        );
    }

    public void bind(Object data) {
        bindDetail((DmSaleDetail) data);
    }

    public ReturnItemTypeHolder(Context context, ReturnItemTypeListener listener) {
        super(context);
        this.listener = listener;
    }
}
