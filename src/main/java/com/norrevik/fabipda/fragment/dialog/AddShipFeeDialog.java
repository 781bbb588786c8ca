/*
 * Edits a shipping fee amount in a dialog that takes input only from the in-app number keyboard.
 * The caller passes the AmountLabel to edit and a listener through newInstance. onCreateView binds
 * the views, wires the listeners and then fills the field from the label's current amount. Each
 * text change runs validation again and shows or clears the error on the input layout. When a
 * listener is set, confirming parses the text back to a number, writes it into the same
 * AmountLabel object and hands that object to the listener before the dialog closes.
 */
package com.norrevik.fabipda.fragment.dialog;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.customview.MoneyTextWatcher;
import com.norrevik.fabipda.customview.NumberKeyboard;
import com.norrevik.fabipda.model.AmountLabel;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.MoneyFormat;

public class AddShipFeeDialog extends BaseDialog {

    private OnShipFeeConfirmedListener feeListener;
    private EditText priceInput;
    private TextInputLayout priceLayout;
    private AmountLabel shipFee;
    private double feeValue;

    /**
     * Writes the parsed field value into the shared AmountLabel in place, so the object the caller
     * passed in changes too; it runs only after isValidFee has passed.
     */
    private void submitFee() {
        double fee = MoneyFormat.parseCurrency(priceInput.getText().toString());
        shipFee.setAmount(fee);
    }

    private void initialize() {
        fillFields();
    }

    private void bindListeners() {
        setupInputField(priceInput);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An invalid amount keeps the dialog open and shows the error instead of
                // confirming.
                if (!isValidFee()) {
                    validateFee();
                    return;
                }
                // Without a listener the label is left unchanged and the dialog just closes.
                if (feeListener != null) {
                    submitFee();
                    feeListener.onFeeConfirmed(shipFee);
                }
                dismiss();
            }
        });
        // Watchers run in the order they are added, so the formatting watcher sees each change
        // before the validation watcher below.
        priceInput.addTextChangedListener(new MoneyTextWatcher(priceInput));
        priceInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                validateFee();
            }
        });
    }

    public static AddShipFeeDialog newInstance(AmountLabel shipFee, double feeValue, OnShipFeeConfirmedListener listener) {
        AddShipFeeDialog fragment = new AddShipFeeDialog();
        fragment.feeListener = listener;
        fragment.shipFee = shipFee;
        fragment.feeValue = feeValue;
        return fragment;
    }

    private void fillFields() {
        // The hint is the localized amount label with a fixed VND suffix.
        priceLayout.setHint(getResources().getString(R.string.so_tien) + " " + "(VND)");
        DebugLog.logDebug("TAG VALUE", shipFee.getAmount() + "");
        // Setting the text fires the watchers added in bindListeners, so the error state already
        // reflects the starting amount.
        priceInput.setText((MoneyFormat.formatCurrency(shipFee.getAmount())));
    }

    private void validateFee() {
        if (!isValidFee()) {
            priceLayout.setError(getString(R.string.err_msg_price));
        } else {
            priceLayout.setErrorEnabled(false);
        }
    }

    private boolean isValidFee() {
        String itemPriceText = priceInput.getText().toString().trim();

        // Empty or whitespace-only text is invalid rather than read as zero.
        if (itemPriceText.length() == 0) {
            return false;
        }

        double amountFee = MoneyFormat.parseCurrency(itemPriceText);

        // The accepted range is 0 to 1,000,000,000 inclusive; for example 0 passes while
        // 1000000001 fails.
        if (amountFee < 0 || amountFee > 1000000000) {
            return false;
        }
        return true;
    }

    @Override
    protected void onKeyboardHidden() {

    }

    @Override
    protected void onKeyboardShown() {
        // When the system keyboard appears, the in-app number keyboard is hidden so both are not
        // on screen at once.
        keyboard.hide();
    }
    @Override
    public  View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The label and listener are set only by newInstance and are not saved in arguments, so a
        // recreated fragment has no label and closes at once.
        if (shipFee == null) {
            dismiss();
            return null;
        }
        // Views must be looked up before bindListeners and initialize, which use the buttons, the
        // input and its layout.
        View view = inflater.inflate(getLayoutId(), null);
        keyboard = new NumberKeyboard(view.findViewById(R.id.number_keyboard));
        priceInput = (EditText) view.findViewById(R.id.input_ship_fee_value);
        moreButton = (TextView) view.findViewById(R.id.page_header_more);
        closeButton = view.findViewById(R.id.page_header_close);
        headerText = (TextView) view.findViewById(R.id.page_header_text);
        priceLayout = (TextInputLayout) view.findViewById(R.id.input_layout_ship_fee);
        bindListeners();
        initialize();
        setupKeyboardListener(view);
        return view;
    }

    protected
    int getLayoutId() {
        return R.layout.popup_add_ship_fee;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        keyboard.setOnKeyListener(new NumberKeyboard.OnKeyListener() {
            @Override
            public void onKey(int key) {
                // Keys are applied only once the field is focusable. The focus handler from
                // setupInputField later replaces this listener with one that applies keys to the
                // same field.
                if (priceInput.isFocusable()) {
                    keyboard.applyKey(priceInput, key);
                }
            }
        });
        headerText.setText(R.string.phi_van_chuyen);
        DebugLog.logDebug("TAG VALUE ", "Ship FEE " + shipFee.getAmount());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyTheme();
    }

    public interface OnShipFeeConfirmedListener {
        void onFeeConfirmed(AmountLabel shipFee);
    }
}
