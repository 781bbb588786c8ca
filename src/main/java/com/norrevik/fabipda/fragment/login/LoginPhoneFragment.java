/*
 * Drives a login screen with two paths. In the first, a typed phone and password are posted to the
 * customer API. In the second, a scanned QR code either links the device to its current store or,
 * after the user confirms, moves it to the scanned store, wipes local data and links again. Every
 * successful login ends in finishLogin, which caches the session under a "US-" preference key;
 * that cache feeds the saved-accounts popup and the offline fallback in handleLoginFailure. Views
 * are bound in onCreateView and wired in onActivityCreated, which also registers a keyboard
 * receiver that onDestroyView removes.
 */
package com.norrevik.fabipda.fragment.login;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.CateActivity;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.database.DatabaseHelper;
import com.norrevik.fabipda.dialog.BaseAlertDialog;
import com.norrevik.fabipda.fragment.SimpleFragment;
import com.norrevik.fabipda.fragment.dialog.BarcodeScanDialog;
import com.norrevik.fabipda.model.store.DeviceRegistration;
import com.norrevik.fabipda.model.store.StoreBase;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.restful.ApiRequest;
import com.norrevik.fabipda.restful.PosClientApi;
import com.norrevik.fabipda.util.LanguageUtils;
import com.norrevik.fabipda.util.PrefsHelper;
import com.norrevik.fabipda.util.ToastUtils;
import com.norrevik.fabipda.util.Utilities;

import java.util.Map;

import common.Analytics;
import broadcast.BroadcastActions;
import app.device.DeviceInfo;
import app.response.DmRemoveSaleResponse;
import app.response.RestDmItemResponse;
import app.session.Session;
import app.session.User;

public class LoginPhoneFragment extends SimpleFragment {

  private ImageView settingButton;
  private TextView myIdText;
  private View contentPageView;
  private TextView submitButton;
  private EditText phoneInput;
  private View bottomView;
  private View contentView;
  private EditText passwordInput;
  private KeyboardReceiver keyboardReceiver;
  private ScrollView scrollView;
  private View showMailView;
  private TextView messageHd;
  private View langLayout;
  private TextView changeLangText;
  private SimpleDraweeView langImage;
  private int langIndex = 0;
  private View quickLoginView;
  private View viewHd;

  /**
   * Listens for the local "ACTION_KEYBOARD" broadcast and, when its boolean extra is true, scrolls
   * the form to y = 400 so the inputs stay above the keyboard. The scroll is posted to the
   * ScrollView's queue, so it runs on a later pass of the UI thread rather than inside onReceive.
   */
  private class KeyboardReceiver extends BroadcastReceiver {
    private void scrollToKeyboard() {
      scrollView.smoothScrollTo(0, 400);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      boolean isShow = intent.getBooleanExtra("ACTION_KEYBOARD", false);
      if (isShow) {
        scrollView.post(this::scrollToKeyboard);
      }
    }
  }

  /**
   * Shows the flag for the saved language index: 0 gives vn, 1 gives en, 2 gives ko, and any other
   * value falls through to cn. The same index order is used by showLanguagePopup and
   * onLanguageSelected.
   */
  private void setLanguageFlag() {
    langLayout.setOnClickListener(this::onLanguageClick);
    if (LanguageUtils.getSavedLanguageIndex() == 0) {
      langImage.setActualImageResource(R.drawable.vn);
    } else if (LanguageUtils.getSavedLanguageIndex() == 1) {
      langImage.setActualImageResource(R.drawable.en);
    } else if (LanguageUtils.getSavedLanguageIndex() == 2) {
      langImage.setActualImageResource(R.drawable.ko);
    } else {
      langImage.setActualImageResource(R.drawable.cn);
    }
    changeLangText.setText(R.string.lang_next);
  }


