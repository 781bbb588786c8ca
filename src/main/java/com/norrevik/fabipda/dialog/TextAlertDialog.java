/*
 * Same two-button alert as the HTML variant, but the message is set as plain text, so any markup
 * shows literally. Each constructor requests a window without a title, inflates the alert layout
 * and calls initViews. initViews fills the header and message from the abstract getters and binds
 * both buttons to this listener. Taps go to onCancel or onOk without dismissing the dialog. Unlike
 * the HTML variant, it sets no window animation and no outside-touch cancel.
 */
package com.norrevik.fabipda.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norrevik.fabipda.R;

public abstract class TextAlertDialog extends Dialog implements View.OnClickListener {
    TextView headerText;
    TextView messageText;
    TextView cancelButton;
    TextView okButton;

    public TextAlertDialog(@NonNull Context context) {
        super(context, R.style.style_dialog2);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_alert);

        initViews();
    }

    /**
     * Runs inside the constructors, so overrides of getHeaderText and getMessage execute before
     * subclass fields are initialised. A null header keeps the layout's default header text.
     */
    private void initViews() {
        headerText = findViewById(R.id.lbl_dialog_header);
        messageText = findViewById(R.id.lbl_dialog_text);

        if (getHeaderText() != null) {
            headerText.setText(getHeaderText());
        }
        messageText.setText(getMessage());

        cancelButton = findViewById(R.id.btn_cancel);
        okButton = findViewById(R.id.btn_ok);
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
    }

    /**
     * Removes the cancel button from the layout with GONE rather than just making it invisible.
     * The ok button is centred at wrap-content size, with horizontal padding taken from the
     * action_bar_height_40 dimension.
     */
    public void setSingleButtonMode() {
        cancelButton.setVisibility(View.GONE);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layoutParams.gravity = Gravity.CENTER;
        okButton.setLayoutParams(layoutParams);
        okButton.setGravity(Gravity.CENTER);
        int padding = getContext().getResources().getDimensionPixelSize(R.dimen.action_bar_height_40);
        okButton.setPadding(padding, 0, padding, 0);
    }

    public TextAlertDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_alert);
        initViews();
    }

    public TextAlertDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_alert);
        initViews();
    }

    public abstract String getHeaderText();

    public abstract String getMessage();

    public abstract void onCancel();

    public abstract void onOk();

    @Override
    public void onClick(View v) {
        // Dispatches by view id. The ok case is the last one, so nothing falls through after onOk.
        switch (v.getId()) {
            case R.id.btn_cancel:
                onCancel();
                break;
            case R.id.btn_ok:
                onOk();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
