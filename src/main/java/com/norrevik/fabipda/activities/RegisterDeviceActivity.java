/*
 * Ties this device to a store before login, through three routes. On start and from either check
 * button, it asks the server for the record of this device's id. A typed device code is checked
 * with checkDeviceCode. A scanned QR holding JSON is parsed into a DeviceRegistration, named in a
 * dialog, registered and then linked to a store with its OTP. A response that carries a device
 * saves its codes to prefs, saves the device and calls App.initDevice, then opens login. After
 * linking, it opens home with the returned session, or login if there is none. Tabs switch between
 * the code and QR layouts, and a popup menu changes the language.
 */
package com.norrevik.fabipda.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.fragment.dialog.BarcodeScanDialog;
import com.norrevik.fabipda.fragment.dialog.DeviceNameDialog;
import com.norrevik.fabipda.model.store.DeviceRegistration;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.restful.ApiRequest;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.LanguageUtils;
import com.norrevik.fabipda.util.ToastUtils;
import com.norrevik.fabipda.util.Utilities;

import app.device.DeviceInfo;
import app.response.DmRemoveSaleResponse;
import app.response.RestDmItemResponse;
import app.session.Session;

import common.Analytics;
import broadcast.BroadcastActions;

/**
 * This silences deprecation warnings from calls below such as Resources.getColor(int) and the
 * single-argument Html.fromHtml.
 */
@SuppressWarnings("deprecation")
public class RegisterDeviceActivity extends BaseActivity {
    private EditText edtDeviceCode;
    private TextView nextButton;
    private View lnLang;
    private TextView changeLangText;
    private SimpleDraweeView imgLang;

    private TextView deviceCodeTab, scanQrTab;
    private View lineQr, lineDevice;
    private View layoutDeviceCode, layoutScanQr;