  /**
   * Registered on the local broadcast manager, so only broadcasts sent inside this app reach the
   * receiver. Each call replaces the keyboardReceiver field, so it should run once per view
   * lifetime to pair with unregisterKeyboardReceiver.
   */
  private void registerKeyboardReceiver() {
    keyboardReceiver = new KeyboardReceiver();
    IntentFilter filter = new IntentFilter();
    filter.addAction("ACTION_KEYBOARD");
    LocalBroadcastManager.getInstance(activity).registerReceiver(keyboardReceiver, filter);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Only binds views and returns the root. Listeners and text are set later in
    // onActivityCreated, after the host activity is available.
    View rv = super.onCreateView(inflater, container, savedInstanceState);

    myIdText = rv.findViewById(R.id.my_id);
    phoneInput = rv.findViewById(R.id.login_phonenumber);
    passwordInput = rv.findViewById(R.id.login_password);
    submitButton = rv.findViewById(R.id.submit_button);
    bottomView = rv.findViewById(R.id.bottom);
    contentView = rv.findViewById(R.id.content);
    contentPageView = rv.findViewById(R.id.content_page);
    settingButton = rv.findViewById(R.id.setting);
    scrollView = rv.findViewById(R.id.scroll_view);
    showMailView = rv.findViewById(R.id.show_mail);
    settingButton.setOnClickListener(this::onSettingClick);

    messageHd = rv.findViewById(R.id.mess_hd);
    langLayout = rv.findViewById(R.id.ln_lang);
    changeLangText = rv.findViewById(R.id.change_lang);
    langImage = rv.findViewById(R.id.img_lang);
    quickLoginView = rv.findViewById(R.id.quick_login);
    viewHd = rv.findViewById(R.id.view_hd);
    return rv;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Pairs with registerKeyboardReceiver in onActivityCreated, so the receiver never outlives the
    // ScrollView it scrolls.
    unregisterKeyboardReceiver();
  }

  @Override
  protected int getLayoutId() {
    return R.layout.login_phone;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The receiver and view setup come before the click listeners, so a click can never reach a
    // view that has not been initialised. A full sync is requested each time the activity is
    // created.
    registerKeyboardReceiver();
    setupViews();
    new StringBuilder().append("Padding ").append(phoneInput.getPaddingRight());
    submitButton.setOnClickListener(this::onLoginClick);
    Utilities.requestFullSync(activity);
    setLanguageFlag();
  }


  private void setupViews() {
    // Fills the device code label and wires the account, QR and help actions. The help text is set
    // as HTML through setHtmlText.
    myIdText.setText(Utilities.getDeviceCode());
    showMailView.setOnClickListener(this::onAccountsClick);
    quickLoginView.setOnClickListener(this::onQuickLoginClick);
    viewHd.setOnClickListener(this::onHelpImageClick);
    setHtmlText(messageHd, "Bạn không biết lấy QR từ đâu? <br><br>1. Vào tab <b>\" Nhà hàng \"</b> ở POS máy chủ<br>2. Vào Menu <b>\" Quản lý kết nối \"</b>");
  }


  /**
   * Confirm-dialog callback used when camera permission was refused. It opens this app's system
   * details page through a "package:" URI; FLAG_ACTIVITY_NEW_TASK is added to the intent before
   * the call.
   */
  private void openAppSettings(DialogInterface dialog, int which) {
    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
    intent.setData(uri);
    activity.startActivity(intent);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

  }


  /**
   * The phone number is sent in the user's email field, marked active = 1, and tied to the store
   * and brand uids of the current device. The progress indicator shown here is dismissed by
   * finishLogin on both the success and the error path.
   */
  private void login(String phone, String password) {
    showProgress(activity);
    User user = new User();
    user.setEmail(phone);
    user.setPassword(password);
    DeviceInfo deviceInfo = App.getInstance().getDevice();
    user.setActive(1);
    user.setStoreUid(deviceInfo.getStoreUid());
    user.setBrandUid(deviceInfo.getBrandUid());
    new ApiRequest().execute(App.getInstance().getCustomerApi().login(user), response -> handleLoginSuccess((DmRemoveSaleResponse) response), error -> handleLoginError(user, error));
  }

  private void handleLoginSuccess(DmRemoveSaleResponse response) {
    finishLogin(response.getData());
  }

  /**
   * Status 521 overwrites the cached session with "", so the account stays in the popup list but
   * the offline fallback finds no cache. Status 523 removes the key entirely. Any other status
   * tries the cached-password fallback. finishLogin(null) runs last in every case, only to hide
   * the progress and reset analytics.
   */
  private void handleLoginError(User user, ApiException error) {
    error.printStackTrace();
    if (error.getStatusCode() == 521) {
      prefs.putString("US-" + user.getEmail(), "");
      ToastUtils.showTextToast(activity, App.getInstance().getResourceText(R.string.mess_error_login) + "\n" + error.getErrorMessage());
    } else if (error.getStatusCode() == 523) {
      prefs.removeKey("US-" + user.getEmail());
      ToastUtils.showTextToast(activity, App.getInstance().getResourceText(R.string.mess_login_403) + "\n" + error.getErrorMessage());
    } else {
      handleLoginFailure(user, error.getErrorMessage());
    }
    new StringBuilder().append("Error ").append(error.getErrorMessage());
    finishLogin(null);
  }

