/*
 * Shows the device's stored identity and store name, and lets the user remove the device code
 * after entering a store ID and confirming. onCreate reads the device info and data store from
 * App, onCreateView looks up the views, and onActivityCreated fills them and wires the back and
 * delete buttons. On the delete path, onSaveClicked checks the input, showDeleteConfirm asks for
 * confirmation, and registerDevice sends the request. Success wipes the saved device and all
 * tables and logs out, while failure only shows a toast.
 */
package com.norrevik.fabipda.fragment.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.database.DatabaseHelper;
import com.norrevik.fabipda.dialog.BaseAlertDialog;
import com.norrevik.fabipda.fragment.BaseFragment;
import com.norrevik.fabipda.model.store.PosStore;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.restful.ApiRequest;
import com.norrevik.fabipda.util.ToastUtils;

import app.device.DeviceInfo;

import app.response.RestDmItemResponse;

import app.session.Session;

public class DeviceInfoFragment extends BaseFragment {

    /**
     * Holds the DeviceInfo from App, not a Session object.
     */
    private DeviceInfo session;
    private PosStore store;
    private TextView deviceCodeText, deviceIdText, headerText, storeNameText, fbStoreIdText, deviceNameText, deleteButton;
    private EditText storeIdInput;
    private ImageView backButton;

    public static DeviceInfoFragment newInstance() {
        return new DeviceInfoFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = App.getInstance().getDevice();
        store = App.getInstance().getDataStore();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        deviceCodeText = rootView.findViewById(R.id.device_code);
        deviceIdText = rootView.findViewById(R.id.device_id);
        deviceNameText = rootView.findViewById(R.id.device_name);
        backButton = rootView.findViewById(R.id.btn_icon1);
        headerText = rootView.findViewById(R.id.header_text);
        storeIdInput = rootView.findViewById(R.id.store_id);
        deleteButton = rootView.findViewById(R.id.delete);
        storeNameText = rootView.findViewById(R.id.store_name);
        fbStoreIdText = rootView.findViewById(R.id.fb_store_id);
        return rootView;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_device_info;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindDeviceInfo();
        setupClickListeners();
    }

    private void setupClickListeners() {
        backButton.setOnClickListener(this::onBackClicked);
        deleteButton.setOnClickListener(this::onSaveClicked);
    }

    /**
     * Needs the data from onCreate and the views from onCreateView, which is why it runs in
     * onActivityCreated after both.
     */
    private void bindDeviceInfo() {
        headerText.setText(getResources().getString(R.string.thong_tin_thiet_bi));
        storeNameText.setText(store.getStoreName());
        deviceCodeText.setText(session.getDeviceCode());
        deviceIdText.setText(session.getDeviceId());
        deviceNameText.setText(session.getDeviceName());
        fbStoreIdText.setText(session.getStoreId());
    }

    /**
     * The request object carries only five fields: the store and company UIDs, device code and
     * device ID copied from the current device, plus the typed store ID. The brand UID and device
     * name are not set.
     */
    private void registerDevice(String storeId) {
        DeviceInfo device = new DeviceInfo();
        device.setStoreUid(session.getStoreUid());
        device.setCompanyUid(session.getCompanyUid());
        device.setDeviceCode(session.getDeviceCode());
        device.setDeviceId(session.getDeviceId());
        device.setStoreId(storeId);

        ApiRequest r = new ApiRequest();
        r.execute(App.getInstance()
                        .getCustomerApi()
                        .deleteDeviceCode(device),
                response -> onRegistered((RestDmItemResponse) response),
                this::onRegisterFailed);
    }

    /**
     * Runs only after the server accepts the request. The saved device is cleared and every table
     * dropped before Session.logout leaves the screen.
     */
    private void onRegistered(RestDmItemResponse response) {
        DeviceInfo.clearSavedDevice();
        DatabaseHelper.dropAllTables();
        Session.logout(activity);
    }

    /**
     * No local data is touched on failure. The stack trace is printed, and the error message is
     * shown as a toast.
     */
    private void onRegisterFailed(ApiException apiException) {
        apiException.printStackTrace();
        ToastUtils.showTextToast(activity, apiException.getErrorMessage());
    }

    private void onBackClicked(View view) {
        activity.onBackPressFinishHidenKey(view);
    }

    /**
     * TextUtils.isEmpty rejects only an empty string, so input made of spaces passes. The warning
     * joins the store_id and not_empty strings with a space.
     */
    private void onSaveClicked(View view) {
        String storeId = storeIdInput.getText().toString();
        if (TextUtils.isEmpty(storeId)) {
            String notEmpty = App.getInstance().getResourceText(R.string.store_id)
                    + " "
                    + App.getInstance().getResourceText(R.string.not_empty);
            ToastUtils.showTextToast(activity, notEmpty);
            return;
        }
        showDeleteConfirm(storeId);
    }

    /**
     * Cancel only closes the dialog. OK starts the asynchronous request and closes the dialog
     * right away, without waiting for the result.
     */
    private void showDeleteConfirm(String storeId) {
        BaseAlertDialog dlg = new BaseAlertDialog(activity) {
            @Override
            public String getHeaderText() {
                return DeviceInfoFragment.this.activity.getString(R.string.thongbao);
            }

            @Override
            public String getMessageText() {
                return App.getInstance().getResourceText(R.string.mess_delete_device_code);
            }

            @Override
            public void onCancel() {
                dismiss();
            }

            @Override
            public void onOk() {
                DeviceInfoFragment.this.registerDevice(storeId);
                dismiss();
            }

        };
        dlg.setOkText(R.string.btn_ok);
        dlg.show();
    }
}
