/*
 * Lets the user pick a start and an end date on two wheel pickers and returns them as dmyDash
 * strings. Each picker's selection listener copies the picker's date into its label. The confirm
 * button reads those labels, not the pickers. On add_item both labels are parsed back to times,
 * and if the start is later a toast rejects the range; otherwise onRangeConfirmed gets the two
 * label strings. The icon button goes to onIconClicked, and neither button dismisses the dialog.
 */
package com.norrevik.fabipda.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.util.DateUtils;
import com.norrevik.fabipda.util.ToastUtils;
import com.ycuwq.datepicker.date.DatePicker;

public abstract class PickTimeDialog extends Dialog implements View.OnClickListener{
    protected DatePicker datePickerFrom;
    protected DatePicker datePickerTo;

    private TextView addItemButton;
    private ImageView iconButton;
    private TextView titleText;
    private TextView fromDateText;
    private TextView endDateText;

    private Context context;

    public abstract void onRangeConfirmed(String fromDate, String endDate);
    public abstract void onIconClicked();

    public PickTimeDialog(@NonNull Context context) {
        super(context, R.style.style_dialog2);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.context = context;
        setContentView(R.layout.dialog_pick_time);
        initViews();
    }

    private void initViews() {
        fromDateText = findViewById(R.id.from_date);
        endDateText = findViewById(R.id.end_date);
        datePickerFrom = findViewById(R.id.datePickerFrom);
        datePickerTo = findViewById(R.id.datePickerTo);
        titleText = findViewById(R.id.header_text);
        titleText.setText(App.getInstance().getResourceText(R.string.tuychinh));

        iconButton = findViewById(R.id.btn_icon1);
        addItemButton = findViewById(R.id.add_item);
        iconButton.setOnClickListener(this);
        addItemButton.setOnClickListener(this);

        // Seeds the labels with the pickers' initial dates, so confirming before any scroll still
        // has text to parse.
        fromDateText.setText(datePickerFrom.getDate(DateUtils.dmyDashFormat));
        endDateText.setText(datePickerTo.getDate(DateUtils.dmyDashFormat));

        datePickerFrom.setOnDateSelectedListener((year, month, day) -> {
            onFromDateChanged(year, month, day);
        });
        datePickerTo.setOnDateSelectedListener((year, month, day) -> {
            onEndDateChanged(year, month, day);
        });

        getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;
        setCanceledOnTouchOutside(true);
    }

    /**
     * The year, month and day arguments are unused. The label is re-read from the picker in the
     * shared format, so DateUtils.parseDate can read it back on confirm; onEndDateChanged does the
     * same for the end label.
     */
    private void onFromDateChanged(int year, int month, int day) {
        fromDateText.setText(datePickerFrom.getDate(DateUtils.dmyDashFormat));
    }

    private void onEndDateChanged(int year, int month, int day) {
        endDateText.setText(datePickerTo.getDate(DateUtils.dmyDashFormat));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_icon1) {
            onIconClicked();
        } else if (id == R.id.add_item) {
            // Both values come from the labels, so their text must stay in the format
            // DateUtils.parseDate expects.
            Long from = DateUtils.parseDate(fromDateText.getText().toString()).getTime();
            Long end = DateUtils.parseDate(endDateText.getText().toString()).getTime();
            // Equal dates pass and give a one-day range; only a start strictly later than the end
            // is rejected.
            if (from > end) {
                ToastUtils.showTextToast(context, context.getResources().getString(R.string.mess_format_date));

                return;
            }
            // Passes the label text rather than the parsed times, so the caller receives the
            // dashed day-month-year strings.
            this.onRangeConfirmed(fromDateText.getText().toString(), endDateText.getText().toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The theme constructor and the cancel-listener constructor repeat the same setup, including
     * storing context for the toast.
     */
    public PickTimeDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.context = context;
        setContentView(R.layout.dialog_pick_time);
        initViews();
    }

    public PickTimeDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.context = context;
        setContentView(R.layout.dialog_pick_time);
        initViews();
    }
}