  private void onHelpImageClick(View v) {
    Utilities.openInWebView(activity, "https://media.example/images/20220711/1657533708185-image_hd.png");
  }

  private void onQuickLoginClick(View v) {
    checkCameraPermission();
  }

  private void onLoginClick(View v) {
    validateAndLogin();
  }

  private void onAccountsClick(View v) {
    showAccountPopup();
  }

  private void onLanguageClick(View v) {
    showLanguagePopup();
  }

  private void onSettingClick(View v) {
    CateActivity.launchType8(activity);
  }

  private void handleStoreLoginSuccess(DmRemoveSaleResponse res) {
    finishLogin(res.getData());
  }

  private void handleQrError(ApiException error) {
    finishLogin(null);
    error.printStackTrace();
    ToastUtils.showTextToast(activity, error.getErrorMessage());
  }

  /**
   * Copies the chosen account name (the pref key minus "US-") into the phone field.
   */
  private boolean onAccountSelected(MenuItem item) {
    phoneInput.setText(item.getTitle());
    return false;
  }

  /**
   * Item ids 0–3 come from showLanguagePopup and are saved as the language index; any other id
   * saves 3. The host activity is then asked to reload.
   */
  private boolean onLanguageSelected(MenuItem item) {
    if (item.getItemId() == 0) {
      LanguageUtils.saveLanguage(0);
    } else if (item.getItemId() == 1) {
      LanguageUtils.saveLanguage(1);
    } else if (item.getItemId() == 2) {
      LanguageUtils.saveLanguage(2);
    } else {
      LanguageUtils.saveLanguage(3);
    }
    activity.reload();
    return false;
  }

  private void onQrScanned(String result) {
    handleQrContent(result);
  }


  /**
   * Offline fallback for a failed login. If a session is cached for this account and the typed
   * password equals the cached one, it logs in with that session. If a cache exists but the
   * password differs, the server message is replaced by the generic login error. With no cache,
   * the server message is shown unchanged.
   */
  private void handleLoginFailure(User user, String defMessage) {
    String userCache = prefs.getString("US-" + user.getEmail(), "");
    if (!TextUtils.isEmpty(userCache)) {
      Session session = Session.parse(userCache);
      if (passwordInput.getText().toString().equals(session.getUserPassword())) {
        autoLogin(session);
        return;
      } else {
        defMessage = App.getInstance().getResourceText(R.string.mess_error_login);
      }
    }

    ToastUtils.showTextToast(activity, defMessage);
  }

  /**
   * Parses the scanned text as a DeviceRegistration JSON object. Empty text, invalid JSON or a
   * missing store uid all end in the scan-error toast. A store uid equal to the current store
   * links the device directly; any other uid asks the user to confirm a store change first.
   */
  private void handleQrContent(String content) {
    new StringBuilder().append("Content JSON: ").append(content);
    DeviceRegistration q = null;
    if (!TextUtils.isEmpty(content)) {
      try {
        Gson gson = new Gson();
        q = gson.fromJson(content, DeviceRegistration.class);

      } catch (Exception ex) {
        ToastUtils.showTextToast(activity, App.getInstance().getResourceText(R.string.error_scan_qr));
        ex.printStackTrace();
      }
    }
    if (q != null && q.getStoreUid() != null) {
      StoreBase storeBase = App.getInstance().getDataStore();
      if (q.getStoreUid().equals(storeBase.getId())) {
        linkDevice(q);
      } else {
        confirmChangeStore(q);
      }
    } else {
      ToastUtils.showTextToast(activity, App.getInstance().getResourceText(R.string.error_scan_qr));
    }

  }

  /**
   * Links this device using the OTP from the scanned QR code.
   */
  private void linkDevice(DeviceRegistration q) {
    // Only the OTP from the QR code plus this device's code and name are sent. A success hands the
    // returned session to finishLogin; a failure goes to handleQrError.
    showProgress(activity);
    DeviceRegistration q2 = new DeviceRegistration();
    DeviceInfo deviceInfo = App.getInstance().getDevice();
    q2.setOtp(q.getOtp());
    q2.setDeviceCode(deviceInfo.getDeviceCode());
    q2.setDeviceName(deviceInfo.getDeviceName());
    new ApiRequest().execute(App.getInstance().getCustomerApi().quickLoginUser(q2), response -> handleStoreLoginSuccess((DmRemoveSaleResponse) response), error -> handleQrError(error));
  }

