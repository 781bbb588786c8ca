/*
 * Shows a two-button alert from the dialog_alert layout, with header and message text taken from
 * subclass methods during construction, and sends the cancel and OK buttons to the subclass's
 * onCancel and onOk. While the dialog is started it listens on the app-local broadcast bus for the
 * SINGLE_DIALOG action and dismisses itself when one arrives, so one broadcast can close an open
 * alert of this kind. The receiver is registered in onStart and unregistered in onStop, or earlier
 * when a dismiss listener is set. Button labels and layout can be changed after construction
 * through the setters at the end.
 */
package com.norrevik.fabipda.dialog;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.util.DebugLog;

public abstract class BaseAlertDialog extends Dialog implements View.OnClickListener {

    private DismissReceiver dismissReceiver;

    /**
     * Filled by initViews during construction; package-visible, so classes in this package can
     * reach the widgets directly.
     */
    TextView headerText, messageText, cancelButton, okButton;

    public BaseAlertDialog(Context context) {
        super(context, R.style.style_dialog2);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_alert);
        initViews();
    }

    /**
     * Must run after setContentView, because every findViewById here searches the dialog_alert
     * layout. A null header keeps whatever text the layout gives, while the message is always set.
     * Touching outside the dialog cancels it.
     */
    private void initViews() {
        headerText = (TextView) this.findViewById(R.id.lbl_dialog_header);
        messageText = (TextView) this.findViewById(R.id.lbl_dialog_text);
        if (getHeaderText() != null) {
            headerText.setText(getHeaderText());
        }
        messageText.setText(getMessageText());

        cancelButton = (TextView) this.findViewById(R.id.btn_cancel);
        okButton = (TextView) this.findViewById(R.id.btn_ok);

        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);

        this.getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;
        this.setCanceledOnTouchOutside(true);
    }

    /**
     * Unlike the first constructor, this one and the next do not request FEATURE_NO_TITLE, and
     * they take their style or cancel settings from the caller.
     */
    public BaseAlertDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.setContentView(R.layout.dialog_alert);
        initViews();
    }

    public BaseAlertDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.setContentView(R.layout.dialog_alert);
        initViews();
    }

    public abstract String getHeaderText();

    public abstract String getMessageText();

    public abstract void onCancel();

    public abstract void onOk();

    /**
     * Only the two buttons registered in initViews reach here. Neither branch dismisses the
     * dialog, so onCancel and onOk must do that if the dialog should close.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel: {
                onCancel();
                break;
            }
            case R.id.btn_ok: {
                onOk();
                break;
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens in onStart, each time the dialog is shown, not at construction.
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerReceiver();
    }

    @Override
    protected void onStop() {
        unregisterReceiver();
        super.onStop();
    }

    /**
     * A new receiver object is made at each start and replaces the field, so the field holds the
     * receiver from the latest start, which is the one unregisterReceiver removes.
     */
    private void registerReceiver() {
        dismissReceiver = new DismissReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("SINGLE_DIALOG");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(dismissReceiver, intentFilter);
    }

    /**
     * Runs from both onStop and setOnDismissListener, so it can run more than once per show; any
     * exception it throws is swallowed.
     */
    private void unregisterReceiver() {
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(dismissReceiver);
            DebugLog.logDebug("unRegistMainBroadCast", "unRegistMainBroadCast");

        } catch (Exception ignored) {
        }
    }

    /**
     * Setting a dismiss listener also unregisters the receiver; otherwise it is unregistered
     * when the dialog stops.
     */
    @Override
    public void setOnDismissListener(OnDismissListener listener) {
        super.setOnDismissListener(listener);
        unregisterReceiver();
    }

    // closes the dialog when a SINGLE_DIALOG broadcast arrives
    private class DismissReceiver extends BroadcastReceiver {

        /**
         * Any exception from dismiss is swallowed inside the broadcast callback.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                dismiss();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Takes a string resource id, not literal text; setOkText below works the same way.
     */
    public void setCancelText(int text) {
        cancelButton.setText(text);
    }

    public void setOkText(int text) {
        okButton.setText(text);
    }

    /**
     * GONE removes the cancel button from the layout so it takes no space, and OK gets a
     * wrap-content size centred in its parent, with horizontal padding taken from the
     * action_bar_height_40 dimension.
     */
    public void hideCancelButton() {

        cancelButton.setVisibility(View.GONE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) new LinearLayout.LayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT
                , ViewGroup.MarginLayoutParams.WRAP_CONTENT));
        lp.gravity = Gravity.CENTER;
        okButton.setLayoutParams(lp);
        okButton.setGravity(Gravity.CENTER);
        int paddingHorizontal = getContext().getResources().getDimensionPixelSize(R.dimen.action_bar_height_40);
        okButton.setPadding(paddingHorizontal, 0, paddingHorizontal, 0);
    }
}
