/*
 * Shows a cart item as one plain-text line, with its toppings and note, in a row that offers
 * select and delete. The view is built in inflate, a BaseHolder override, which looks up the text
 * view and delete button that bind later writes into. A row click goes to onSelect and the delete
 * button to onDelete, both with the last bound SaleItem.
 */
package com.norrevik.fabipda.holder.sale;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.holder.BaseHolder;
import com.norrevik.fabipda.model.sale.SaleItem;
import com.norrevik.fabipda.model.sale.SaleLine;
import com.norrevik.fabipda.util.MoneyFormat;

import java.util.Iterator;

public class CartToppingHolder extends BaseHolder {
    private TextView itemText;
    private View deleteButton;
    private SaleItem item;
    private CartToppingListener listener;

    private void onDeleteClick(View v) {
        listener.onDelete(item);
    }

    private void onItemClick(View v) {
        listener.onSelect(item);
    }

    public CartToppingHolder(Context context, CartToppingListener listener) {
        super(context);
        this.listener = listener;
    }

    private void bindItem(SaleItem item) {
        this.item = item;
        String line = "";
        // With toppings the text becomes e.g. "<qty> x Tea - <total>", a line break, then " -
        // Pearl (<qty>), Jelly (<qty>), ", with every topping followed by ", ".
        if (this.item.getToppingList().size() > 0) {
            line = MoneyFormat.formatPlain(this.item.getQuantity()) + " x " + this.item.getItemName() + " - " + MoneyFormat.formatCurrency(this.item.getTotal()) + "\n";
            if (this.item.getToppingList().size() > 0) {
                line += " - ";
                Iterator iterator = this.item.getToppingList().iterator();
                while (iterator.hasNext()) {
                    // Each topping is cast to SaleItem, so an element of any other type throws
                    // ClassCastException.
                    SaleLine saleLine = (SaleItem) iterator.next();
                    line += saleLine.getItemName() + " (" + MoneyFormat.formatPlain(saleLine.getQuantity()) + "), ";
                }
            }
        } else {
            // Without toppings the text is the single line "<qty> x <name> - <total>" with no line
            // break.
            line = MoneyFormat.formatPlain(this.item.getQuantity()) + " x " + this.item.getItemName() + " - " + MoneyFormat.formatCurrency(this.item.getTotal());
        }
        if (!TextUtils.isEmpty(this.item.getNote())) {
            // A non-empty note goes on its own line, indented three spaces and labelled with the
            // note string resource.
            line += "\n" + "   " + App.getInstance().getResourceText(R.string.note) + ": " + this.item.getNote();
        }
        itemText.setText(line);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_list_cart_topping;
    }

    @Override
    public void inflate(int screenId, View parent, ViewGroup viewGroup, LayoutInflater inflater) {
        // Inflated with a null root, so the layout root's own layout params are not applied.
        View view = inflater.inflate(getLayoutId(), null);
        itemText = (TextView) view.findViewById(R.id.item);
        deleteButton = view.findViewById(R.id.xoa);
        setView(view);
        // The holder is stored as the view's tag so code that has only the row view can get its
        // holder back.
        view.setTag(this);
        deleteButton.setOnClickListener(this::onDeleteClick);
        view.setOnClickListener(this::onItemClick);
    }

    @Override
    public void bind(Object object) {
        bindItem((SaleItem) object);
    }

    public interface CartToppingListener {
        void onSelect(SaleItem action);

        void onDelete(SaleItem action);
    }
}