  /**
   * A null deviceInfo (the error path) only hides the progress. Otherwise it stores the new device
   * code, brand, store id and company, saves the device, clears the cached POS data and
   * re-initialises the device. It then drops all tables, logs out and requests a full sync.
   * linkDevice runs last, reusing the same QR OTP, and reads App.getDevice() for the code and name
   * it sends.
   */
  private void applyStoreData(DeviceInfo deviceInfo, DeviceRegistration q) {
    dismissProgress();
    if (deviceInfo != null) {
      PrefsHelper prefsHelper = App.getInstance().getPreferences();

      prefsHelper.putString("DEVICE_CODE", deviceInfo.getDeviceCode());
      prefsHelper.putString("KEY_BRAND", deviceInfo.getBrandId());
      prefsHelper.putString("KEY_STOREID", deviceInfo.getStoreId());
      prefsHelper.putString("KEY_COMPANY", deviceInfo.getCompanyUid());
      deviceInfo.save(activity);
      prefsHelper.putString("KEY_POS_DATA", "");
      App.getInstance().initDevice();
      DatabaseHelper.dropAllTables();
      Session.logout(activity);
      Utilities.requestFullSync(activity);
      linkDevice(q);
    }
  }

  /**
   * A null session only hides the progress and resets analytics. With a session, the typed
   * password is written into the user object, and the session is stored as base64 JSON under "US-"
   * plus the email. That is the same cache that handleLoginFailure parses and showAccountPopup
   * lists. After saving, it opens the home screen and finishes this activity.
   */
  private void finishLogin(Session session) {
    dismissProgress();
    Analytics.reset();
    if (session != null) {
      User user = session.getUser();
      user.setPassword(passwordInput.getText().toString());
      String value = Utilities.base64Encode(new Gson().toJson(session));
      prefs.putString("US-" + user.getEmail(), value);
      session.save(activity);
      App.getInstance().initConfig();
      Intent firstIntent = Utilities.createHomeIntent(activity);
      Utilities.hideKeyboard(null, activity);
      startActivity(firstIntent);
      activity.finish();
    }
  }

  /**
   * Used by the offline fallback. The cached session is saved with the fixed token
   * "POS_AUTO_LOGIN" and the home screen opens, without any server call.
   */
  private void autoLogin(Session session) {
    dismissProgress();
    if (session != null) {
      session.setToken("POS_AUTO_LOGIN");
      session.save(activity);
      App.getInstance().initConfig();
      Intent firstIntent = Utilities.createHomeIntent(activity);
      Utilities.hideKeyboard(null, activity);
      startActivity(firstIntent);
      activity.finish();
    }
  }

