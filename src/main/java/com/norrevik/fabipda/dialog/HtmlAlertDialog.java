/*
 * Base for two-button alert dialogs whose message is rendered from an HTML string. Each
 * constructor inflates the shared alert layout and then runs initViews. initViews asks the
 * subclass for the header and message, binds both buttons to this listener, and sets the popup
 * animation and outside-touch cancel. A button tap is passed to onCancel or onOk and the dialog
 * does not dismiss itself, so subclasses decide when to close it.
 */
package com.norrevik.fabipda.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norrevik.fabipda.R;

public abstract class HtmlAlertDialog extends Dialog implements View.OnClickListener {
    TextView headerText;
    TextView messageText;
    TextView cancelButton;
    TextView okButton;

    public HtmlAlertDialog(@NonNull Context context) {
        super(context, R.style.style_dialog2);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_alert);

        initViews();
    }

    /**
     * Runs inside the constructors, so the subclass overrides of getHeaderText and getMessage
     * execute before the subclass's own field initializers. Their results must not depend on those
     * fields. A null header leaves the layout's default header text in place.
     */
    private void initViews() {
        headerText = findViewById(R.id.lbl_dialog_header);
        messageText = findViewById(R.id.lbl_dialog_text);

        if (getHeaderText() != null) {
            headerText.setText(getHeaderText());
        }
        String message = getMessage();
        // Html.fromHtml turns markup into styled text, so a message such as "<b>Total</b>" shows
        // as bold text rather than showing the tags.
        messageText.setText(Html.fromHtml(message));

        cancelButton = findViewById(R.id.btn_cancel);
        okButton = findViewById(R.id.btn_ok);
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);

        getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;
        setCanceledOnTouchOutside(true);
    }

    /**
     * Takes a string resource id. It can be called any time after construction, because the
     * buttons are looked up there.
     */
    public void setCancelText(int textId) {
        cancelButton.setText(textId);
    }

    public void setOkText(int textId) {
        okButton.setText(textId);
    }

    /**
     * Hides the cancel button with GONE, so it takes no space in the layout. The ok button gets
     * wrap-content size and is centred. It is padded left and right by the pixel size of the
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


    public HtmlAlertDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_alert);
        initViews();
    }

    public HtmlAlertDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        setContentView(R.layout.dialog_alert);
        initViews();
    }

    public abstract String getHeaderText();

    public abstract String getMessage();

    public abstract void onCancel();

    public abstract void onOk();

    @Override
    public void onClick(View v) {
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
