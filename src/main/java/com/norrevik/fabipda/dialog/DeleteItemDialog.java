/*
 * Lets the user pick a reason for removing an item, either from fixed radio choices or as free
 * text, and reports the chosen text on OK. The radios share one checked-change listener, which
 * rewrites selectedReason with the matching localized string and hides the free-text box. The
 * another_reason choice shows the box instead. A text watcher on that box keeps selectedReason as
 * the label plus ": " and the typed text. OK passes the current selectedReason to
 * onReasonConfirmed and cancel calls onCancelClicked; neither one dismisses the dialog.
 */
package com.norrevik.fabipda.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRadioButton;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;

import java.util.ArrayList;

public abstract class DeleteItemDialog extends Dialog implements View.OnClickListener{
    private TextView lblHeader;
    private AppCompatRadioButton customerRequestedRadio;
    private AppCompatRadioButton outOfDishesRadio;
    private AppCompatRadioButton slowDeliveryRadio;
    private AppCompatRadioButton orderClickedWrongRadio;
    private AppCompatRadioButton customerReturnRadio;
    private AppCompatRadioButton returnedCansRadio;
    private AppCompatRadioButton anotherReasonRadio;
    private EditText anotherReasonEdit;

    private TextView cancelButton;
    private TextView okButton;
    /**
     * The default means OK before any radio change still sends a reason. This initializer runs
     * right after the Dialog super constructor, so App's instance must already exist when the
     * dialog is built.
     */
    private String selectedReason = App.getInstance().getResourceText(R.string.customer_requested);
    private ArrayList reasons = new ArrayList();
    /**
     * Set only by the single-argument constructor; nothing in this class reads it.
     */
    private Context context;

    public DeleteItemDialog(@NonNull Context context) {
        super(context, R.style.style_dialog2);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_delete_item);
        this.context = context;
        initViews();
    }

    private void initViews() {
        customerRequestedRadio = findViewById(R.id.customer_requested);
        outOfDishesRadio = findViewById(R.id.out_of_dishes);
        slowDeliveryRadio = findViewById(R.id.slow_delivery);
        orderClickedWrongRadio = findViewById(R.id.order_clicked_wrong);
        customerReturnRadio = findViewById(R.id.customer_return);
        returnedCansRadio = findViewById(R.id.returned_cans_and_bottles);
        anotherReasonRadio = findViewById(R.id.another_reason);
        anotherReasonEdit = findViewById(R.id.text_another_reason);

        lblHeader = findViewById(R.id.lbl_dialog_header);
        cancelButton = findViewById(R.id.btn_cancel);
        okButton = findViewById(R.id.btn_ok);
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);

        getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;
        setCanceledOnTouchOutside(true);

        // One lambda serves all seven radios, and onReasonChecked tells them apart by view id.
        CompoundButton.OnCheckedChangeListener listener = (btn, checked) -> onReasonChecked(btn, checked);
        anotherReasonRadio.setOnCheckedChangeListener(listener);
        customerRequestedRadio.setOnCheckedChangeListener(listener);
        outOfDishesRadio.setOnCheckedChangeListener(listener);
        slowDeliveryRadio.setOnCheckedChangeListener(listener);
        orderClickedWrongRadio.setOnCheckedChangeListener(listener);
        customerReturnRadio.setOnCheckedChangeListener(listener);
        returnedCansRadio.setOnCheckedChangeListener(listener);
        // Only afterTextChanged does work. It fires on every edit, so deleting all text leaves the
        // label followed by ": " and nothing else, unlike the length check in onReasonChecked.
        anotherReasonEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                selectedReason = App.getInstance().getResourceText(R.string.another_reason) + ": " + s.toString();
            }
        });
    }

    public abstract void onReasonConfirmed(String reason);
    public abstract void onCancelClicked();

    /**
     * Calls with checked false are ignored, so selectedReason always follows the button that most
     * recently became checked.
     */
    private void onReasonChecked(CompoundButton btn, boolean checked) {
        if(checked) {
            int id = btn.getId();
            if (id == R.id.customer_requested) {
                anotherReasonEdit.setVisibility(View.GONE);
                selectedReason = App.getInstance().getResourceText(R.string.customer_requested);
            } else if (id == R.id.out_of_dishes) {
                anotherReasonEdit.setVisibility(View.GONE);
                selectedReason = App.getInstance().getResourceText(R.string.out_of_dishes);
            } else if (id == R.id.slow_delivery) {
                anotherReasonEdit.setVisibility(View.GONE);
                selectedReason = App.getInstance().getResourceText(R.string.slow_delivery);
            } else if (id == R.id.order_clicked_wrong) {
                anotherReasonEdit.setVisibility(View.GONE);
                selectedReason = App.getInstance().getResourceText(R.string.order_clicked_wrong);
            } else if (id == R.id.customer_return) {
                anotherReasonEdit.setVisibility(View.GONE);
                selectedReason = App.getInstance().getResourceText(R.string.customer_return);
            } else if (id == R.id.returned_cans_and_bottles) {
                anotherReasonEdit.setVisibility(View.GONE);
                selectedReason = App.getInstance().getResourceText(R.string.returned_cans_and_bottles);
            } else if (id == R.id.another_reason) {
                // Checking this with an empty box sends just the label, without ": ", until text
                // changes. Text typed earlier is re-read.
                anotherReasonEdit.setVisibility(View.VISIBLE);
                selectedReason = App.getInstance().getResourceText(R.string.another_reason)
                        + (anotherReasonEdit.length() > 0 ? ": " + anotherReasonEdit.getText().toString() : "");
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The OK path does no check that free text was entered; selectedReason is sent exactly as
        // the listeners last set it.
        int id = v.getId();
        if (id == R.id.btn_cancel) {
            onCancelClicked();
        } else if (id == R.id.btn_ok) {
            onReasonConfirmed(selectedReason);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * This constructor and the next one take the theme or the cancel settings from the caller, but
     * they do not store context.
     */
    public DeleteItemDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_delete_item);
        initViews();
    }

    public DeleteItemDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_delete_item);
        initViews();
    }
}