  /**
   * Android N and later parse the HTML with FROM_HTML_OPTION_USE_CSS_COLORS; older versions use
   * the single-argument fromHtml. The Roboto typeface is loaded from assets on each call.
   */
  private void setHtmlText(TextView textView, String text) {
    Typeface custom_font = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Regular.ttf");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      textView.setText(Html.fromHtml(text, Html.FROM_HTML_OPTION_USE_CSS_COLORS));
    } else {
      textView.setText(Html.fromHtml(text));
    }
    textView.setTypeface(custom_font);
  }

  /**
   * Lists every pref key starting with "US-" with the prefix removed; for example, "US-abc" shows
   * as "abc". Other keys are skipped, and the popup stays hidden when no key matches.
   */
  private void showAccountPopup() {
    Map<String, ?> accounts = prefs.getAll();
    if (accounts.size() > 0) {
      PopupMenu popup = new PopupMenu(activity, phoneInput, Gravity.BOTTOM);
      for (String key : accounts.keySet()) {
        if (key.startsWith("US-")) {
          popup.getMenu().add(key.substring(3));
        }
      }
      popup.setOnMenuItemClickListener(this::onAccountSelected);
      if (popup.getMenu().size() > 0) {
        popup.show();
      }
    }
  }

  private void showLanguagePopup() {
    // Each item's group, id and order equal the language index that onLanguageSelected saves.
    PopupMenu popup = new PopupMenu(activity, langLayout, Gravity.TOP);
    popup.getMenu().add(0, 0, 0, "Vietnamese");
    popup.getMenu().add(1, 1, 1, "English");
    popup.getMenu().add(2, 2, 2, "Korean");
    popup.getMenu().add(3, 3, 3, "China");
    popup.setOnMenuItemClickListener(this::onLanguageSelected);
    popup.show();
  }

  private void showScanner() {
    // The scanned text is passed through onQrScanned to handleQrContent.
    BarcodeScanDialog.newInstance(this::onQrScanned).show(activity.getSupportFragmentManager(), tag);
  }

  private void unregisterKeyboardReceiver() {
    // Any exception from unregistering is swallowed, so tearing down the view does not fail here.
    try {
      LocalBroadcastManager.getInstance(activity).unregisterReceiver(keyboardReceiver);
    } catch (Exception ex) {

    }
  }

  /**
   * Check for camera permissions
   **/
  private void checkCameraPermission() {
    // If camera permission is already granted, the scanner opens right away. If it was refused
    // before, a dialog offers the app settings page. Otherwise the permission is requested with
    // request code 1.
    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      // If the permission was refused before, offer to open the app settings
      if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
        Utilities.showConfirmDialog(activity, App.getInstance().getString(R.string.mess_acces_permission_camera), this::openAppSettings);
      } else {
        ActivityCompat.requestPermissions(activity, BroadcastActions.CAMERA_PERMISSIONS, 1);
      }
    } else {
      showScanner();
    }
  }

  /**
   * Moves this device to the store from the scanned QR code.
   */
  private void changeStore(DeviceRegistration q) {
    // The request carries this device's current identifiers, including its current store uid, plus
    // the scanned OTP and the action "CHANGE_STORE". It is sent only when the QR data has no
    // device code; otherwise the progress is hidden and a change-store error toast is shown.
    showProgress(activity);
    DeviceRegistration q2 = new DeviceRegistration();
    DeviceInfo deviceInfo = App.getInstance().getDevice();
    new StringBuilder().append("Device name: ").append(deviceInfo.getDeviceName());
    q2.setOtp(q.getOtp());
    q2.setDeviceCode(deviceInfo.getDeviceCode());
    q2.setDeviceId(deviceInfo.getDeviceId());
    q2.setStoreUid(deviceInfo.getStoreUid());
    q2.setDeviceName(deviceInfo.getDeviceName());
    q2.setBrandUid(deviceInfo.getBrandUid());
    q2.setCompanyUid(deviceInfo.getCompanyUid());
    q2.setAction("CHANGE_STORE");
    ApiRequest request = new ApiRequest();
    PosClientApi api = App.getInstance().getCustomerApi();
    if (TextUtils.isEmpty(q.getDeviceCode())) {
      request.execute(api.quickLoginDeviceByStore(q2), response -> handleChangeStoreSuccess(q, (RestDmItemResponse) response), error -> handleChangeStoreError(q, error));
    } else {
      dismissProgress();
      ToastUtils.showToast(R.string.change_store_error);
    }
  }

  /**
   * Applies the device data returned for the new store and links the device.
   */
  private void handleChangeStoreSuccess(DeviceRegistration q, RestDmItemResponse res) {
    applyStoreData(res.getData(), q);
  }

  /**
   * Hides the progress and shows the error message.
   */
  private void handleChangeStoreError(DeviceRegistration q, ApiException res) {
    applyStoreData(null, q);
    res.printStackTrace();
    ToastUtils.showTextToast(activity, res.getErrorMessage());
  }

  /**
   * Asks the user to confirm switching to the scanned store.
   */
  private void confirmChangeStore(DeviceRegistration q) {
    BaseAlertDialog baseAlertDialog = new BaseAlertDialog(activity) {
      @Override
      public String getHeaderText() {
        return App.getInstance().getResourceText(R.string.title_change_store);
      }

      @Override
      public String getMessageText() {
        // The "#store" placeholder in the message is replaced with the scanned store's name.
        String text = App.getInstance().getResourceText(R.string.content_change_store);
        text = text.replace("#store", q.getStoreName());
        return text;
      }

      @Override
      public void onCancel() {
        dismiss();
      }

      @Override
      public void onOk() {
        // changeStore shows its own progress, and it is called before the dialog is dismissed.
        changeStore(q);
        dismiss();
      }
    };
    baseAlertDialog.show();
  }

  private void validateAndLogin() {
    // Both fields are trimmed, so whitespace-only input counts as empty. The phone is checked
    // first, and login runs only when both fields are non-empty.
    String phone = phoneInput.getText().toString().trim();
    String pass = passwordInput.getText().toString().trim();
    if (TextUtils.isEmpty(phone)) {
      ToastUtils.showTextToast(App.getInstance(), getResources().getString(R.string.email) + " " + getResources().getString(R.string.not_empty));
    } else if (!TextUtils.isEmpty(pass)) {
      login(phone, pass);
    } else {
      ToastUtils.showTextToast(App.getInstance(), getResources().getString(R.string.pass_word) + " " + getResources().getString(R.string.not_empty));
    }
  }
}
