/*
 * Tablet management screen that shows the signed-in user and store, and swaps a child pane inside
 * R.id.framTablet for each menu entry. onCreate reads the device config and builds the REST
 * service. onCreateView finds the views, and onViewCreated then wires the clicks, fills the user
 * and store header and opens the store info pane. Pane changes all go through replaceFragment on
 * the child fragment manager. Password change and logout run as asynchronous ApiRequest calls with
 * callbacks, and the exit entry ends the whole process.
 */
package com.norrevik.fabipda.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.CateActivity;
import com.norrevik.fabipda.activities.tablet.ManagementTabletActivity;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.dialog.BaseAlertDialog;
import com.norrevik.fabipda.dialog.ChangePasswordDialog;
import com.norrevik.fabipda.fragment.orderhistory.OrderHistoryFragment;
import com.norrevik.fabipda.fragment.salesinterface.SalesInterfaceFragment;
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

import app.device.DeviceConfig;
import app.response.RestDmItemAltResponse;
import salepayment.SalePaymentFragment;
import app.session.Session;
import app.session.User;

/**
 * Management fragment
 */
public class ManagementFragment2 extends BaseFragment {

    /**
     * Built once in onCreate from the shared Retrofit client, so it exists before any click can
     * reach changePassword or requestLogout.
     */
    private PosClientApi apiService;
    private TextView signOutText, nameText;
    private LinearLayout passwordLayout;
    private TextView shortNameText;
    private TextView shopNameText;
    /**
     * Read in onCreate; its category mode decides which screen the printer config entry opens.
     */
    private DeviceConfig posConfig;
    private View salesInterfaceView;

    private int visibility = View.GONE;

    private LinearLayout settingLayout, orderHistoryLayout, storeInfoLayout, printerConfigLayout, salesLayout;
    private TextView exitAppText;

    /**
     * Confirmation dialog for leaving the app: OK stops the sync service first, then ends the
     * process with status 1, so nothing queued after System.exit runs.
     */
    private void showExitDialog() {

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
            public void onOk() {
                SynService.stopSyncService(activity);
                System.exit(1);
                dismiss();
            }

            @Override
            public void onCancel() {
                dismiss();
            }
        };

