/*
 * Builds one detail row for the table group list: the quantity and item name, a topping list and
 * an optional note, with the item-type view always hidden. createItemView must run before bind
 * because it creates the views that bind writes to. Tapping the trado view reports the bound
 * detail via onSelect, and a long press on the row reports it via onLongSelect.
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

public class ReturnOrderHolder extends BaseHolder {

    private TextView itemView;
    private TextView tradoView;
    private TextView toppingView;
    private TextView noteView;

    private TextView itemTypeView;
    private ReturnOrderListener listener;

    public interface ReturnOrderListener {
        void onSelect(DmSaleDetail detail);

        void onLongSelect(DmSaleDetail detail);

    }
    private DmSaleDetail detail;

    private void onTradoClick(View v) {
        listener.onSelect(detail);
    }

    /**
     * Returning false does not consume the long press, so other long-click handling on the view
     * may still run.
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
            // At least one topping exists here, so this removes only the final newline.
            toppingList = toppingList.substring(0, toppingList.length() - 1);
            toppingView.setText(toppingList);
        } else {
            toppingView.setVisibility(View.GONE);
        }

        // The item type is hidden on every bind, so it never shows in this row.
        itemTypeView.setVisibility(View.GONE);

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
            // Clearing the text as well as hiding it keeps an earlier detail's note out of the
            // view.
            noteView.setVisibility(View.GONE);
            noteView.setText("");
        }
    }

    protected int getLayoutRes() {
        return R.layout.adapter_list_return_item_order;
    }

    /**
     * Inflates a new view with a null parent, looks up its children, stores it with setView and
     * tags it with this holder before wiring the tap and long-press handlers.
     */
    public void createItemView(int position, View convertView, ViewGroup parent, LayoutInflater inflater) {
        View v = inflater.inflate(getLayoutRes(), null);
        noteView = (TextView) v.findViewById(R.id.note);
        itemView = (TextView) v.findViewById(R.id.item);
        tradoView = (TextView) v.findViewById(R.id.trado);
        toppingView = (TextView) v.findViewById(R.id.topping);
        itemTypeView = (TextView) v.findViewById(R.id.itemtype);

        setView(v);
        v.setTag(this);
        tradoView.setOnClickListener(view -> onTradoClick(view));
        getView().setOnLongClickListener(view -> onItemLongClick(view)
        );
    }

    public void bind(Object data) {
        bindDetail((DmSaleDetail) data);
    }

    public ReturnOrderHolder(Context context, ReturnOrderListener listener) {
        super(context);
        this.listener = listener;
    }
}
