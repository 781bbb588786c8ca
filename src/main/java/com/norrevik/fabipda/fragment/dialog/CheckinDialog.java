/*
 * Looks up a loyalty member by phone number for the current sale and hands the member, with any
 * matching member discounts, to a listener. A phone number can come from typing plus the OK
 * button, a hardware scanner ending with Enter, the camera scanner, the member-creation dialog, or
 * the phone already stored on the sale. Every one of these paths ends in checkCustomer, which
 * sends only one check-in request at a time. A successful response fills the member panel, enables
 * the add button and writes name and phone into the sale. The add button then loads discounts for
 * the member's membership type and confirms them before calling the listener.
 */
package com.norrevik.fabipda.fragment.dialog;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.database.DiscountMemberDao;
import com.norrevik.fabipda.dialog.BaseAlertDialog;
import com.norrevik.fabipda.model.Member;
import com.norrevik.fabipda.model.sale.SaleInfo;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.model.store.StoreSettings;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.restful.ApiRequest;
import com.norrevik.fabipda.restful.PosCheckInApi;
import com.norrevik.fabipda.util.DateUtils;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.MoneyFormat;
import com.norrevik.fabipda.util.ToastUtils;
import com.norrevik.fabipda.util.Utilities;

import app.device.DeviceInfo;
import app.response.RestUserTokenResponse;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class CheckinDialog extends BaseDialog {
    private final static String TAG = "DIALOGCHECKGIN";
    private View infoUserView;
    private TextView customerName, customerPhone, customerBirthday, customerSex, membershipType, pointText;
    /**
     * Receives the result. It may be null, in which case cancel and selection only close the
     * dialog.
     */
    private CheckinListener listener;
    private EditText addSaleEditText;
    private ImageView scanButton;
    /**
     * The sale being checked in, which may be null. When it is set, its stored customer phone
     * triggers an automatic check on open, and a found member's name and phone are written back
     * into its extra data.
     */
    private SaleOrder sale;
    protected View btnIcon;
    private StoreSettings storeConfig;
    protected TextView addItemButton;
    private ProgressDialog progressDialog2;
    /**
     * Member from the last successful check. It stays null until then, and while it is null the
     * add button only shows an error toast.
     */
    private Member selectedCustomerVip;
    private TextView headerText2, okButton;
    private DiscountMemberDao database;
    public interface CheckinListener {
        void onCustomerSelected(Member member, ArrayList discountList);

        void onCancel();
    }

    /**
     * Handler bound to the looper of the thread that constructs the dialog. It delays the handling
     * of scanner input.
     */
    private Handler handler = new Handler();
    /**
     * Text that was in the field before the current scanner burst. onScanResult strips it as a
     * prefix so only the newly scanned characters remain.
     */
    private String lastInput;
    /**
     * pendingInput marks that a burst of key events has started and lastInput is captured.
     * checking blocks a second check-in request while one is in flight, and only the success and
     * error callbacks clear it.
     */
    private boolean pendingInput, checking;
    /**
     * Runs onScanResult once the delay set in scheduleQrRun has passed.
     */
    private Runnable runQr = new Runnable() {
        @Override
        public void run() {
            onScanResult();
        }
    };

    /**
     * Shown when the returned member's display name equals its phone number. OK closes the alert,
     * opens the member-creation dialog with the typed phone and hides the member panel. Cancel
     * shows the panel with the returned data.
     */
    private void showNotFoundDialog() {
        BaseAlertDialog baseAlertDialog = new BaseAlertDialog(activity) {

            @Override
            public String getHeaderText() {
                return App.getInstance().getResourceText(R.string.thongbao);
            }

            @Override
            public String getMessageText() {
                return App.getInstance().getResourceText(R.string.mess_find_member);
            }

            @Override
            public void onCancel() {
                infoUserView.setVisibility(View.VISIBLE);
                dismiss();
            }

            @Override
            public void onOk() {
                dismiss();
                searchMember();
                infoUserView.setVisibility(View.GONE);

            }
        };
        baseAlertDialog.show();
    }

    /**
     * The creation dialog receives the trimmed field text. Its result comes back through
     * onPhoneSearched, which reruns the check with the new phone.
     */
    private void searchMember() {
        CreateMemberDialog memberDialog = CreateMemberDialog.newInstance(addSaleEditText.getText().toString().trim(), this::onPhoneSearched);
        memberDialog.show(activity.getSupportFragmentManager(), "DIALOGCHECKGIN");
    }

    private void openScanner() {
        // A scanned code is written into the input field and checked at once by onQrScanned.
        BarcodeScanDialog dialog = BarcodeScanDialog.newInstance(this::onQrScanned);
        dialog.show(activity.getSupportFragmentManager(), "DIALOGCHECKGIN");
    }

    private void onQrScanned(String qr){
        addSaleEditText.setText(qr);
        checkCustomer();
    }

    /**
     * Opens the camera scanner only when permission is already granted. If the system says a
     * rationale should be shown, a confirm dialog offers this app's settings page instead.
     * Otherwise the permission is requested with request code 1, and this call does not open the
     * scanner.
     */
    private void checkCameraPermission() {
        // Check if the permission has been granted
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                String mess = App.getInstance().getResourceText(R.string.mess_acces_permission_camera);
                Utilities.showConfirmDialog(activity, mess, (dialog, which) -> {
                    openAppSettings(dialog, which);
                });
            } else {
                ActivityCompat.requestPermissions(activity, broadcast.BroadcastActions.CAMERA_PERMISSIONS, 1);
            }
            // Camera permission has not been granted yet. Request it directly.
        } else {
            openScanner();
            // Camera permission has been granted, continue as usual.
        }
    }

    /**
     * Returns at once while a request is still running, so double taps and repeated scanner Enter
     * keys send one request. The request carries the trimmed field text together with the device's
     * brand and store ids. Because the progress dialog is cancelable, cancelling it hides the
     * spinner but does not clear the flag; only onCheckSuccess or onCheckError do that.
     */
    private void checkCustomer() {
        if (checking)
            return;
        progressDialog2 = ProgressDialog.show(getContext(), "", getContext().getString(R.string.loading), true, true);
        String phoneNumber = addSaleEditText.getText().toString().trim();
        DeviceInfo deviceInfo = App.getInstance().getDevice();
        PosCheckInApi api = App.getInstance().getOrderApi();
        String storeId = deviceInfo.getStoreId();
        String brandId = deviceInfo.getBrandId();
        ApiRequest apiRequest = new ApiRequest();
        checking = true;
        apiRequest.execute(api.checkIn(phoneNumber, brandId, storeId),
                this::onCheckSuccess, this::onCheckError);
    }

    /**
     * Must run on the freshly inflated layout. It finds the views, applies the input rules and
     * wires the click and key listeners. The member panel starts hidden and the add button
     * disabled until a member is found.
     */
    private void bindViews(View view) {
        storeConfig = App.getInstance().getDataStore().getStoreSettings();
        infoUserView = view.findViewById(R.id.info_user);
        infoUserView.setVisibility(View.GONE);
        customerName = view.findViewById(R.id.customer_name);
        customerPhone = view.findViewById(R.id.customer_phone);
        customerBirthday = view.findViewById(R.id.customer_birthday);
        customerSex = view.findViewById(R.id.customer_sex);
        membershipType = view.findViewById(R.id.membership_type);
        pointText = view.findViewById(R.id.point);
        scanButton = view.findViewById(R.id.scan);
        addItemButton = view.findViewById(R.id.add_item);
        btnIcon = view.findViewById(R.id.btn_icon1);
        headerText2 = view.findViewById(R.id.header_text);
        addItemButton.setText(App.getInstance().getResourceText(R.string.add));
        addSaleEditText = view.findViewById(R.id.add_sale);
        okButton = view.findViewById(R.id.btn_ok);
        // Any input mode other than 1 switches the field to the phone keypad. Mode 1 keeps the
        // layout's own input type.
        if (App.getInstance().getDevice().getExtraData().getInputMode() != 1) {
            addSaleEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        }
        headerText2.setText(R.string.title_checkin);
        scanButton.setVisibility(View.VISIBLE);
        // A maximum length of 0 adds no length filter.
        int storeConfig1 = storeConfig.getInputMaxLength();
        if (storeConfig1 != 0)
            addSaleEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(storeConfig1)});
        btnIcon.setOnClickListener(this::onCancelClick);
        addItemButton.setOnClickListener(this::onAddItemClick);
        okButton.setOnClickListener(this::onOkClick);
        setAddEnabled(false);
        scanButton.setOnClickListener(this::onScanClick);
        addSaleEditText.setOnKeyListener(this::onKeyPressed);
        // A phone already stored on the sale is filled in and checked straight away, so reopening
        // check-in for that sale shows its customer without any typing.
        if (sale != null) {
            SaleInfo saleInfo = sale.getExtraData();
            if (!TextUtils.isEmpty(saleInfo.getCustomerPhone())) {
                addSaleEditText.setText(saleInfo.getCustomerPhone());
                checkCustomer();
            }
        }
    }

    /**
     * Opens this app's system details page in a new task so the camera permission can be granted
     * there by hand.
     */
    private void openAppSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    /**
     * The response is cast to RestUserTokenResponse. The busy flag is cleared first so a new check
     * can start.
     */
    private void onCheckSuccess(Object resp) {
        DebugLog.logWarning(TAG, "Check success");
        checking = false;
        progressDialog2.dismiss();
        RestUserTokenResponse data = (RestUserTokenResponse) resp;
        showCustomerInfo(data);
    }

    /**
     * Toasts the network error text followed by the exception message. The member panel and add
     * button keep their previous state.
     */
    private void onCheckError(ApiException e) {
        DebugLog.logDebug(TAG, "Check false");
        checking = false;
        progressDialog2.dismiss();
        String msg = getContext().getString(R.string.error_network) + "\n" + e.getMessage();
        ToastUtils.showTextToast(getContext(), msg);
    }

    private void onCancelClick(View view) {
        dismiss();
        if (listener != null)
            listener.onCancel();
    }

    private void onAddItemClick(View view) {
        addItemsToSale();
    }

    private void onOkClick(View view) {
        checkCustomer();
    }

    private void onScanClick(View view) {
        checkCameraPermission();
    }

    /**
     * Returns false so the field still handles every key itself. The first key of a burst captures
     * the field text as lastInput, unless a value from an earlier scan is still kept. Both the
     * down and the up event of Enter carry a newline character, and rescheduling collapses them
     * into one run.
     */
    private boolean onKeyPressed(View view, int keyCode, KeyEvent event) {
        DebugLog.logDebug(TAG, "key event " + keyCode);
        if (!pendingInput) {
            pendingInput = true;
            if(TextUtils.isEmpty(lastInput))
                lastInput = addSaleEditText.getText().toString();
        }
        if (event.getUnicodeChar() == '\n') {
            scheduleQrRun();
        }
        return false;
    }

    /**
     * Cancels any pending run and posts a new one 100 ms later, so several Enter events within
     * that window trigger only one check.
     */
    private void scheduleQrRun() {
        DebugLog.logDebug(TAG, "RunQr sancevn ");
        handler.removeCallbacks(runQr);
        handler.postDelayed(runQr, 100);
    }

    /**
     * Example: lastInput is "0901" and the scanner appends "0912345678", giving "09010912345678".
     * The prefix is removed, the field becomes "0912345678" with the cursor at its end, and that
     * value is checked. Text that does not start with lastInput is checked unchanged.
     */
    private void onScanResult() {

        String sale = addSaleEditText.getText().toString();
        // Keep only the text entered after the previous input
        if(!TextUtils.isEmpty(lastInput) && !TextUtils.isEmpty(sale) && sale.startsWith(lastInput)){
            String addIn = sale.substring(lastInput.length());
            addSaleEditText.setText(addIn);
            addSaleEditText.setSelection(addIn.length());
        }
        // Storing the checked text lets the next scan strip it, since the field itself is not
        // cleared.
        lastInput = addSaleEditText.getText().toString();
        pendingInput = false;
        checkCustomer();
    }

    /**
     * Result of the member-creation dialog, which is checked just like typed input.
     */
    private void onPhoneSearched(String phoneNumber) {
        addSaleEditText.setText(phoneNumber);
        checkCustomer();
    }

    /**
     * Shows the add button at half opacity while it is disabled.
     */
    private void setAddEnabled(boolean enabled) {
        if (enabled) {
            addItemButton.setAlpha(1);
            addItemButton.setEnabled(true);
        } else {
            addItemButton.setAlpha(0.5f);
            addItemButton.setEnabled(false);
        }
    }
    /**
     * A member whose display name equals its phone number opens the not-found alert. The member is
     * still kept as the selection and the add button is enabled. A response without data toasts
     * the error message carried in the response.
     */
    private void showCustomerInfo(RestUserTokenResponse data) {
        if (data.getData() != null) {
            Member member = data.getData();
            if (member.getDisplayName().equals(member.getPhoneNumber())) {
                infoUserView.setVisibility(View.GONE);
                showNotFoundDialog();
            } else
                infoUserView.setVisibility(View.VISIBLE);
            setAddEnabled(true);
            // Hides the soft keyboard so it does not cover the filled panel.
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(addSaleEditText.getWindowToken(), 0);
            customerName.setText(member.getDisplayName());
            customerPhone.setText(member.getPhoneNumber());
            membershipType.setText(member.getMembershipTypeName());
            pointText.setText(MoneyFormat.formatNumber(member.getPoint()));
            // The birthday is parsed in ISO format and shown as day-month-year with dashes. On a
            // parse failure the stack trace is printed and the birthday view keeps its earlier
            // text.
            if (!TextUtils.isEmpty(member.getBirthday())) {
                Date date = null;
                try {
                    date = DateUtils.isoDateFormat.parse(member.getBirthday());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (date != null) {
                    String dob = DateUtils.dmyDashFormat.format(date);
                    customerBirthday.setText(dob);
                }
            }
            customerSex.setText(member.getSexLabel());
            infoUserView.setVisibility(View.VISIBLE);
            selectedCustomerVip = member;
            // Storing the phone on the sale makes a later reopening of check-in for this sale
            // re-check the same member.
            if (sale != null) {
                SaleInfo saleInfo = sale.getExtraData();
                saleInfo.setCustomerName(member.getDisplayName());
                saleInfo.setCustomerPhone(member.getPhoneNumber());
            }
        } else {
            DebugLog.logWarning(TAG, "Reponse error");
            ToastUtils.showTextToast(getContext(), data.getError().getErrorMessage());
        }
    }

    /**
     * Discounts are read from the local discount table by membership type. With none, the listener
     * gets the empty list and the dialog closes. With some, the confirmation alert decides.
     * Without a selected member, a toast is shown and the dialog stays open.
     */
    private void addItemsToSale() {
        if (selectedCustomerVip != null) {
            ArrayList arr = database.queryByMembershipType(selectedCustomerVip.getMembershipTypeId());
            if (arr.size() > 0) {
                confirmDiscountDialog(arr);
            } else {
                if (listener != null)
                    listener.onCustomerSelected(selectedCustomerVip, arr);
                dismiss();
            }
        } else {
            ToastUtils.showResourceToast(App.getInstance(), R.string.not_user_pos);
        }

    }

    /**
     * OK passes the member and the discount list to the listener, then closes the alert and this
     * dialog. Cancel closes both without calling the listener, so the member is not applied.
     */
    private void confirmDiscountDialog(ArrayList arr) {
        BaseAlertDialog baseAlertDialog = new BaseAlertDialog(activity) {

            @Override
            public String getHeaderText() {
                return App.getInstance().getResourceText(R.string.thongbao);
            }

            @Override
            public String getMessageText() {
                return App.getInstance().getResourceText(R.string.mess_discount_member);
            }

            @Override
            public void onCancel() {
                dismiss();
                CheckinDialog.this.dismiss();
            }

            @Override
            public void onOk() {
                if (listener != null)
                    listener.onCustomerSelected(selectedCustomerVip, arr);
                dismiss();
                CheckinDialog.this.dismiss();
            }
        };
        baseAlertDialog.show();
    }


    /**
     * Sets the listener and sale directly on the new instance rather than through fragment
     * arguments.
     */
    public static CheckinDialog newInstance(SaleOrder sale, CheckinListener listener) {
        CheckinDialog dialog = new CheckinDialog();
        dialog.listener = listener;
        dialog.sale = sale;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the window size is set in onStart instead.
        View view = inflater.inflate(getLayoutId(), null);
        bindViews(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }




    protected int getLayoutId() {
        return R.layout.fragment_token_checkin;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().getDevice().getExtraData();
        // Discount table used by addItemsToSale.
        database = DiscountMemberDao.getInstance(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature must be requested before the dialog's content is set, so it is done
        // here on the newly created dialog. Touching outside the dialog cancels it.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.translucent_dark)));
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
