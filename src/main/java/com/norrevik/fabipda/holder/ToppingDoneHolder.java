/*
 * Row for marking units of a sale item as done, built as a list-style holder rather than a
 * RecyclerView one. inflateView must run before bind, because it creates the views, wires the add
 * and subtract buttons and tags the row with the holder. bind then fills the row from a SaleItem
 * and keeps it in a field. The buttons change that item's base rate in place; the count field
 * shows this value, which is kept between 0 and the units not yet done.
 */
package com.norrevik.fabipda.holder;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.model.sale.SaleItem;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.MoneyFormat;

public class ToppingDoneHolder extends BaseHolder {

    private TextView nameView;
    private TextView noteView;
    private TextView priceView;
    private TextView discountView;
    private View addButton;
    private View subButton;
    private TextView countView;

    private SaleItem saleItem;


    public ToppingDoneHolder(Context context) {
        super(context);
    }

    public void bind(Object data) {
        bindItem((SaleItem) data);
    }

    public void inflateView(int viewType, View convertView, ViewGroup parent, LayoutInflater inflater) {

        // Inflates the layout given by this class's getLayoutId override; the row is tagged with
        // this holder once built.
        View itemView = inflater.inflate(getLayoutId(), null);
        addButton = itemView.findViewById(R.id.add);
        subButton = itemView.findViewById(R.id.sub);
        nameView = itemView.findViewById(R.id.name);
        priceView = itemView.findViewById(R.id.price);
        countView = itemView.findViewById(R.id.count_cart);
        discountView = itemView.findViewById(R.id.discount);
        noteView = itemView.findViewById(R.id.note);

        addButton.setOnClickListener(this::increaseCount);
        subButton.setOnClickListener(this::decreaseCount);

        setView(itemView);
        getView().setTag(this);
    }

    private void increaseCount(View view){

        // The count is capped at the remaining units: quantity 5 with 3 done leaves 2, so a count
        // of 2 stays 2 and a count of 1 becomes 2.
        double count =  saleItem.getBaseRate();

        double maxRemaining = saleItem.getQuantity() - saleItem.getQuantityDone();

        count =  (count+1) > maxRemaining ? maxRemaining : count + 1;

        saleItem.setBaseRate( count);
        countView.setText(MoneyFormat.formatNumber(saleItem.getBaseRate()));
    }

    private void decreaseCount(View view){

        double quantity = saleItem.getBaseRate();
        // Floors at 0, so a count of 0.5 becomes -0.5 and is then set to 0; there is no upper
        // check here.
        quantity--;
        quantity = quantity <= 0 ? 0 : quantity;
        saleItem.setBaseRate( quantity);

        countView.setText(MoneyFormat.formatNumber(saleItem.getBaseRate()));
    }

    private void bindItem(SaleItem item){

        this.saleItem = item;

        // The casts truncate for display, so 2.5 done of 4 shows as (2/4).
        nameView.setText("(" +(int) saleItem.getQuantityDone() + "/" + (int) saleItem.getQuantity() + ") " + saleItem.getName());
        DebugLog.logWarning(tag, "quantity: " + saleItem.getQuantityDone());

        // The price is the item's base total plus its toppings' totals. A non-zero discount adds
        // the struck-through figure basePrice + discount, so 8 + 2 shows 10.
        double basePrice = saleItem.getBaseTotal() + saleItem.sumToppingTotals();

        priceView.setText(MoneyFormat.formatCurrency(basePrice));
        countView.setText(MoneyFormat.formatNumber(saleItem.getBaseRate()));

        double discount = saleItem.getDiscountAmount();

        if(discount != 0){
            discountView.setVisibility(View.VISIBLE);
            priceView.setText(MoneyFormat.formatCurrency(basePrice));
            discountView.setText(MoneyFormat.formatCurrency(basePrice + discount));
            discountView.setPaintFlags(discountView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }else discountView.setVisibility(View.GONE);

        String desc = saleItem.getNote();
        noteView.setText(resources.getString(R.string.note) + ": " + desc);
        // The label is set before this check, and a null or empty note hides the note row.
        if(TextUtils.isEmpty(desc)) noteView.setVisibility(View.GONE);
        else noteView.setVisibility(View.VISIBLE);


        // Uses an exact double comparison, so only a fully done item is dimmed. The add and
        // subtract buttons are not touched by either method.
        if(saleItem.getQuantityDone() == saleItem.getQuantity()) disableControls();
        else enableControls();

        updateNameColor(saleItem);
    }

    private void enableControls(){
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

    private void disableControls(){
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

    // Name color reflects how much of the quantity is done: none, partly or all
    private void updateNameColor(SaleItem item){
        // With quantity 4, 0 done gives text_36, 2 done gives dc3545 and 4 done gives O05EA5. A
        // done count above the quantity matches no branch and leaves the current color.
        if(item.getQuantityDone() == 0) nameView.setTextColor(resources.getColor(R.color.text_36));
        else if(item.getQuantityDone() < item.getQuantity()) nameView.setTextColor(resources.getColor(R.color.dc3545));
        else if( item.getQuantityDone() == item.getQuantity()) nameView.setTextColor(resources.getColor(R.color.O05EA5));
    }

    /**
     * Layout that inflateView inflates for each row.
     */
    protected int getLayoutId() {
        return R.layout.adapter_confirm_topping_done;
    }

}
