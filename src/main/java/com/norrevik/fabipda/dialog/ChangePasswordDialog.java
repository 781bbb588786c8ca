/*
 * Collects the current, new and confirmation passwords in a titleless popup, and passes them to a
 * subclass once they pass local checks. Each constructor inflates the same layout and wires both
 * buttons to onClick. onClick sends cancel to onCancelClicked and OK to submitPassword.
 * submitPassword stops at the first failed check and shows a toast, so only a fully valid form
 * reaches onPasswordSubmitted. Neither path dismisses the dialog, so the subclass decides when it
 * closes.
 */
package com.norrevik.fabipda.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.util.ToastUtils;

public abstract class ChangePasswordDialog extends Dialog implements View.OnClickListener {
    private EditText currentPassEdit;
    private EditText newPassEdit;
    private EditText confirmPassEdit;
    private TextView cancelButton;
    private TextView okButton;
    /**
     * Used only for the toast in submitPassword, and every constructor sets it before initViews
     * runs.
     */
    private Context context;

    public ChangePasswordDialog(@NonNull Context context) {
        super(context, R.style.style_dialog2);
        // requestWindowFeature has to run before setContentView installs the window content,
        // otherwise Android throws; each constructor keeps this order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.context = context;
        setContentView(R.layout.dialog_change_password);
        initViews();
    }

    private void initViews() {
        currentPassEdit = findViewById(R.id.pass);
        newPassEdit = findViewById(R.id.new_pass);
        confirmPassEdit = findViewById(R.id.confirm_new_pass);
        cancelButton = findViewById(R.id.btn_cancel);
        okButton = findViewById(R.id.btn_ok);
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);

        getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;
        setCanceledOnTouchOutside(true);
    }


    /**
     * Receives the raw, untrimmed text of both fields; the confirmation is not passed because by
     * this point it equals newPass.
     */
    public abstract void onPasswordSubmitted(String currentPass, String newPass);
    public abstract void onCancelClicked();

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_cancel) {
            onCancelClicked();
        } else if (id == R.id.btn_ok) {
            submitPassword();
        }
    }

    /**
     * Checks run in a fixed order and only the first failure is reported. Example: current "a",
     * new "abc", confirm "abd" fails on length (3 < 6) and shows mess_new_pass before the mismatch
     * is ever compared. Whitespace counts as content, so six spaces pass both the emptiness and
     * the length checks.
     */
    private void submitPassword() {
        String pass = currentPassEdit.getText().toString();
        String newPass = newPassEdit.getText().toString();
        String confirmPass = confirmPassEdit.getText().toString();
        String message = null;
        if(pass.isEmpty()) {
            message = App.getInstance().getResourceText(R.string.pass_word)+" "+ App.getInstance().getResourceText(R.string.not_empty);
        } else if(newPass.isEmpty()) {
            message = App.getInstance().getResourceText(R.string.new_pass)+" "+ App.getInstance().getResourceText(R.string.not_empty);
        } else if(confirmPass.isEmpty()) {
            message = App.getInstance().getResourceText(R.string.confirm_new_pass)+" "+ App.getInstance().getResourceText(R.string.not_empty);
        } else if(newPass.length() < 6) {
            message = App.getInstance().getResourceText(R.string.mess_new_pass);
        } else if(!confirmPass.equals(newPass)) {
            message = App.getInstance().getResourceText(R.string.mess_pass);
        } else {
            onPasswordSubmitted(pass, newPass);
            return;
        }
        // Reached only after a failed check, so message has been set to one of the five texts
        // above.
        ToastUtils.showTextToast(context, message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public ChangePasswordDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.context = context;
        setContentView(R.layout.dialog_change_password);
        initViews();
    }

    public ChangePasswordDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.context = context;
        setContentView(R.layout.dialog_change_password);
        initViews();
    }
}
