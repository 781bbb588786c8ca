/*
 * Builds the account and management screen. It shows the signed-in user, role and store name, and
 * routes each row tap to a CateActivity screen, a password dialog, a logout confirmation or an
 * exit confirmation. onCreate creates the PosClientApi client, onCreateView binds the views, and
 * onActivityCreated wires the listeners and fills the text, so the client exists before any tap
 * can use it. A password change shows a progress indicator that both request callbacks dismiss.
 */
package com.norrevik.fabipda.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.CateActivity;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.dialog.BaseAlertDialog;
import com.norrevik.fabipda.dialog.ChangePasswordDialog;
import com.norrevik.fabipda.model.PasswordRequest;
import com.norrevik.fabipda.model.store.PosStore;
import com.norrevik.fabipda.model.store.StoreBase;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.restful.ApiRequest;
import com.norrevik.fabipda.restful.PosClientApi;
import com.norrevik.fabipda.restful.RetrofitClients;
import com.norrevik.fabipda.service.SynService;
import com.norrevik.fabipda.util.NameInitials;
import com.norrevik.fabipda.util.ToastUtils;

import app.response.RestDmItemAltResponse;
import app.session.Session;
import app.session.User;

public class ManagementFragment extends BaseFragment {
    private TextView signOutView;
    private TextView userNameView;
    private LinearLayout passwordRow;
    private TextView shortNameView;
    private LinearLayout settingRow;
    private LinearLayout orderHistoryRow;
    private TextView shopNameView;
    private LinearLayout storeInfoRow;
    private LinearLayout printerConfigRow;
    private TextView exitView;
    private LinearLayout salesRow;
    private View salesInterfaceView;

    /**
     * Created in onCreate and shared by the password-change and logout requests.
     */
    private PosClientApi managementApi;
    private int hiddenState = View.GONE;

    /**
     * Both logout callbacks have empty bodies; the local session is ended in showLogoutConfirm
     * whatever the server request returns.
     */
    private static void onLogoutSuccess(RestDmItemAltResponse r) {

    }

    private static void onLogoutError(ApiException e) {

    }

    private void onSignOutClick(View v) {
        confirmLogout();
    }

    private void onPasswordClick(View v) {
        showPasswordDialog();
    }

    private void onSettingClick(View v) {
        CateActivity.openSettings(activity);
    }

    private void onStoreInfoClick(View v) {
        CateActivity.openStoreInfo(activity);
    }

    /**
     * Order history is gated by the POS_HISTORY.VIEW permission; without it a toast appears and no
     * screen opens.
     */
    private void onOrderHistoryClick(View v) {
        if (!App.getInstance().getConfigManager().isPermitted("POS_HISTORY.VIEW")) {
            ToastUtils.showToast(R.string.mess_permission);
            return;
        }
        CateActivity.openOrderHistory(activity);
    }

    private void onExitClick(View v) {
        exitApp();
    }

    private void onPrinterConfigClick(View v) {
        CateActivity.openPrinterConfig(activity);
    }

    private void onSalesClick(View v) {
        CateActivity.openSales(activity);
    }

    private void onSalesInterfaceClick(View v) {
        CateActivity.openSalesInterface(activity);
    }

    private void confirmLogout() {
        showLogoutConfirm();
    }

    public static ManagementFragment newInstance() {
        return new ManagementFragment();
    }

    /**
     * The dialog closes as soon as the request starts; the outcome is reported by toasts from the
     * callbacks, not inside the dialog.
     */
    private void showPasswordDialog() {
        new ChangePasswordDialog(activity) {
            @Override
            public void onCancelClicked() {
                dismiss();
            }

            @Override
            public void onPasswordSubmitted(String oldPass, String newPass) {
                changePassword(oldPass, newPass);
                dismiss();
            }
        }.show();
    }

    private void showLogoutConfirm() {
        BaseAlertDialog dialog = new BaseAlertDialog(activity) {
            @Override
            public String getHeaderText() {
                return activity.getString(R.string.thongbao);
            }

            @Override
            public String getMessageText() {
                return activity.getString(R.string.mess_logout);
            }

            @Override
            public void onCancel() {
                dismiss();
            }


            @Override
            public void onOk() {
                // The server logout request is only started, not awaited, before Session.logout
                // ends the local session.
                logout();
                Session.logout(activity);
                dismiss();
            }
        };

        dialog.setOkText(R.string.btn_ok);
        dialog.show();

    }