    private TextView messHd;
    private View scanButton;
    private View checkingDevices, checkingDevicesScan;
    private View viewHd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_device_phone);

        // The views must be bound before setupListeners and initLanguageUi, because both use these
        // fields.
        bindViews();
        setupListeners();

        // This looks up at once whether the server already knows this device id, and if it does
        // the screen goes straight to login.
        fetchDeviceInfo();
        initLanguageUi();
    }


    @Override
    public void finish() {
        super.finish();
    }

    /**
     * The original registration is passed along so that linkStore can send its OTP.
     */
    private void onStoreRegistered(DeviceRegistration registration, RestDmItemResponse response) {
        DeviceInfo dm = response.getData();
        saveDeviceAndLinkStore(dm, registration);
    }

    /**
     * A null device makes saveDeviceAndLinkStore hide the progress and return, so no link is
     * tried. The toast then shows the server's message.
     */
    private void onRegisterError(DeviceRegistration registration, ApiException error) {
        DeviceInfo dm = null;
        saveDeviceAndLinkStore(dm, registration);

        error.printStackTrace();
        String errorMss = error.getErrorMessage();
        ToastUtils.showTextToast(App.getInstance(), errorMss);
    }

    private void onCodeChecked(RestDmItemResponse response) {
        DeviceInfo dm = response.getData();
        saveDeviceAndLogin(dm);
    }

    /**
     * Passing null only hides the progress that checkDeviceCode showed, leaving the user on this
     * screen.
     */
    private void onCodeCheckError(ApiException error) {
        error.printStackTrace();
        String errorMss = error.getErrorMessage();
        ToastUtils.showTextToast(App.getInstance(), errorMss);
        saveDeviceAndLogin(null);
    }

    /**
     * Item ids 0 to 2 set the same language index, and any other id sets 3. reload() applies the
     * choice. Returning false reports the click as not consumed.
     */
    private boolean onLanguageSelected(MenuItem item) {
        if (item.getItemId() == 0) {
            LanguageUtils.setLanguage(0);
        } else if (item.getItemId() == 1) {
            LanguageUtils.setLanguage(1);
        } else if (item.getItemId() == 2) {
            LanguageUtils.setLanguage(2);
        } else {
            LanguageUtils.setLanguage(3);
        }
        reload();
        return false;
    }

    private void onQrScanned(String content) {
        parseStore(content);
    }

    private void bindViews() {
        DebugLog.logWarning(tag, "DeviceID: " + Utilities.getDeviceId(this));

        edtDeviceCode = findViewById(R.id.edt_device_code);
        nextButton = findViewById(R.id.next);
        // The next button starts dimmed and disabled until the text watcher sees input.
        nextButton.setAlpha(0.5f);
        nextButton.setEnabled(false);

        lnLang = findViewById(R.id.ln_lang);
        changeLangText = findViewById(R.id.change_lang);
        imgLang = findViewById(R.id.img_lang);

        deviceCodeTab = findViewById(R.id.device_code);
        lineDevice = findViewById(R.id.line_device);
        scanQrTab = findViewById(R.id.scan_qr_code);
        lineQr = findViewById(R.id.line_qr);
        layoutDeviceCode = findViewById(R.id.layout_device_code);
        layoutScanQr = findViewById(R.id.layout_scan_qr);

        messHd = findViewById(R.id.mess_hd);
        scanButton = findViewById(R.id.scan);
        checkingDevices = findViewById(R.id.checking_devices);
        checkingDevicesScan = findViewById(R.id.checking_devices_scan);
        viewHd = findViewById(R.id.view_hd);

        // setHdText renders this HTML instruction string with its bold parts and line breaks.
        setHdText(messHd, "1. Vào tab <b>\" Nhà hàng \"</b> ở POS máy chủ<br>2. Vào Menu <b>\" Quản lý kết nối \"</b>");
    }

    private void setupListeners() {
        // Both check buttons repeat the same device-id lookup that runs on start.
        checkingDevices.setOnClickListener(this::onCheckDevicesClick);
        checkingDevicesScan.setOnClickListener(this::onCheckDevicesScanClick);
        nextButton.setOnClickListener(this::onDeviceCodeSubmit);
        deviceCodeTab.setOnClickListener(this::onDeviceCodeTabClick);
        scanQrTab.setOnClickListener(this::onQrTabClick);
        viewHd.setOnClickListener(this::onHdImageClick);
        edtDeviceCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any character enables next, including spaces. Because checkDeviceCode strips
                // spaces, input of only spaces is sent as an empty code.
                if (s.toString().length() > 0) {
                    nextButton.setAlpha(1f);
                    nextButton.setEnabled(true);
                } else {
                    nextButton.setAlpha(0.5f);
                    nextButton.setEnabled(false);
                }
            }
        });

        scanButton.setOnClickListener(this::onScanClick);
    }

    private void onCheckDevicesClick(View view) {
        fetchDeviceInfo();
    }

    private void onCheckDevicesScanClick(View view) {
        fetchDeviceInfo();
    }

    private void onDeviceCodeSubmit(View v) {
        checkDeviceCode(edtDeviceCode.getText().toString());
    }

    private void onDeviceCodeTabClick(View view) {
        // Both tabs and lines are grayed first, so only the tab chosen next shows the highlight
        // color.
        resetTabColors();
        highlightTab(deviceCodeTab, lineDevice);
        layoutDeviceCode.setVisibility(View.VISIBLE);
        layoutScanQr.setVisibility(View.GONE);
    }

    private void onQrTabClick(View view) {
        resetTabColors();
        highlightTab(scanQrTab, lineQr);
        layoutDeviceCode.setVisibility(View.GONE);
        layoutScanQr.setVisibility(View.VISIBLE);

    }

    private void onHdImageClick(View view) {
        // The hint image opens in the in-app web view.
        String urlHd = "https://img.vendor.example/images/20220711/1657533708185-image_hd.png";
        Utilities.openInWebView(this, urlHd);
    }

    private void onScanClick(View v) {
        // Scanning goes through the camera permission check, and the scanner opens only when the
        // permission is already granted.
        requestCameraPermission();
    }

    private void highlightTab(TextView tab, View line) {
        tab.setTextColor(App.getInstance().getResources().getColor(R.color.O05EA5));
        line.setBackgroundColor(App.getInstance().getResources().getColor(R.color.O05EA5));
    }

    private void resetTabColors() {
        deviceCodeTab.setTextColor(App.getInstance().getResources().getColor(R.color.color_808080));
        scanQrTab.setTextColor(App.getInstance().getResources().getColor(R.color.color_808080));
        lineQr.setBackgroundColor(App.getInstance().getResources().getColor(R.color.DCDCDC));
        lineDevice.setBackgroundColor(App.getInstance().getResources().getColor(R.color.DCDCDC));
    }

    private void showQrDialog() {
        // The scanned text comes back through onQrScanned to parseStore.
        BarcodeScanDialog.newInstance(this::onQrScanned).show(getSupportFragmentManager(), tag);
    }

    private void setHdText(TextView tv, String fullText) {
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        Spanned html;
        // From API 24 the flag-taking fromHtml is used. Older devices fall back to the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            html = Html.fromHtml(fullText, Html.FROM_HTML_OPTION_USE_CSS_COLORS);
        } else {
            html = Html.fromHtml(fullText);
        }
        tv.setText(html);
        tv.setTypeface(font);
    }

    private void fetchDeviceInfo() {
        String deviceId = Utilities.getDeviceId(this);
        // A success is cast to RestDmItemResponse. A failure only shows a toast, which keeps the
        // user on this screen.
        new ApiRequest().execute(App.getInstance().getCustomerApi().getDeviceInfo(deviceId), response -> handleDeviceInfo((RestDmItemResponse) response), error -> handleError(error));
    }

    private void checkDeviceCode(String code) {
        // The code is trimmed and then every space is removed, so " AB 12 " becomes "AB12". Other
        // whitespace inside the code, such as tabs, stays.
        code = code.trim();
        code = code.replace(" ", "");
        // saveDeviceAndLogin hides this progress. Both the success path and the error path reach
        // it.
        showProgress(this);
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setDeviceId(Utilities.getDeviceId(this));
        deviceInfo.setDeviceCode(code);
        deviceInfo.setActive(1);
        deviceInfo.setType(DeviceInfo.defaultType);
        new ApiRequest().execute(App.getInstance().getCustomerApi().checkDeviceCode(deviceInfo), response -> onCodeChecked((RestDmItemResponse) response), error -> onCodeCheckError(error));
    }

    /**
     * No hideProgress here, because fetchDeviceInfo never shows progress.
     */
    private void handleDeviceInfo(RestDmItemResponse response) {
        DebugLog.logWarning(tag, "Response ");
        DeviceInfo deviceInfo = response.getData();
        saveDeviceAndGoLogin(deviceInfo);
    }

    /**
     * This does the same work as saveDeviceAndLogin without hiding progress. A null device,
     * meaning the server has none for this id, leaves the screen as it is.
     */
    private void saveDeviceAndGoLogin(DeviceInfo device) {
        if (device != null) {
            prefs.putString("DEVICE_CODE", device.getDeviceCode());
            prefs.putString("KEY_BRAND", device.getBrandId());
            prefs.putString("KEY_STOREID", device.getStoreId());
            prefs.putString("KEY_COMPANY", device.getCompanyUid());
            device.save(this);
            App.getInstance().initDevice();
            Intent loginIntent = new Intent(this, LoginActivity.class);
            // CLEAR_TOP together with finish() keeps this screen from staying in the back stack
            // under login.
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginIntent);
            finish();
        }
    }

    private void saveDeviceAndLogin(DeviceInfo device) {
        hideProgress();
        if (device != null) {
            prefs.putString("DEVICE_CODE", device.getDeviceCode());
            prefs.putString("KEY_BRAND", device.getBrandId());
            prefs.putString("KEY_STOREID", device.getStoreId());
            prefs.putString("KEY_COMPANY", device.getCompanyUid());
            device.save(this);
            App.getInstance().initDevice();
            Intent loginIntent = new Intent(this, LoginActivity.class);
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginIntent);
            finish();
        }
    }

    /**
     * A null device returns right after hiding progress, so the full sync and linkStore run only
     * with a saved device.
     */
    private void saveDeviceAndLinkStore(DeviceInfo dm, DeviceRegistration registration) {
        hideProgress();
        if (dm == null) {
            return;
        } else {
            prefs.putString("DEVICE_CODE", dm.getDeviceCode());
            prefs.putString("KEY_BRAND", dm.getBrandId());
            prefs.putString("KEY_STOREID", dm.getStoreId());
            prefs.putString("KEY_COMPANY", dm.getCompanyUid());
            dm.save(this);
            App.getInstance().initDevice();
        }
        Utilities.requestFullSync(this);
        linkStore(registration, dm);
    }

    /**
     * The link request carries the OTP from the scanned QR, and the code and name from the
     * server's device record. The progress shown here is hidden in openHomeWithSession.
     */
    private void linkStore(DeviceRegistration registration, DeviceInfo dm) {
        showProgress(this);
        DeviceRegistration body = new DeviceRegistration();
        body.setOtp(registration.getOtp());
        body.setDeviceCode(dm.getDeviceCode());
        body.setDeviceName(dm.getDeviceName());
        // The link response's data is read as a Session in onDeviceLinked.
        new ApiRequest().execute(App.getInstance().getCustomerApi().linkStore(body), response -> onDeviceLinked((DmRemoveSaleResponse) response), error -> onLinkError(error));
    }

    private void onDeviceLinked(DmRemoveSaleResponse response) {
        Session session = response.getData();
        openHomeWithSession(session);
    }

    /**
     * A failed link opens login instead of home. The error toast is shown after that navigation
     * has started.
     */
    private void onLinkError(ApiException error) {
        Session session = null;
        openHomeWithSession(session);

        error.printStackTrace();
        String errorMss = error.getErrorMessage();
        ToastUtils.showTextToast(App.getInstance(), errorMss);
    }

    /**
     * Analytics is reset on both paths. A session is saved and followed by App.initConfig before
     * the home intent is built. Without a session, login opens with CLEAR_TOP.
     */
    private void openHomeWithSession(Session session) {
        hideProgress();
        Intent loginIntent;
        Analytics.reset();
        if (session != null) {
            session.save(this);
            App.getInstance().initConfig();
            loginIntent = Utilities.createHomeIntent(this);
            Utilities.hideKeyboard(null, this);
        } else {
            loginIntent = new Intent(this, LoginActivity.class);
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(loginIntent);
        finish();
    }

    /**
     * The name typed in the dialog overwrites the device name parsed from the QR before the device
     * is registered.
     */
    private void onStoreSelected(DeviceRegistration store, String storeName) {
        store.setDeviceName(storeName);
        registerStore(store);
    }

    /**
     * Empty content or JSON that fails to parse leaves store null. The scan then ends with only a
     * printed stack trace and no dialog.
     */
    private void parseStore(String content) {
        Gson gson = new Gson();
        DeviceRegistration store = null;
        try {
            if (!TextUtils.isEmpty(content)) {
                store = gson.fromJson(content, DeviceRegistration.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (store != null) {
            showStoreDialog(store);
        }
    }

    private void initLanguageUi() {
        lnLang.setOnClickListener(this::onLangClick);

        // The flag follows the language index, and any index above 2 shows the cn image.
        if (LanguageUtils.getCurrentLanguage() == 0) imgLang.setActualImageResource(R.drawable.vn);
        else if (LanguageUtils.getCurrentLanguage() == 1) imgLang.setActualImageResource(R.drawable.en);
        else if (LanguageUtils.getCurrentLanguage() == 2) imgLang.setActualImageResource(R.drawable.ko);
        else imgLang.setActualImageResource(R.drawable.cn);
        changeLangText.setText(R.string.lang_next);
    }

    private void onLangClick(View view) {
        showLanguageMenu();
    }

    private void showLanguageMenu() {
        // Each item's id matches the language index that onLanguageSelected passes to
        // LanguageUtils.setLanguage.
        PopupMenu popup = new PopupMenu(this, lnLang, Gravity.TOP);
        popup.getMenu().add(0, 0, 0, "Vietnamese");
        popup.getMenu().add(1, 1, 1, "English");
        popup.getMenu().add(2, 2, 2, "Korean");
        popup.getMenu().add(3, 3, 3, "China");

        popup.setOnMenuItemClickListener(this::onLanguageSelected);
        popup.show();
    }

    private void showStoreDialog(DeviceRegistration store) {
        // The dialog returns the typed name, which is bound to this parsed registration.
        DeviceNameDialog.newInstance(name -> onStoreSelected(store, name)).show(getSupportFragmentManager(), tag);

    }

    /**
     * The device is registered with the OTP and the dialog name plus this device's id, marked
     * active with the default type. On success the same store object goes on to linkStore.
     */
    private void registerStore(DeviceRegistration store) {
        showProgress(this);
        DeviceInfo info = new DeviceInfo();
        info.setOtp(store.getOtp());
        info.setDeviceName(store.getDeviceName());
        info.setDeviceId(Utilities.getDeviceId(this));
        info.setActive(1);
        info.setType(DeviceInfo.defaultType);
        new ApiRequest().execute(App.getInstance().getCustomerApi().registerDevice(info), response -> onStoreRegistered(store, (RestDmItemResponse) response), error -> onRegisterError(store, error));
    }

    private void requestCameraPermission() {
        // There are three outcomes. Granted opens the scanner at once. A denial that calls for a
        // rationale shows a confirm dialog leading to app settings. Any other case asks the system
        // with request code 1.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                Utilities.showConfirmDialog(this,
                        App.getInstance().getString(R.string.mess_acces_permission_camera),
                        (dialog, which) -> openAppSettings(dialog, which));

            } else {
                ActivityCompat.requestPermissions(this, BroadcastActions.CAMERA_PERMISSIONS, 1);
            }
        } else {
            showQrDialog();
        }

    }

    /**
     * This is used only by fetchDeviceInfo. It toasts with the activity context, while the other
     * error handlers use App.
     */
    private void handleError(ApiException error) {
        error.printStackTrace();
        String errorMss = error.getErrorMessage();
        ToastUtils.showTextToast(this, errorMss);
    }

    private void openAppSettings(DialogInterface dialog, int which) {
        // This opens the system details screen for this package, from which the camera permission
        // can be granted by hand.
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

}
