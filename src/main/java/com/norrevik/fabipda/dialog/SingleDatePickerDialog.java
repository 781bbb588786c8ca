/*
 * Shows one date wheel and returns the chosen day as a dmyDash string. The picker's selection
 * listener copies its date into timeText. Confirm passes that text to onDateConfirmed and then
 * dismisses; cancel only dismisses. initViews runs in each constructor and again in onCreate when
 * the dialog is first shown, which rebinds the views and resets the label from the picker.
 */
package com.norrevik.fabipda.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.util.DateUtils;
import com.ycuwq.datepicker.date.DatePicker;

public abstract class SingleDatePickerDialog extends Dialog implements View.OnClickListener{
    protected DatePicker datePicker;

    private TextView confirmButton;
    private TextView cancelButton;
    private TextView timeText;

    public abstract void onDateConfirmed(String date);
    private void onDateChanged(int year, int month, int day) {
        timeText.setText(datePicker.getDate(DateUtils.dmyDashFormat));
    }
    /**
     * Bound directly to the cancel button, so cancelling never calls onDateConfirmed.
     */
    private void onCancelClicked(View view) {
        this.dismiss();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_xong) {
            // Reads the label, not the picker, so it returns whatever the last selection event or
            // initViews wrote.
            String date = timeText.getText().toString();
            onDateConfirmed(date);
            this.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after a constructor already called initViews. Click listeners are set rather than
        // added, so they are not doubled.
        initViews();

        // Animation and outside-touch cancelling are set only here, not in the constructors, and
        // apply from the first show.
        getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;
        setCanceledOnTouchOutside(true);
    }


    private void initViews() {
        datePicker = findViewById(R.id.datePicker);
        confirmButton = findViewById(R.id.btn_xong);
        cancelButton = findViewById(R.id.btn_cancel);
        timeText = findViewById(R.id.time);
        // Shows the picker's starting date at once, so confirming without scrolling still returns
        // a date.
        timeText.setText(datePicker.getDate(DateUtils.dmyDashFormat));
        datePicker.setOnDateSelectedListener((year, month, day) -> {
                    onDateChanged(year, month, day);
                }
        );

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this::onCancelClicked);
    }

    public SingleDatePickerDialog(@NonNull Context context) {
        super(context, R.style.style_dialog2);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_date_picker);
        initViews();
    }

    public SingleDatePickerDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_date_picker);
        initViews();
    }

    public SingleDatePickerDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_date_picker);
        initViews();
    }
}
