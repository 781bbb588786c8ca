/*
 * Lets the user type an IP address and start a ping to it through NetworkUtils.pingAsync.
 * onCreateView binds the views, hides the inherited more button and attaches the base touch
 * listeners to the parent element. onViewCreated then sets the header text and wires the close and
 * ping controls. However the dialog closes, onDismiss hides the soft keyboard.
 */
package com.norrevik.fabipda.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.util.NetworkUtils;
import com.norrevik.fabipda.util.Utilities;

public class CheckConnectionDialog extends BaseDialog {
    private ImageView closeButton6;
    private TextView headerText7;
    private View rootView5;
    private EditText ipInput;
    private TextView pingButton;

    private void setClickListeners() {
        closeButton6.setOnClickListener(v -> onCloseClicked(v));
        pingButton.setOnClickListener(v -> onPingClicked(v));
    }

    private void setHeaderText() {
        headerText7.setText(App.getInstance().getResourceText(com.norrevik.fabipda.R.string.checking_connection));
    }

    private void onCloseClicked(View v) {
        dismiss();
    }

    private void onPingClicked(View v) {
        pingIp();
    }

    public static CheckConnectionDialog newInstance() {
        return new CheckConnectionDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), null);
        rootView5 = view;
        headerText7 = (TextView) view.findViewById(com.norrevik.fabipda.R.id.header_text);
        closeButton6 = (ImageView) rootView5.findViewById(com.norrevik.fabipda.R.id.btn_icon1);
        // moreButton is inherited from BaseDialog and is hidden because this layout's add_item
        // control has no use here.
        moreButton = (TextView) rootView5.findViewById(com.norrevik.fabipda.R.id.add_item);
        moreButton.setVisibility(View.GONE);
        ipInput = (EditText) rootView5.findViewById(com.norrevik.fabipda.R.id.ip);
        pingButton = (TextView) rootView5.findViewById(com.norrevik.fabipda.R.id.ping_ip);
        rootView = rootView5.findViewById(com.norrevik.fabipda.R.id.parent);
        attachTouchListeners(rootView);
        return rootView5;
    }

    protected int getLayoutResId() {
        return com.norrevik.fabipda.R.layout.dialog_check_connection_fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHeaderText();
        setClickListeners();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = com.norrevik.fabipda.R.style.PopupAnimation;
        // translucent_dark fills the window behind the content, and touching that area closes the
        // dialog.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(com.norrevik.fabipda.R.color.translucent_dark)));
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // This runs on every dismissal, whether from the close icon, a back press or an outside
        // touch, so the keyboard opened for the IP field does not stay up.
        Utilities.hideKeyboard(rootView5, activity);
    }

    private void pingIp() {
        String ip = ipInput.getText().toString();
        // Only emptiness is checked. Any other text, such as a host name or a malformed address,
        // is passed to pingAsync unchanged along with the activity.
        if (TextUtils.isEmpty(ip)) {
            return;
        }
        NetworkUtils.pingAsync(activity, ip);
    }
}