    /**
     * The confirm field is filled with the new password itself, because the dialog supplies one
     * new value; the request also carries the configured user id.
     */
    private void changePassword(String oldPass, String newPass) {
        showProgress(activity);
        PasswordRequest r = new PasswordRequest();
        r.setCurrentPassword(oldPass);
        r.setNewPassword(newPass);
        r.setConfirmPassword(newPass);
        r.setUserUid(App.getInstance().getConfigManager().getUserId());
        new ApiRequest()
                .execute(managementApi.changePassword(r), o -> onChangePasswordSuccess(o), err -> onChangePasswordError(err));

    }

    /**
     * The server call is made only when a token exists; the caller runs Session.logout either way.
     */
    private void logout() {
        if (App.getInstance().getConfigManager().getToken() != null)
            new ApiRequest()
                    .execute(managementApi.logout(), o -> onLogoutSuccess(o), err -> onLogoutError(err));
    }

    private void exitApp() {
        BaseAlertDialog dialog = new BaseAlertDialog(activity) {
            @Override
            public String getHeaderText() {
                return activity.getString(R.string.thongbao);
            }

            @Override
            public String getMessageText() {
                return App.getInstance().getResourceText(R.string.mess_exit);
            }

            @Override
            public void onCancel() {
                dismiss();
            }


            @Override
            public void onOk() {
                // The sync service is stopped first, then System.exit ends the process with status
                // 1.
                SynService.stopSyncService(activity);
                System.exit(1);
                dismiss();
            }
        };

        dialog.setOkText(R.string.btn_ok);
        dialog.show();
    }

    /**
     * Needs the view fields bound in onCreateView. Each listener ignores its View argument and
     * triggers a single screen action.
     */
    private void bindClickListeners() {
        signOutView.setOnClickListener(v -> onSignOutClick(v));

        passwordRow.setOnClickListener(v -> onPasswordClick(v));

        settingRow.setOnClickListener(v -> onSettingClick(v));

        storeInfoRow.setOnClickListener(v -> onStoreInfoClick(v));

        orderHistoryRow.setOnClickListener(v -> onOrderHistoryClick(v));

        exitView.setOnClickListener(v -> onExitClick(v));

        printerConfigRow.setOnClickListener(v -> onPrinterConfigClick(v));

        salesRow.setOnClickListener(v -> onSalesClick(v));

        salesInterfaceView.setOnClickListener(v -> onSalesInterfaceClick(v));

    }

    /**
     * Shows "name - role" when a role is set, otherwise the name alone. For example, display name
     * Store Admin with role Manager gives "Store Admin - Manager". The initials and the store name
     * from the saved POS data fill the other two views.
     */
    private void bindStoreInfo() {
        User user = App.getInstance().getConfigManager().getUser();
        if (App.getInstance().getConfigManager().getUserRole() != null)
            userNameView.setText(user.getDisplayName() + " - " + App.getInstance().getConfigManager().getUserRole().getName());
        else
            userNameView.setText(user.getDisplayName());

        shortNameView.setText(NameInitials.getInitials(user.getDisplayName()));
        StoreBase m = PosStore.loadPosData();
        shopNameView.setText(m.getStoreName());

    }

    /**
     * Both password callbacks toast through the application context and dismiss the progress
     * opened in changePassword.
     */
    private void onChangePasswordError(ApiException error) {
        ToastUtils.showTextToast(App.getInstance(), App.getInstance().getResourceText(R.string.error_pass));
        dismissProgress();
    }

    private void onChangePasswordSuccess(PasswordRequest response) {
        ToastUtils.showTextToast(App.getInstance(), App.getInstance().getResourceText(R.string.success) + "");
        dismissProgress();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        signOutView = (TextView) view.findViewById(R.id.sign_out);
        userNameView = (TextView) view.findViewById(R.id.name);
        passwordRow = (LinearLayout) view.findViewById(R.id.password);
        shortNameView = (TextView) view.findViewById(R.id.shortname);
        settingRow = (LinearLayout) view.findViewById(R.id.setting);
        shopNameView = (TextView) view.findViewById(R.id.shop_name);
        orderHistoryRow = (LinearLayout) view.findViewById(R.id.order_history);
        storeInfoRow = (LinearLayout) view.findViewById(R.id.store_info);
        printerConfigRow = (LinearLayout) view.findViewById(R.id.cau_hinh_mayin);
        exitView = (TextView) view.findViewById(R.id.exit_app);
        salesRow = (LinearLayout) view.findViewById(R.id.sales);
        salesInterfaceView = (View) view.findViewById(R.id.sales_interface);
        return view;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_managerment;
    }

    /**
     * Listeners and text are bound here, after onCreateView, so every view field is already set.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindClickListeners();
        bindStoreInfo();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        managementApi = RetrofitClients.getPosApiRetrofit()
                .create(PosClientApi.class);
    }
}
