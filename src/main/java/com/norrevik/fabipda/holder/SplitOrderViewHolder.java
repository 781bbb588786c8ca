/*
 * Renders one order line in a split-order list and edits how much of that line goes into the
 * split. bindData renders a DmSaleDetail and syncs the split checkbox and the split quantity
 * field. The checkbox sets the detail's split flag, and the plus and minus buttons step the split
 * quantity only while that flag is on. Typing into the field stores the parsed value directly. All
 * these handlers share the detail from the last render, and the binding flag keeps render's own
 * checkbox update from reaching the SplitOrderListener.
 */
package com.norrevik.fabipda.holder;

import android.content.Context;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.util.MoneyFormat;

public class SplitOrderViewHolder extends AbstractViewHolder {

    private View addButton;

    private View subButton;

    private TextView nameView;

    private TextView priceView;

    private EditText countInput;

    private TextView discountView;

    private TextView noteView;

    private CheckBox splitCheck;

    private DmSaleDetail detail;

    private SplitOrderListener listener;

    /**
     * True only while render sets the checkbox, so that programmatic change is not reported as a
     * user change.
     */
    private boolean binding;

    private void bindViews(View view) {
        addButton = view.findViewById(R.id.add);
        subButton = view.findViewById(R.id.sub);
        nameView = view.findViewById(R.id.name);
        priceView = view.findViewById(R.id.price);
        countInput = view.findViewById(R.id.count_cart);
        discountView = view.findViewById(R.id.discount);
        noteView = view.findViewById(R.id.note);
        splitCheck = view.findViewById(R.id.check_split);
        // The listener is told before the new flag is stored, so during the callback isSplitOrder
        // still returns the previous value.
        splitCheck.setOnCheckedChangeListener((compoundButton, b) -> {
            if (binding) {
                return;
            }
            listener.onSplitChanged(detail);
            detail.setSplitOrder(b);
        });
        addButton.setOnClickListener((v) -> onAddClick(v));
        subButton.setOnClickListener((v) -> onSubClick(v));

        countInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String qtyString = editable.toString();
                if (qtyString.length() > 0) {
                    double input = MoneyFormat.parseCurrency(qtyString);
                    detail.setSplitQuantity(input);
                }
            }
        });
    }

    private static int getLayoutRes() {
        return R.layout.adapter_item_split_order;
    }

    private void onAddClick(View view) {
        // Both buttons do nothing unless the line is marked for splitting.
        if (!detail.isSplitOrder()){
            return;
        }
        double increaseQuantity = detail.getSplitQuantity() + 1;
        // Capped at the line's full quantity: with a quantity of 3 and a split of 3, plus leaves
        // the split at 3.
        if (increaseQuantity > detail.getQuantity()) increaseQuantity = detail.getQuantity();
        detail.setSplitQuantity(increaseQuantity);
        countInput.setText(MoneyFormat.formatPreciseNumber(detail.getSplitQuantity()));
    }

    private void onSubClick(View view) {
        if (!detail.isSplitOrder()){
            return;
        }
        double decreaseQuantity = detail.getSplitQuantity() - 1;
        // A step that would reach zero or below sets 1 instead: a split of 2.5 gives 1.5, while 1
        // gives 1 and 0.5 gives 1.
        detail.setSplitQuantity(decreaseQuantity <= 0 ? 1 : decreaseQuantity);
        // Setting the text also runs the TextWatcher, which parses it back into the split
        // quantity.
        countInput.setText(MoneyFormat.formatPreciseNumber(detail.getSplitQuantity()));
    }

    public static SplitOrderViewHolder create(Context context,
                                              LayoutInflater inflater,
                                              SplitOrderListener listener) {
        View view = inflater.inflate(getLayoutRes(), null);
        view.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        return new SplitOrderViewHolder(context, view, listener);
    }

    private void render(DmSaleDetail detail) {
        this.detail = detail;
        // setChecked fires the change listener, and the flag set around it makes that listener
        // return early.
        binding = true;
        splitCheck.setChecked(detail.isSplitOrder());
        binding = false;
        nameView.setText(detail.getName());

        double total = detail.getItemAmount() + detail.getToppingAmount();

        priceView.setText(MoneyFormat
                .formatCurrency(total));

        // The count shows the stored split quantity. This text change runs the TextWatcher, which
        // parses the same value back into the split quantity.
        countInput.setText(MoneyFormat.formatPreciseNumber(detail.getSplitQuantity()));

        // A nonzero combined discount shows total plus discount struck through. For example, a
        // total of 90000 with a discount of 10000 shows 100000 crossed out.
        double discountPrice = detail.getDiscountAmount() + detail.getToppingDiscountAmount();
        if (discountPrice != 0) {
            discountView.setVisibility(View.VISIBLE);
            priceView.setText(MoneyFormat.formatCurrency(total));
            discountView.setText(MoneyFormat.formatCurrency(total + discountPrice));
            discountView.setPaintFlags(discountView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            discountView.setVisibility(View.GONE);
        }

        String saleLineNote = detail.getSaleNote();
        if (!TextUtils.isEmpty(detail.getItemNote())) {
            saleLineNote += "\n" + detail.getItemNote();
        }
        // The text carries the localized note label, but visibility depends only on the joined
        // notes, so the label is never shown on its own.
        noteView.setText(resources.getString(R.string.note) + ": " + saleLineNote);

        if (TextUtils.isEmpty(saleLineNote)){
            noteView.setVisibility(View.GONE);
        }
        else {
            noteView.setVisibility(View.VISIBLE);
        }
    }

    public void bindData(Object object) {
        DmSaleDetail detail = (DmSaleDetail) object;
        render(detail);
    }

    public SplitOrderViewHolder(Context context, View view, SplitOrderListener listener) {
        super(context, view);
        this.listener = listener;
        bindViews(getView());
    }

    public interface SplitOrderListener {
        void onSplitChanged(DmSaleDetail detail);
    }
}
