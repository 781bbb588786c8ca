/*
 * Builds and fills one cart line for an online order in a list driven through BaseHolder. getView
 * inflates the layout, looks up the child views, stores this holder as the view's tag and wires
 * the plus and minus icons, so it has to run before bindData. bindData renders a DmSaleDetail's
 * name, price, quantity, discount and notes, then colors the row by its confirmed flag. The plus
 * and minus icons change the bound detail's quantity in place, recompute its amounts and notify
 * the O2oItemListener.
 */
package com.norrevik.fabipda.holder;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.util.MoneyFormat;

/**
 * Đây là item card giỏ hàng khi đặt online
 */
public class O2oItemViewHolder extends BaseHolder {

    private TextView nameView;
    private TextView priceView;
    private TextView countView;
    private TextView discountView;
    private TextView noteView;
    private ImageView addIcon, subIcon;
    private O2oItemListener listener;
    /**
     * The detail from the last render; the quantity icons modify this same object rather than a
     * separate one.
     */
    private DmSaleDetail detail;

    /**
     * Confirmed lines use dark text with gray secondary text and the plain icons. Unconfirmed
     * lines draw all text and both icons in the O05EA5 color set.
     */
    private void updateColors(){
        if(detail.isConfirmed()){
            nameView.setTextColor(resources.getColor(R.color.text_36));
            priceView.setTextColor(resources.getColor(R.color.text_36));
            discountView.setTextColor(resources.getColor(R.color.color_808080));
            noteView.setTextColor(resources.getColor(R.color.color_808080));
            countView.setTextColor(resources.getColor(R.color.text_36));
            addIcon.setImageResource(R.drawable.add_topping);
            subIcon.setImageResource(R.drawable.un_add_topping);
        }
        else {
            nameView.setTextColor(resources.getColor(R.color.O05EA5));
            priceView.setTextColor(resources.getColor(R.color.O05EA5));
            discountView.setTextColor(resources.getColor(R.color.O05EA5));
            noteView.setTextColor(resources.getColor(R.color.O05EA5));
            countView.setTextColor(resources.getColor(R.color.O05EA5));
            addIcon.setImageResource(R.drawable.add_topping_xanh);
            subIcon.setImageResource(R.drawable.un_add_topping_xanh);
        }
    }

    /**
     * The order of steps matters: the quantity changes first, updateItemAmounts recomputes the
     * amounts from it, then the count is redrawn and the listener is told.
     */
    private void onAddClick(View view) {
        double increaseQuantity = detail.getQuantity() + 1;
        detail.setQuantity(increaseQuantity);
        detail.updateItemAmounts();
        countView.setText(MoneyFormat.formatNumber(detail.getQuantity()));
        listener.onQuantityChanged(detail);
    }

    private void onSubClick(View view) {
        double decreaseQuantity = detail.getQuantity() - 1;
        // Never goes below zero: 3 becomes 2, 1 becomes 0, and 0.5 also becomes 0.
        detail.setQuantity(decreaseQuantity <= 0 ? 0 : decreaseQuantity);
        detail.updateItemAmounts();
        countView.setText(MoneyFormat.formatNumber(detail.getQuantity()));
        listener.onQuantityChanged(detail);
    }

    private void render(DmSaleDetail detail) {
        this.detail = detail;
        nameView.setText(detail.getName());

        // The displayed price is the item amount plus the topping amount.
        double total = this.detail.getItemAmount() + this.detail.getToppingAmount();

        priceView.setText(MoneyFormat
                .formatCurrency(total));

        // The count is shown with formatNumber on render, the same as after add or sub.
        countView.setText(MoneyFormat.formatNumber(this.detail.getQuantity()));

        double discountPrice = this.detail.getDiscountAmount() + this.detail.getToppingDiscountAmount();
        // When the combined discount is nonzero, the struck-through view shows total plus
        // discount. For example, a total of 45000 with a discount of 5000 shows 50000 crossed out
        // beside 45000.
        if (discountPrice != 0) {
            discountView.setVisibility(View.VISIBLE);
            priceView.setText(MoneyFormat.formatCurrency(total));
            discountView.setText(MoneyFormat.formatCurrency(total + discountPrice));
            discountView.setPaintFlags(discountView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            discountView.setVisibility(View.GONE);
        }

        // The sale note and item note are joined with a newline, and the item note is appended
        // only when it is non-empty.
        String saleLineNote = this.detail.getSaleNote();
        if (!TextUtils.isEmpty(this.detail.getItemNote())) {
            saleLineNote += "\n" + this.detail.getItemNote();
        }
        noteView.setText(saleLineNote);

        // The note view is hidden when the joined text is empty and shown otherwise.
        if (TextUtils.isEmpty(saleLineNote)) {
            noteView.setVisibility(View.GONE);
        } else {
            noteView.setVisibility(View.VISIBLE);
        }

        updateColors();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.adapter_item_o2o;
    }

    @Override
    public void getView(int position, View convert, ViewGroup parent, LayoutInflater inflater) {
        // The row is inflated fresh on every call, and the convert view passed in is not reused.
        View view = inflater.inflate(getLayoutRes(), null);
        nameView = view.findViewById(R.id.name);
        priceView = view.findViewById(R.id.price);
        countView = view.findViewById(R.id.count_cart);
        discountView = view.findViewById(R.id.discount);
        noteView = view.findViewById(R.id.note);
        addIcon = view.findViewById(R.id.add);
        subIcon = view.findViewById(R.id.sub);
        setView(view);
        // The tag means getTag on the row returns this holder.
        view.setTag(this);

        addIcon.setOnClickListener((v) -> onAddClick(v));
        subIcon.setOnClickListener((v) -> onSubClick(v));
    }

    @Override
    public void bindData(Object object) {
        DmSaleDetail detail = (DmSaleDetail) object;
        render(detail);
    }

    public O2oItemViewHolder(Context context, O2oItemListener listener) {
        super(context);
        this.listener = listener;
    }

    public interface O2oItemListener {
        void onQuantityChanged(DmSaleDetail detail);
    }

}
