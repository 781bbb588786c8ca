/*
 * Binds one sale detail into an order-request row: done/total progress, price with an optional
 * struck-through pre-discount price, a note built from the description and the note, and a
 * split-quantity counter. create inflates the layout, and the constructor wires the add and sub
 * buttons. Those buttons change the bound detail's split quantity in place and keep it between
 * zero and the quantity not yet done.
 */
package com.norrevik.fabipda.holder;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.util.MoneyFormat;

public class RequestOrderItemHolder extends AbstractViewHolder {
    
    private TextView nameView;
    private TextView priceView;
    private TextView noteView;
    private TextView countView;
    private TextView discountView;
    private View addButton;
    private View subButton;
    private DmSaleDetail detail;
    private ItemListener listener;
    
    /**
     * Restores full opacity, which matters because a recycled row may have been dimmed by an
     * earlier bind.
     */
    private void enableControls() {
        nameView.setEnabled(true);
        nameView.setAlpha(1f);
        priceView.setEnabled(true);
        priceView.setAlpha(1f);
        discountView.setEnabled(true);
        discountView.setAlpha(1f);
        noteView.setEnabled(true);
        noteView.setAlpha(1f);
        countView.setEnabled(true);
        countView.setAlpha(1f);
    }
    
    private void disableControls() {
        nameView.setEnabled(false);
        nameView.setAlpha(0.5f);
        priceView.setEnabled(false);
        priceView.setAlpha(0.5f);
        discountView.setEnabled(false);
        discountView.setAlpha(0.5f);
        noteView.setEnabled(false);
        noteView.setAlpha(0.5f);
        countView.setEnabled(false);
        countView.setAlpha(0.5f);
    }
    
    private void bindViews(View view) {
        addButton = view.findViewById(R.id.add);
        subButton = view.findViewById(R.id.sub);
        nameView = view.findViewById(R.id.name);
        priceView = view.findViewById(R.id.price);
        countView = view.findViewById(R.id.count_cart);
        discountView = view.findViewById(R.id.discount);
        noteView = view.findViewById(R.id.note);
        
        // The handlers read detail, which only bind sets, so a bind must come before any click.
        addButton.setOnClickListener(this::onAddClick);
        subButton.setOnClickListener(this::onSubClick);
    }
    
    private static int getLayoutId() {
        return R.layout.adapter_item_request_order;
    }
    
    private void onAddClick(View view) {
        double quantity = detail.getSplitQuantity();
        // With quantity 3 and nothing done, max is 3, so pressing add at split 3 leaves it at 3
        // because 4 > 3.
        double max = detail.getQuantity() - detail.getQuantityDone();
        if (quantity + 1 > max) {
            quantity = max;
        } else {
            quantity++;
        }
        detail.setSplitQuantity(quantity);
        countView.setText(MoneyFormat.formatNumber(detail.getSplitQuantity()));
    }
    
    private void onSubClick(View view) {
        // Never below zero: split 0.4 becomes 0, not -0.6.
        double quantity = detail.getSplitQuantity() - 1;
        if (quantity <= 0) {
            quantity = 0;
        }
        detail.setSplitQuantity(quantity);
        countView.setText(MoneyFormat.formatNumber(detail.getSplitQuantity()));
    }
    
    public static RequestOrderItemHolder create(Context context, LayoutInflater inflater, ItemListener listener) {
        View view = inflater.inflate(getLayoutId(), null);
        // The root's XML layout params are lost when inflating without a parent, so RecyclerView
        // params are set explicitly.
        view.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT));
        return new RequestOrderItemHolder(context, view, listener);
    }
    
    private void bindDetail(DmSaleDetail detail) {
        this.detail = detail;
        
        // The quantities are truncated by the int casts, so 1.5 done of 3 shows as (1/3).
        nameView.setText(" (" + (int) detail.getQuantityDone() + "/" + (int) detail.getQuantity() + ") " + detail.getItemName());

        // The shown price adds the items amount to the detail's total amount.
        double unitPrice = detail.getTotalAmount() + detail.getItemsAmount();
        priceView.setText(MoneyFormat.formatCurrency(unitPrice));
        // The counter text shows the detail's split quantity on each bind.
        countView.setText(MoneyFormat.formatNumber(detail.getSplitQuantity()));
        
        // Discounts of 5 on a unit price of 45 show 45 as the price and a struck-through 50.
        double totalDiscount = detail.getDiscountAmount() + detail.sumDiscountAmount();
        if (totalDiscount != 0) {
            discountView.setVisibility(View.VISIBLE);
            priceView.setText(MoneyFormat.formatCurrency(unitPrice));
            discountView.setText(MoneyFormat.formatCurrency(totalDiscount + unitPrice));
            discountView.setPaintFlags(discountView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            discountView.setVisibility(View.GONE);
        }
        
        String description = detail.getDescriptionText();
        // The note is appended on a new line only when it is non-empty, so the visibility check
        // below depends on the combined text.
        if (!TextUtils.isEmpty(detail.getNote())) {
            description = description + "\n" + detail.getNote();
        }
        noteView.setText(resources.getString(R.string.note) + ": " + description);
        
        if (TextUtils.isEmpty(description)) {
            noteView.setVisibility(View.GONE);
        } else {
            noteView.setVisibility(View.VISIBLE);
        }
        
        // A fully done detail gets its text views dimmed to half opacity.
        if (detail.getQuantityDone() == detail.getQuantity()) {
            disableControls();
        } else {
            enableControls();
        }
    }
    
    public void bind(Object data) {
        bindDetail((DmSaleDetail) data);
    }
    
    public RequestOrderItemHolder(Context context, View view, ItemListener listener) {
        super(context, view);
        this.listener = listener;
        bindViews(getView());
    }
    
    public interface ItemListener {
    }
}
