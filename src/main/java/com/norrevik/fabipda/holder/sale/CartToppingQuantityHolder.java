/*
 * Shows a cart item like CartToppingHolder, but puts the quantity in its own view as "(<qty>) "
 * and builds the item text as HTML. The name is bold, line breaks are <br> tags, and
 * Utilities.setHtmlText renders the result. inflate builds the view and looks up the text,
 * quantity and delete views that bind then fills. A row click goes to onSelect and the delete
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
import com.norrevik.fabipda.util.Utilities;

import java.util.Iterator;

public class CartToppingQuantityHolder extends BaseHolder {
    private TextView itemText;
    private View deleteButton;
    private TextView quantityText;
    private SaleItem item;
    private CartToppingQuantityListener listener;

    private void onDeleteClick(View v) {
        listener.onDelete(item);
    }

    private void onItemClick(View v) {
        listener.onSelect(item);
    }

    public CartToppingQuantityHolder(Context context, CartToppingQuantityListener listener) {
        super(context);
        this.listener = listener;
    }

    private void bindItem(SaleItem item) {
        this.item = item;
        // The quantity text is set on every bind, before the item text is built.
        quantityText.setText("(" + MoneyFormat.formatPlain(this.item.getQuantity()) + ") ");
        String line = "";
        if (this.item.getToppingList().size() > 0) {
            // Item and topping names pass through htmlEncode, so characters such as < or & show as
            // text and are not read as tags; String.valueOf turns a null name into the text "null"
            // instead of throwing.
            line = "<b>" + TextUtils.htmlEncode(String.valueOf(this.item.getItemName())) + "</b> - " + MoneyFormat.formatCurrency(this.item.getTotal()) + "<br>";
            if (this.item.getToppingList().size() > 0) {
                line += " - ";
                Iterator iterator = this.item.getToppingList().iterator();
                while (iterator.hasNext()) {
                    // Each topping is cast to SaleItem, so an element of any other type throws
                    // ClassCastException.
                    SaleLine saleLine = (SaleItem) iterator.next();
                    line += TextUtils.htmlEncode(String.valueOf(saleLine.getItemName())) + " (" + MoneyFormat.formatPlain(saleLine.getQuantity()) + "), ";
                }
            }
        } else {
            line = "<b>" + TextUtils.htmlEncode(String.valueOf(this.item.getItemName())) + "</b> - " + MoneyFormat.formatCurrency(this.item.getTotal());
        }
        if (!TextUtils.isEmpty(this.item.getNote())) {
            // The note text is HTML-encoded like the names; the resource label is inserted as it
            // is.
            line += "<br>" + "   " + App.getInstance().getResourceText(R.string.note) + ": " + TextUtils.htmlEncode(this.item.getNote());
        }
        Utilities.setHtmlText(itemText, line);
    }

    @Override
    protected int getLayoutId() {
        // Uses the same layout resource as CartToppingHolder, and inflate also looks up a quantity
        // view by id in it.
        return R.layout.adapter_list_cart_topping;
    }

    @Override
    public void inflate(int screenId, View parent, ViewGroup viewGroup, LayoutInflater inflater) {
        View view = inflater.inflate(getLayoutId(), null);
        itemText = (TextView) view.findViewById(R.id.item);
        deleteButton = view.findViewById(R.id.xoa);
        quantityText = (TextView) view.findViewById(R.id.quantity);
        setView(view);
        view.setTag(this);
        deleteButton.setOnClickListener(this::onDeleteClick);
        view.setOnClickListener(this::onItemClick);
    }

    @Override
    public void bind(Object object) {
        bindItem((SaleItem) object);
    }

    public interface CartToppingQuantityListener {
        void onSelect(SaleItem action);

        void onDelete(SaleItem action);
    }
}
