/*
 * Renders one phone-order card with a request number, customer, total item count, creation time
 * and item rows built with O2oItemViewHolder, plus an add-item link shown with the rows when this
 * order is the adapter's selected item. The card click calls onFinish, confirm calls onApprove,
 * cancel calls onCancelItem with the bound position, and the link calls onAddItem. Item rows
 * report changes through onDetailChanged, which removes zero-quantity details and refreshes the
 * adapter so the card is rebound.
 */
package com.norrevik.fabipda.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.adapter.NumberedAdapter;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.util.DateUtils;
import app.order.model.SaleDocument;

import java.util.ArrayList;

public class RequestServicePhoneHolder extends AbstractItemHolder {
    
    private SaleDocument saleOrder;
    private TextView phoneText;
    private TextView orderCountText;
    private LinearLayout itemsLayout;
    private TextView confirmButton;
    private TextView cancelButton;
    private TextView numberText;
    private TextView confirmText;
    private TextView timeText;
    private TextView addItemText;
    
    /**
     * Cleared and refilled from the order's items on every bind.
     */
    private ArrayList<DmSaleDetail> items = new ArrayList<>();
    private OrderActionListener listener;
    private NumberedAdapter adapter;
    /**
     * The position from the last bind, passed on by the cancel handler.
     */
    private int position;
    
    protected LayoutInflater inflater;
    
    private void bindViews(View view) {
        phoneText = view.findViewById(R.id.customer_phone);
        orderCountText = view.findViewById(R.id.number_order);
        itemsLayout = view.findViewById(R.id.list_items);
        confirmButton = view.findViewById(R.id.btn_confirm);
        // Hidden as soon as it is found; bindOrder shows it again only for a pending order that is
        // not a number order.
        confirmButton.setVisibility(View.GONE);
        cancelButton = view.findViewById(R.id.btn_huy);
        numberText = view.findViewById(R.id.number);
        confirmText = view.findViewById(R.id.confirm);
        timeText = view.findViewById(R.id.time);
        addItemText = view.findViewById(R.id.them_mon);
        
        getView().setOnClickListener(this::onConfirmClick);
        confirmButton.setOnClickListener(this::onApproveClick);
        cancelButton.setOnClickListener(this::onCancelClick);
        addItemText.setOnClickListener(this::onAddItemClick);
    }
    
    private static int getLayoutId() {
        return R.layout.adapter_list_request_service_phone;
    }
    
    private void onConfirmClick(View view) {
        listener.onFinish(saleOrder);
    }
    
    private void onApproveClick(View view) {
        listener.onApprove(saleOrder);
    }
    
    private void onCancelClick(View view) {
        listener.onCancelItem(saleOrder, position);
    }
    
    private void onAddItemClick(View view) {
        listener.onAddItem(saleOrder);
    }
    
    private void onDetailChanged(int pos, DmSaleDetail detail) {
        // Zero quantity removes the detail and reports the order's position pos; the adapter
        // refresh runs either way.
        if (detail.getQuantity() == 0) {
            saleOrder.getItems().remove(detail);
            listener.onItemRemoved(saleOrder, pos);
        }
        adapter.refresh();
    }
    
    public static RequestServicePhoneHolder create(Context context, LayoutInflater inflater, NumberedAdapter adapter, OrderActionListener listener) {
        View view = inflater.inflate(getLayoutId(), null);
        view.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT));
        return new RequestServicePhoneHolder(context, view, adapter, listener);
    }
    
    private void bindOrder(SaleDocument order, int pos) {
        this.saleOrder = order;
        position = pos;
        
        // There are three cases. A confirmed order hides both buttons but keeps their space and
        // shows the confirmed label. A pending number order shows only cancel, and any other
        // pending order shows confirm and cancel.
        if (saleOrder.getStatus()) {
            confirmButton.setVisibility(View.INVISIBLE);
            cancelButton.setVisibility(View.INVISIBLE);
            confirmText.setVisibility(View.VISIBLE);
        } else {
            if (saleOrder.isNumberOrder()) {
                confirmButton.setVisibility(View.GONE);
            } else {
                confirmButton.setVisibility(View.VISIBLE);
            }
            cancelButton.setVisibility(View.VISIBLE);
            confirmText.setVisibility(View.GONE);
        }
        
        // Uses the raw adapter position, so the first card reads 0.
        numberText.setText(resources.getText(R.string.times) + " " + pos);
        
        // Only show the customer when it is not the default O2O membership
        if (!"iPOS-O2O".equals(saleOrder.getMembershipName()) && 
                !"0999999999".equals(saleOrder.getMembershipPhoneNumber())) {
            // Reached only when neither value matches its default. Otherwise the text is
            // cleared.
            phoneText.setText(saleOrder.getMembershipName() + " - " + saleOrder.getMembershipPhoneNumber());
        } else {
            phoneText.setText("");
        }
        
        // With no selected order neither branch runs, so the items list and the add-item link keep
        // the visibility from the layout or from an earlier bind of this recycled card.
        if (adapter.selectedItem != null) {
            if (saleOrder.getDocumentId().equals(adapter.selectedItem.getDocumentId())) {
                itemsLayout.setVisibility(View.VISIBLE);
                addItemText.setVisibility(View.VISIBLE);
                orderCountText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.icon_down, 0);
            } else {
                itemsLayout.setVisibility(View.GONE);
                addItemText.setVisibility(View.GONE);
                orderCountText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.icon_up, 0);
            }
        }
        
        items.clear();
        items.addAll(saleOrder.getItems());
        
        // Item rows are always rebuilt, even while the list is hidden, so the count below stays
        // current.
        itemsLayout.removeAllViews();
        int totalQuantity = 0;
        for (int i = 0; i < items.size(); i++) {
            // The += narrows to int at each step: items of 0.5, 0.5 and 2 give 0, 0, then 2.
            totalQuantity += items.get(i).getQuantity();
            // The callback captures the order position, not the item index i.
            O2oItemViewHolder holder = new O2oItemViewHolder(context, detail -> onDetailChanged(pos, detail));
            holder.getView(i, null, null, inflater);
            holder.bindData(items.get(i));
            itemsLayout.addView(holder.getView());
        }
        
        orderCountText.setText(totalQuantity + " " + App.getInstance().getResourceText(R.string.item));
        // The L suffix keeps createdAt * 1000 in long arithmetic before formatting.
        timeText.setText(" - " + DateUtils.formatTime(order.getCreatedAt() * 1000L));
    }
    
    public void bind(Object data, int position) {
        bindOrder((SaleDocument) data, position);
    }
    
    public RequestServicePhoneHolder(Context context, View view, NumberedAdapter adapter, OrderActionListener listener) {
        super(context, view);
        this.listener = listener;
        this.adapter = adapter;
        bindViews(getView());
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public interface OrderActionListener {
        void onApprove(SaleDocument order);

        void onFinish(SaleDocument order);

        void onCancelItem(SaleDocument order, int index);

        void onItemRemoved(SaleDocument order, int index);

        void onAddItem(SaleDocument order);
    }
}
