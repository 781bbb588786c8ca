/*
 * Collects a free-text note in a dialog without a title bar, built from dialog_input_note under a
 * fixed note header. The submit button passes the field's text to the subclass's onSubmit, and the
 * icon button calls onIconClick. Neither button closes the dialog, so subclasses call dismiss,
 * which also hides the soft keyboard. Touching outside the dialog does not cancel it.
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

public abstract class InputNoteDialog extends Dialog implements View.OnClickListener {

    private TextView headerText, addItemButton;
    private View iconButton;

    /**
     * requestWindowFeature must come before setContentView, because Android rejects window
     * features once content has been added. initViews needs the content view in place to find its
     * widgets.
     */
    public InputNoteDialog(Context context) {
        super(context, R.style.style_dialog2);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_input_note);
        initViews();
    }

    private EditText contentInput;

    private void initViews() {
        headerText = (TextView) this.findViewById(R.id.header_text);
        headerText.setText(App.getInstance().getResourceText(R.string.note));
        contentInput = (EditText) this.findViewById(R.id.content);

        iconButton = this.findViewById(R.id.btn_icon1);
        addItemButton = (TextView) this.findViewById(R.id.add_item);

        iconButton.setOnClickListener(this);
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


    private void hideKeyboard(DialogInterface di) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(contentInput.getWindowToken(), 0);
    }

    /**
     * This constructor and the next repeat the same sequence with a caller-chosen style or cancel
     * settings.
     */
    public InputNoteDialog(Context context, int themeResId) {
        super(context, themeResId);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_input_note);
        initViews();
    }

    public InputNoteDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_input_note);
        initViews();
    }

    public abstract void onIconClick();

    public abstract void onSubmit(String value);

    /**
     * The text goes to onSubmit exactly as typed, without trimming, and it can be empty.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_icon1: {
                onIconClick();
                break;
            }
            case R.id.add_item: {
                onSubmit(contentInput.getText().toString());
                break;
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
