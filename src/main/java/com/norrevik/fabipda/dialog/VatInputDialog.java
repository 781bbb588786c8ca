/*
 * Dialog for entering a VAT percentage, using an on-screen NumberKeyboard in place of the system
 * keyboard. setUp wires the header, input field, back button and add button, and caps typed values
 * at 100. When a SaleOrder was passed in, setUp also pre-fills its VAT as a percentage. Keyboard
 * keys reach the field through the key listener, and focus changes show or hide the
 * NumberKeyboard. The system keyboard is hidden on focus and on dismiss. Back calls onClose and
 * add calls onSubmit with the raw text, leaving parsing and closing to subclasses.
 */
package com.norrevik.fabipda.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.customview.NumberKeyboard;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.util.MoneyFormat;

public abstract class VatInputDialog extends Dialog implements View.OnClickListener {

    private TextView headerText;
    private View backButton;
    private TextView addItemButton;
    protected NumberKeyboard keyboard;

    private EditText inputField;
    /**
     * Only the SaleOrder constructor sets this; otherwise it stays null. It is read only in setUp.
     */
    private SaleOrder sale;

    public VatInputDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_input_vat);
        setUp();
    }

    // hides the system soft keyboard
    private void hideSoftInput(EditText focusView) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(focusView.getWindowToken(),0);
    }

    private void setUp() {
        keyboard = new NumberKeyboard(findViewById(R.id.number_keyboard));

        headerText = findViewById(R.id.header_text);
        headerText.setText(App.getInstance().getResourceText(R.string.vat));
        inputField = findViewById(R.id.content);

        backButton = findViewById(R.id.btn_icon1);
        addItemButton = findViewById(R.id.add_item);
        backButton.setOnClickListener(this);
        addItemButton.setOnClickListener(this);

        getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;
        // Outside taps do not close the dialog, so closing goes through the back button and
        // onClose.
        setCanceledOnTouchOutside(false);
        setOnDismissListener(dialog -> onDialogDismiss(dialog));
        bindFocusListeners(inputField);

        // the VAT percentage is capped at 100
        inputField.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // Commas are read as decimal points, so "150,5" becomes 150.5 and the field is
                // replaced by "100". That setText fires this watcher again, but 100 is not above
                // 100, so it stops there.
                if (!text.isEmpty() && Double.parseDouble(text.replace(',', '.')) > 100) {
                    inputField.setText("100");
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        // Initial listener, which types into the field only while the field is focusable. It is
        // replaced once the field gains focus.
        keyboard.setKeyListener(key -> onKeyboardKey(key));
        // The sale holds VAT as a fraction and the field shows a percentage, so 0.1 is shown as
        // 10. The field is only filled when the sale was assigned before setUp runs.
        if (sale != null) {
            inputField.setText(MoneyFormat.formatPrecise(sale.getVatExtra()*100));
        }
    }

    private void onDialogDismiss(DialogInterface dialog) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputField.getWindowToken(),0);
    }

    private void onKeyboardKey(int key) {
        if (inputField.isFocusable()) {
            keyboard.pressKey(inputField, key);
        }
    }

    // routes input to the on-screen number keyboard instead of the system keyboard
    protected void bindFocusListeners(EditText view) {
        view.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                keyboard.show();
                // Replaces the key listener so that keys go straight to the view that just gained
                // focus.
                keyboard.setKeyListener(key -> keyboard.pressKey(view, key));
                // Hides the system keyboard once after queued UI work has run, and once
                // immediately on the next line.
                view.post(() -> hideSoftInput(view));
                hideSoftInput(view);
            } else {
                keyboard.hide();
            }
        });
        // InputType.TYPE_NULL stops the system keyboard from opening, so text only arrives through
        // NumberKeyboard.
        view.setInputType(InputType.TYPE_NULL);
        view.setCursorVisible(false);
        // Half a second after a touch, the view is made focusable and the number keyboard is
        // shown. Returning false lets the touch continue to the view's normal handling.
        view.setOnTouchListener((v, event) -> {
            view.postDelayed(() -> {
                view.setFocusable(true);
                keyboard.show();
            }, 500);
            return false;
        });
    }

    /**
     * Stores the sale before setUp, so the field is pre-filled from it.
     */
    public VatInputDialog(@NonNull Context context, SaleOrder sale) {
        super(context, R.style.style_dialog2);
        this.sale = sale;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_input_vat);
        setUp();
    }

    public VatInputDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_input_vat);
        setUp();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_icon1:
                onClose();
                break;
            case R.id.add_item:
                // The text is passed exactly as typed. It may be empty or use a comma as the
                // decimal separator.
                onSubmit(inputField.getText().toString());
                break;
            default:
                break;
        }
    }

    public abstract void onClose();
    public abstract void onSubmit(String text);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
