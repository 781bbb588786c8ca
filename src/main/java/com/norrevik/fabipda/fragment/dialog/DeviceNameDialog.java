package com.norrevik.fabipda.fragment.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.util.ToastUtils;

/**
 * Asks for a device name and passes any non-empty entry to the listener.
 */
public class DeviceNameDialog extends BaseDialog {
    private EditText nameInput;
    private TextView headerText6;
    private OnDeviceNameEnteredListener listener;

    private void bindListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = nameInput.getText().toString();
                // Empty input keeps the dialog open with a toast. Whitespace-only input passes,
                // because nothing is trimmed.
                if (TextUtils.isEmpty(name)) {
                    ToastUtils.showTextToast(activity, App.getInstance().getResourceText(R.string.device_name) + " " + App.getInstance().getResourceText(R.string.not_empty));
                    return;
                }
                // The listener from newInstance must be non-null.
                listener.onDeviceNameEntered(name);
                dismiss();
            }
        });

        headerText6.setText(App.getInstance().getResourceText(R.string.device_name));
    }

    public static DeviceNameDialog newInstance(OnDeviceNameEnteredListener listener) {
        DeviceNameDialog dialog = new DeviceNameDialog();
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        android.view.View view = inflater.inflate(getLayoutId(), null);
        // Both header fields are bound to the same view, and this one receives the title in
        // bindListeners.
        headerText6 = (TextView) view.findViewById(R.id.page_header_text);
        moreButton = (TextView) view.findViewById(R.id.page_header_more);
        closeButton = view.findViewById(R.id.page_header_close);
        headerText = (TextView) view.findViewById(R.id.page_header_text);
        nameInput = (EditText) view.findViewById(R.id.device_name);
        bindListeners();
        setupKeyboardListener(view);
        return view;
    }

    protected int getLayoutId() {
        return R.layout.popup_input_device_name;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyTheme();
    }

    public interface OnDeviceNameEnteredListener {
        void onDeviceNameEntered(String deviceName);
    }
}
