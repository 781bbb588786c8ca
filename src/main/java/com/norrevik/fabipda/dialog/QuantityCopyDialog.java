/*
 * Asks for a quantity for one sale line and shows the item's name as the header. A
 * MoneyTextWatcher is attached to the field, and submit reads the text back with
 * MoneyFormat.parseCurrency before calling onSubmit with a double. The icon button calls
 * onIconClick. Neither button closes the dialog, and dismiss hides the keyboard first. Touching
 * outside the dialog does not cancel it.
 */
package com.norrevik.fabipda.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.customview.MoneyTextWatcher;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.util.MoneyFormat;

public abstract class QuantityCopyDialog extends Dialog implements View.OnClickListener {

    private TextView headerText, addItemButton;
    private View iconButton;
    private DmSaleDetail saleDetail;

    public QuantityCopyDialog(Context context, int themeResId) {
        super(context, themeResId);
        initViews();
    }


    private EditText quantityInput;

    /**
     * Reads saleDetail and finds its views in the content layout, so both must be set before it
     * runs. The constructor that takes a DmSaleDetail does them in that order.
     */
    private void initViews() {
        headerText = (TextView) this.findViewById(R.id.header_text);
        headerText.setText(saleDetail.getItemName());
        quantityInput = (EditText) this.findViewById(R.id.content);
        // Typing goes through the watcher, so submit parses the field with
        // MoneyFormat.parseCurrency rather than as a plain number.
        quantityInput.addTextChangedListener(new MoneyTextWatcher(quantityInput));
        iconButton = this.findViewById(R.id.btn_icon1);
        addItemButton = (TextView) this.findViewById(R.id.add_item);

        iconButton.setOnClickListener(this);
        // The submit button's label from the layout is replaced with the btn_xacnhan string.
        addItemButton.setText(App.getInstance().getResourceText(R.string.btn_xacnhan));
        addItemButton.setOnClickListener(this);

        this.getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;
        this.setCanceledOnTouchOutside(false);
    }

    // Hides the soft keyboard whenever the dialog goes away (cancel also ends here), while the
    // field still has its window token.
    @Override
    public void dismiss() {
        hideKeyboard(this);
        super.dismiss();
    }

    private String quantityText = "";

    private void hideKeyboard(DialogInterface di) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(quantityInput.getWindowToken(), 0);
    }

    /**
     * The order matters: window feature, then content view, then saleDetail, then initViews, which
     * reads the last two.
     */
    public QuantityCopyDialog(Context context, DmSaleDetail saleDetail) {
        super(context, R.style.style_dialog2);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_input_quantity_copy);
        this.saleDetail = saleDetail;
        initViews();
    }

    public QuantityCopyDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initViews();
    }

    public abstract void onIconClick();

    public abstract void onSubmit(double value);

    /**
     * The icon button goes to onIconClick, and the submit button passes the parsed quantity to
     * onSubmit.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_icon1: {
                onIconClick();
                break;
            }
            case R.id.add_item: {
                onSubmit(MoneyFormat.parseCurrency(quantityInput.getText().toString()));
                break;
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
