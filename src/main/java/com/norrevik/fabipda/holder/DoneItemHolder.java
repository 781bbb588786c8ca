/*
 * Binds one sale detail into a row showing done/total progress, the price with an optional
 * struck-through pre-discount price, a note, a split-quantity counter and a nested list of topping
 * rows. create inflates the layout, and the constructor looks up the views and wires the add and
 * sub buttons. bind keeps the detail. The buttons then change that detail's split quantity in
 * place, keep it between zero and the quantity not yet done, and redraw only the counter.
 */
package com.norrevik.fabipda.holder;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.model.sale.SaleItem;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.MoneyFormat;

import java.util.ArrayList;

public class DoneItemHolder extends AbstractViewHolder {
    
    private TextView nameView;
    private TextView priceView;
    private TextView noteView;
    private TextView countView;
    private TextView discountView;
    private View addButton;
    private View subButton;
    private LinearLayout itemsLayout;
    private DmSaleDetail detail;
    private DoneItemListener listener;
    
    /**
     * Reused across binds: cleared and refilled from the detail on each bind that has toppings.
     */
    private ArrayList<SaleItem> toppings = new ArrayList<>();
    
    /**
     * Set in the constructor from the context and used to inflate the topping rows.
     */
    protected LayoutInflater inflater;
    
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
    
    /**
     * Dims the text views to half opacity once the detail is fully done; enableControls restores
     * full opacity because a recycled row may have been dimmed by an earlier bind.
     */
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
    
    /**
     * Uses text_36 when nothing is done, dc3545 when partly done and O05EA5 when all is done. If
     * the done quantity is above the quantity, no branch runs and the color from an earlier bind
     * stays.
     */
    private void updateNameColor(DmSaleDetail detail) {
        if (detail.getQuantityDone() == 0) {
            nameView.setTextColor(resources.getColor(R.color.text_36));
        } else if (detail.getQuantityDone() < detail.getQuantity()) {
            nameView.setTextColor(resources.getColor(R.color.dc3545));
        } else if (detail.getQuantityDone() == detail.getQuantity()) {
            nameView.setTextColor(resources.getColor(R.color.O05EA5));
        }
    }
    
    private void bindViews(View view) {
        addButton = view.findViewById(R.id.add);
        subButton = view.findViewById(R.id.sub);
        nameView = view.findViewById(R.id.name);
        priceView = view.findViewById(R.id.price);
        countView = view.findViewById(R.id.count_cart);
        discountView = view.findViewById(R.id.discount);
        noteView = view.findViewById(R.id.note);
        itemsLayout = view.findViewById(R.id.list_cus);
        
        // Both handlers read detail, which only bind sets, so they rely on bind having run.
        addButton.setOnClickListener(this::onAddClick);
        subButton.setOnClickListener(this::onSubClick);
    }
    
    private static int getLayoutId() {
        return R.layout.adapter_confirm_item_done;
    }
    
    private void onAddClick(View view) {
        double quantity = detail.getSplitQuantity();
        // The counter may reach the quantity not yet done. With quantity 5 and 2 done, max is 3:
        // split 2 becomes 3, split 3 stays 3 since 4 > 3, and split 2.5 is clamped to 3.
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
        // Floors at zero, so 0.5 becomes 0 rather than -0.5.
        double quantity = detail.getSplitQuantity() - 1;
        if (quantity <= 0) {
            quantity = 0;
        }
        detail.setSplitQuantity(quantity);
        countView.setText(MoneyFormat.formatNumber(detail.getSplitQuantity()));
    }
    
    public static DoneItemHolder create(Context context, LayoutInflater inflater, DoneItemListener listener) {
        View view = inflater.inflate(getLayoutId(), null);
        // Inflating with no parent drops the root's XML layout params, so RecyclerView params with
        // full width and wrapped height are set here.
        view.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT));
        return new DoneItemHolder(context, view, listener);
    }
    
    private void bindDetail(DmSaleDetail detail) {
        this.detail = detail;
        
        // The casts truncate, so 2.5 done of 4 shows as (2/4).
        nameView.setText("(" + (int) detail.getQuantityDone() + "/" + (int) detail.getQuantity() + ") " + detail.getItemName());
        
        double unitPrice = detail.getTotalAmount() + detail.getItemsAmount();
        priceView.setText(MoneyFormat.formatCurrency(unitPrice));
        // The counter text shows the detail's split quantity on each bind.
        countView.setText(MoneyFormat.formatNumber(detail.getSplitQuantity()));
        
        // With a unit price of 90 and discounts summing to 10, the price shows 90 and the
        // struck-through view shows 100.
        double totalDiscount = detail.getDiscountAmount() + detail.sumDiscountAmount();
        if (totalDiscount != 0) {
            discountView.setVisibility(View.VISIBLE);
            priceView.setText(MoneyFormat.formatCurrency(unitPrice));
            discountView.setText(MoneyFormat.formatCurrency(totalDiscount + unitPrice));
            // The strike flag is only ever added; with no discount the view is hidden instead.
            discountView.setPaintFlags(discountView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            discountView.setVisibility(View.GONE);
        }
        
        updateNameColor(detail);
        
        String note = detail.getNote();
        noteView.setText(resources.getString(R.string.note) + ": " + note);
        
        // The label is built first; a null or empty note hides the whole view.
        if (TextUtils.isEmpty(note)) {
            noteView.setVisibility(View.GONE);
        } else {
            noteView.setVisibility(View.VISIBLE);
        }
        
        // Exact double equality: the row is dimmed only when done equals the quantity.
        if (detail.getQuantityDone() == detail.getQuantity()) {
            disableControls();
        } else {
            enableControls();
        }
        
        if (detail.hasToppings()) {
            itemsLayout.setVisibility(View.VISIBLE);
            toppings.clear();
            toppings.addAll(detail.ensureToppings());
            // Old topping rows are removed first so a recycled holder doesn't keep rows from an
            // earlier detail; each topping then gets its own new ToppingDoneHolder.
            itemsLayout.removeAllViews();
            for (int i = 0; i < toppings.size(); i++) {
                DebugLog.logDebug(tag, "quantity: " + i + " - " + toppings.get(i).getQuantityDone());
                ToppingDoneHolder holder = new ToppingDoneHolder(context);
                holder.inflateView(i, null, null, inflater);
                holder.bind(toppings.get(i));
                itemsLayout.addView(holder.getView());
            }
        } else {
            itemsLayout.setVisibility(View.GONE);
        }
    }
    
    public void bind(Object data) {
        bindDetail((DmSaleDetail) data);
    }
    
    public DoneItemHolder(Context context, View view, DoneItemListener listener) {
        super(context, view);
        this.listener = listener;
        bindViews(getView());
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public interface DoneItemListener {
    }
}
