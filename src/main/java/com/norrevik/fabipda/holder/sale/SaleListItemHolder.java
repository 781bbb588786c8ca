/*
 * Shows one sale line as a list row and forwards taps to an ItemActionListener instead of changing
 * the sale itself. bindDetail fills the name, price, discount, note and time. A negative quantity
 * marks the line for removal handling: its name is struck through, and a tap reports onItemRemoved
 * rather than onItemSelected. A long press reports onItemRemoved whatever the quantity.
 */
package com.norrevik.fabipda.holder.sale;

import android.app.Activity;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.holder.BaseHolder;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.util.MoneyFormat;

public class SaleListItemHolder extends BaseHolder {

    private DmSaleDetail detail;
    private ItemActionListener listener;
    private TextView nameView;
    private TextView priceView;
    private TextView countView;
    private TextView discountView;
    private TextView timeView;
    private TextView noteView;

    private BaseAdapter adapter;

    public SaleListItemHolder(Activity context, ItemActionListener listener) {
        super(context);
        this.listener = listener;
    }

    /**
     * A negative quantity sends the tap to onItemRemoved; zero or a positive quantity goes to
     * onItemSelected.
     */
    private void onItemClick(View view) {
        if (detail.getQuantity() < 0d) {
            listener.onItemRemoved(detail);
        } else {
            listener.onItemSelected(detail);
        }
    }

    /**
     * Returning true consumes the long press, so Android does not also deliver a click when
     * the finger lifts.
     */
    private boolean onItemLongClick(View view) {
        listener.onItemRemoved(detail);
        return true;
    }

    /**
     * Follows the cart row's name, note and price rules, but only line and item discounts produce
     * the struck figure. The on-price discount is not considered here, and no status colours are
     * applied to the time or count.
     */
    private void bindDetail(DmSaleDetail saleDetail) {
        detail = saleDetail;
        String itemName;
        if (App.getInstance().getDevice().getOrderBussiness().isShowUnit()) {
            itemName = detail.getItemName() + " (" + detail.getUnitId() + ")";
        } else {
            itemName = detail.getItemName();
        }

        String note = detail.getDescriptionText();
        if (!TextUtils.isEmpty(detail.getNote())) {
            note += "\n" + detail.getNote();
        }

        noteView.setText(note);

        if (TextUtils.isEmpty(note)) {
            noteView.setVisibility(View.GONE);
        } else {
            noteView.setVisibility(View.VISIBLE);
        }

        double price = detail.getTotalAmount() + detail.getItemsAmount();
        priceView.setText(MoneyFormat.formatCurrency(price));

        countView.setText(MoneyFormat.formatPreciseNumber(detail.getQuantity()));
        double discountAmount = detail.getDiscountAmount() + detail.sumDiscountAmount();

        // Example: a price of 50000 with a discount of 5000 shows 50000 and a struck 55000.
        if (discountAmount != 0) {
            discountView.setVisibility(View.VISIBLE);
            priceView.setText(MoneyFormat.formatCurrency(price));
            discountView.setText(MoneyFormat.formatCurrency(price + discountAmount));
            discountView.setPaintFlags(discountView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            discountView.setVisibility(View.GONE);
        }
        countView.setText(MoneyFormat.formatPreciseNumber(detail.getQuantity()));

        // The whole name is struck through for a negative quantity, matching the click handling.
        if (detail.getQuantity() < 0d) {
            SpannableString ss = new SpannableString(itemName);
            ss.setSpan(new StrikethroughSpan(), 0, itemName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            nameView.setText(ss);
        } else {
            nameView.setText(itemName);
        }
        timeView.setVisibility(View.VISIBLE);
        // Hour and minute have no zero padding, so 9 and 5 show as 9:5.
        String valueTime = detail.getHour() + ":" + detail.getMinute();
        timeView.setText(valueTime);
    }

    protected int getLayoutId() {
        return R.layout.adapter_item_in_cart;
    }


    /**
     * The row is inflated without a parent, so RecyclerView layout params are set to fill the
     * width and wrap the height. Click and long-press handlers are attached on every row, with no
     * switch to turn them off.
     */
    public void createItemView(int position, View contentView, ViewGroup parent, LayoutInflater inflater) {
        View view = inflater.inflate(getLayoutId(), null);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        nameView = (TextView) view.findViewById(R.id.name);
        priceView = (TextView) view.findViewById(R.id.price);
        countView = (TextView) view.findViewById(R.id.count_cart);
        discountView = (TextView) view.findViewById(R.id.discount);
        noteView = (TextView) view.findViewById(R.id.note);
        timeView = (TextView) view.findViewById(R.id.time);
        setView(view);
        view.setOnClickListener(v -> onItemClick(v));
        view.setOnLongClickListener(v -> onItemLongClick(v));
        getView().setTag(this);

    }

    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    public void bind(Object data) {
        bindDetail((DmSaleDetail) data);
    }

    /**
     * Receives the detail bound to the row; deciding what selecting or removing means is left to
     * the implementer.
     */
    public interface ItemActionListener {
        void onItemSelected(DmSaleDetail detail);

        void onItemRemoved(DmSaleDetail detail);
    }

}