        dialog.setOkText(R.string.btn_ok);
        dialog.show();

    }

    /**
     * Needs every view found in onCreateView; if the layout lacks one of these ids, findViewById
     * returns null and the matching setOnClickListener throws.
     */
    private void bindClickListeners() {

        signOutText.setOnClickListener(view -> onSignOutClick(view));
        passwordLayout.setOnClickListener(this::onChangePasswordClick);
        salesLayout.setOnClickListener(this::onSalesClick);
        settingLayout.setOnClickListener(this::onSettingClick);
        storeInfoLayout.setOnClickListener(this::onStoreInfoClick);
        orderHistoryLayout.setOnClickListener(this::onOrderHistoryClick);
        exitAppText.setOnClickListener(view -> onExitClick(view));
        printerConfigLayout.setOnClickListener(this::onPrinterConfigClick);
        salesInterfaceView.setOnClickListener(this::onSalesInterfaceClick);
    }

    /**
     * Error callback of the password request: shows one generic error toast whatever the exception
     * says, and hides the progress that changePassword showed.
     */
    private void onPasswordError(ApiException ex) {

        ToastUtils.showTextToast(App.getInstance(), App.getInstance().getResourceText(R.string.error_pass));
        dismissProgress();
    }

    /**
     * Success callback of the password request; it also hides the progress shown by
     * changePassword, so both outcomes leave the screen unblocked.
     */
    private void onPasswordSuccess(PasswordRequest response) {

        ToastUtils.showTextToast(App.getInstance(), "" + App.getInstance().getResourceText(R.string.success));
        dismissProgress();
    }


    /**
     * Both logout callbacks have empty bodies, so the server's answer to logout does not affect
     * the local sign-out.
     */
    private static void onStoreInfoLoaded(RestDmItemAltResponse response) {
    }

    private static void onStoreInfoError(ApiException ex) {
    }

    private void onSignOutClick(View v) {

        showLogoutConfirm();
    }

    private void onChangePasswordClick(View v) {

        showChangePasswordDialog();
    }

    private void onSalesClick(View v) {
        showSalesFragment();
    }

    private void onSettingClick(View v) {

        showSettingFragment();
    }

    private void onStoreInfoClick(View v) {

        showStoreInfoFragment();
    }

    /**
     * Requires the "POS_HISTORY.VIEW" permission; without it a toast is shown and the current pane
     * stays as it is.
     */
    private void onOrderHistoryClick(View v) {

        if (!App.getInstance().getConfigManager().isPermitted("POS_HISTORY.VIEW")) {
            ToastUtils.showToast(R.string.mess_permission);
            return;
        }

        showOrderHistoryFragment();
    }

    private void onExitClick(View v) {

        showExitDialog();
    }

    /**
     * Outside category mode the printer settings open in ManagementTabletActivity; in category
     * mode CateActivity is launched instead.
     */
    private void onPrinterConfigClick(View v) {

        if (!posConfig.isCategoryMode()) {
            ManagementTabletActivity.start(activity);
        } else {
            CateActivity.launchType14(activity);
        }
    }

    private void onSalesInterfaceClick(View v) {

        showSalesInterfaceFragment();
    }

    private void showLogoutConfirm() {

        showLogoutDialog();
    }

    public static ManagementFragment2 newInstance() {

        return new ManagementFragment2();
    }

    /**
     * Submitting starts the request and closes the dialog at once; the outcome is reported later
     * only by a toast from the callbacks.
     */
    private void showChangePasswordDialog() {

        new ChangePasswordDialog(activity) {

            @Override
            public void onPasswordSubmitted(String cur, String newPass) {

                changePassword(cur, newPass);
                dismiss();
            }

            @Override
            public void onCancelClicked() {
                dismiss();
            }
        }.show();
    }

    /**
     * On OK, requestLogout runs before Session.logout, so it reads the token from the config
     * manager before the local session is ended.
     */
    private void showLogoutDialog() {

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
            public void onOk() {
                requestLogout();
                Session.logout(activity);
                dismiss();
            }

            @Override
            public void onCancel() {
                dismiss();
            }
        };

        dialog.setOkText(R.string.btn_ok);
        dialog.show();
    }

    /**
     * The confirm field gets the same value as the new password, and the user id comes from the
     * config manager. Progress is shown here and hidden by whichever callback fires.
     */
    private void changePassword(String oldPass, String newPass) {

        showProgress(activity);

        PasswordRequest request = new PasswordRequest();
        request.setCurrentPassword(oldPass);
        request.setNewPassword(newPass);
        request.setConfirmPassword(newPass);
        request.setUserUid(App.getInstance().getConfigManager().getUserId());

        new ApiRequest<PasswordRequest>()
                .execute(apiService.changePassword(request),
                        response -> onPasswordSuccess(response),
                        ex -> onPasswordError(ex));
    }

    /**
     * With no token stored, no logout call is sent to the server.
     */
    private void requestLogout() {

        if (App.getInstance().getConfigManager().getToken() == null) {
            return;
        }

        new ApiRequest<RestDmItemAltResponse>()
                .execute(apiService.logout(),
                        response -> onStoreInfoLoaded(response),
                        ex -> onStoreInfoError(ex));
    }

    private void showSettingFragment() {
        replaceFragment(SettingFragment.newInstance(), R.id.framTablet, false, false);
    }

    /**
     * Uses the child fragment manager, so the container id must belong to this fragment's own
     * layout. Custom animations apply only to operations added after them, which is why they are
     * set before replace. Every call in this class passes false twice, so panes swap with no
     * history and Back does not step through them.
     */
    public void replaceFragment(Fragment fragment, int container, boolean shouldAddToBackStack, boolean shouldAddAnimation) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // add animation
        if (shouldAddAnimation)
            transaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left,
                    R.anim.slide_in_from_left, R.anim.slide_out_to_right);

        transaction.replace(container, fragment);

        // add backstack
        if (shouldAddToBackStack)
            transaction.addToBackStack(null);

        // commit is asynchronous; calling it after the fragment's state is saved makes
        // FragmentTransaction throw IllegalStateException.
        transaction.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The root view comes from the base class; the view references below stay valid until the
        // view is destroyed.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        signOutText = (TextView) view.findViewById(R.id.sign_out);
        nameText = (TextView) view.findViewById(R.id.name);
        passwordLayout = (LinearLayout) view.findViewById(R.id.password);
        shortNameText = (TextView) view.findViewById(R.id.shortname);
        shopNameText = (TextView) view.findViewById(R.id.shop_name);
        settingLayout = (LinearLayout) view.findViewById(R.id.setting);
        orderHistoryLayout = (LinearLayout) view.findViewById(R.id.order_history);
        storeInfoLayout = (LinearLayout) view.findViewById(R.id.store_info);
        printerConfigLayout = (LinearLayout) view.findViewById(R.id.cau_hinh_mayin);
        exitAppText = (TextView) view.findViewById(R.id.exit_app);
        salesLayout = (LinearLayout) view.findViewById(R.id.sales);
        salesInterfaceView = view.findViewById(R.id.sales_interface);

        return view;
    }

    /**
     * The header shows "name - role" when a role is set and only the name otherwise. The initials
     * badge is derived from the same display name, and the shop name comes from the locally stored
     * POS data.
     */
    public void bindUserInfo() {

        Session session = App.getInstance().getConfigManager();
        User user = session.getUser();

        if (session.getUserRole() != null) {
            nameText.setText(user.getDisplayName() + " - " + session.getUserRole().getDisplayName());
        } else {
            nameText.setText(user.getDisplayName());
        }

        shortNameText.setText(NameInitials.getInitials(user.getDisplayName()));
        StoreBase store = PosStore.loadPosData();
        shopNameText.setText(store.getStoreName());
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindClickListeners();
        bindUserInfo();
        // The store info pane is the default, and it is shown again every time the view is
        // recreated.
        showStoreInfoFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_managerment_tablet;
    }

    public void showOrderHistoryFragment() {
        replaceFragment(OrderHistoryFragment.newInstance(), R.id.framTablet, false, false);
    }

    public void showSalesFragment() {
        replaceFragment(SalePaymentFragment.newInstance(), R.id.framTablet, false, false);
    }

    public void showStoreInfoFragment() {
        replaceFragment(InfoFragment.newInstance(), R.id.framTablet, false, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched once per fragment creation, so a change to the device config shows only after
        // the fragment is recreated.
        posConfig = App.getInstance().getDevice().getDeviceConfig();
        apiService = RetrofitClients.getPosApiRetrofit().create(PosClientApi.class);
    }

    public void showSalesInterfaceFragment() {
        replaceFragment(SalesInterfaceFragment.newInstance(), R.id.framTablet, false, false);
    }
}
