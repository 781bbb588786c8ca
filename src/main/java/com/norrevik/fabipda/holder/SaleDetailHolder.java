/*
 * Displays one sale detail as a checkable row for choosing what to split off, with price, optional
 * discount and note. bind fills the row from a DmSaleDetail and keeps it in a field. The checkbox
 * handler writes straight into that object, setting its split quantity to the whole quantity or to
 * 0. Rows whose done quantity equals the full quantity are dimmed and disabled.
 */
package com.norrevik.fabipda.holder;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.util.MoneyFormat;

public class SaleDetailHolder extends AbstractViewHolder {

    private CheckBox checkBox;
    private TextView priceView;
    private TextView noteView;
    private TextView discountView;

    private DmSaleDetail detail;
    private SaleDetailListener listener;

    public interface SaleDetailListener{
    }

    private static  int getLayoutId(){
        return R.layout.adapter_item_push_sale_detail_on_top;
    }

    public SaleDetailHolder(Context context, View view, SaleDetailListener listener) {
        super(context, view);

        this.listener = listener;
        bindViews(getView());
    }

    private void bindViews(View view){

        checkBox = view.findViewById(R.id.name);
        priceView = view.findViewById(R.id.price);
        discountView = view.findViewById(R.id.discount);
        noteView = view.findViewById(R.id.note);

        checkBox.setOnCheckedChangeListener(this::onCheckedChanged);
    }

    private void onCheckedChanged(CompoundButton btn, boolean isChecked){

        // Relies on bind having set detail. With quantity 3, checking sets the split quantity to 3
        // and unchecking sets it to 0.
        detail.setSplitQuantity(isChecked ? detail.getQuantity() : 0);
    }

    public static SaleDetailHolder create(Context context,
                                          LayoutInflater inflater,
                                          SaleDetailListener listener){
        View view = inflater.inflate(getLayoutId(), null);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, giving full-width rows sized to their
        // content; they are set by hand because the view was inflated without a parent.
        view.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));

        return new SaleDetailHolder(context, view, listener);
    }

    private void bindDetail(DmSaleDetail detail){

        this.detail = detail;

        // The listener is detached while the box is synced, so binding does not rewrite the model.
        // Otherwise a recycled unchecked box bound to a detail with split quantity 2 of 5 would
        // fire and set it to 5.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(detail.getSplitQuantity() != 0);
        checkBox.setOnCheckedChangeListener(this::onCheckedChanged);
        checkBox.setText(detail.getName());

        // The shown price is the detail total plus its items amount, so 10 + 2 shows 12.
        double basePrice = detail.getTotalAmount() + detail.getItemsAmount();

        priceView.setText(MoneyFormat.formatCurrency(basePrice));

        // With a base of 12 and a combined discount of 3, the price stays 12 and the
        // struck-through field shows 15. A discount of zero hides the field.
        double discount = detail.getDiscountAmount() + detail.sumDiscountAmount();

        if( discount != 0){
            discountView.setVisibility(View.VISIBLE);
            priceView.setText(MoneyFormat.formatCurrency(basePrice));
            discountView.setText(MoneyFormat.formatCurrency(basePrice + discount));
            discountView.setPaintFlags(discountView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        else discountView.setVisibility(View.GONE);

        String desc = detail.getDescriptionText();
        // The note is appended on a new line, and the note row is hidden when the combined text is
        // empty.
        if(!TextUtils.isEmpty(detail.getNote())) desc += "\n" + detail.getNote();

        noteView.setText(resources.getString(R.string.note) + ": " + desc);
        if(TextUtils.isEmpty(desc)) noteView.setVisibility(View.GONE);
        else noteView.setVisibility(View.VISIBLE);

        // Uses an exact double comparison: a finished detail also gets a disabled checkbox, so its
        // split cannot be changed.
        if(detail.getQuantityDone() == detail.getQuantity()){
            disableControls();
        }else enableControls();

    }

    private void disableControls(){
        checkBox.setEnabled(false);
        checkBox.setAlpha(0.5f);

        priceView.setEnabled(false);
        priceView.setAlpha(0.5f);

        discountView.setEnabled(false);
        discountView.setAlpha(0.5f);

        noteView.setEnabled(false);
        noteView.setAlpha(0.5f);
    }

    private void enableControls(){
        checkBox.setEnabled(true);
        checkBox.setAlpha(1f);

        priceView.setEnabled(true);
        priceView.setAlpha(1f);

        discountView.setEnabled(true);
        discountView.setAlpha(1f);

        noteView.setEnabled(true);
        noteView.setAlpha(1f);
    }

    public void bind(Object data) {

       bindDetail((DmSaleDetail) data);
    }
}
