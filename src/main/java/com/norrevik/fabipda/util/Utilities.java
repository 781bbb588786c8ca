package com.norrevik.fabipda.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import constants.ActionConstants;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.WebViewActivity;
import com.norrevik.fabipda.activities.MainActivity;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.dialog.BaseAlertDialog;
import com.norrevik.fabipda.service.SynService;
import app.device.DeviceConfig;
import app.device.DeviceInfo;
import network.KdsWebSocketClient;
import app.qrcode.QrCodeWriter;

import java.util.Hashtable;
import java.util.Locale;

public class Utilities {
    protected static String logTag = "com.norrevik.fabipda.util.z";

    public static void requestSectionSync() {
        DebugLog.logDebug(logTag, "init section data in service");
        Intent intent = new Intent(App.getInstance(), SynService.class);
        intent.putExtra("ACTION_SERVICE_SYN", 3);
        App.getInstance().startService(intent);
    }


    public static String buildPaymentQrWithAmount(String accountNumber, String accountName, String describe, String money) {

        String qr = "";
        if (TextUtils.isEmpty(accountNumber) || TextUtils.isEmpty(accountName) || accountNumber.length() < 6) {
            return qr;
        }
        if (TextUtils.isEmpty(describe) || describe.length() > 13) {
            return buildPaymentQr(accountNumber, accountName);
        }

        String payload = "";
        String payloadIndicator = "00020101";
        String methodCode = "0212";
        String paymentChannel = "00" + String.format(Locale.US, "%02d", accountNumber.length()) + accountNumber
                + "01" + String.format(Locale.US, "%02d", accountName.length()) + accountName;
        String accountInforLength = String.format(Locale.US, "%02d", paymentChannel.length());
        String guidField = "0010A000000727" + "01" + accountInforLength + paymentChannel + "0208QRIBFTTA";
        String guidLength = String.format(Locale.US, "%02d", guidField.length());
        String merchantAccountInfo = "38" + guidLength + guidField;
        String countryCode = "5802VN";
        String describeField = "5303704" + "54" + String.format(Locale.US, "%02d", describe.length()) + describe;

        String extraInfo = "";
        if (!TextUtils.isEmpty(money)) {
            String billNumberinDate = App.getInstance().getDevice().getPaymentPrefix() + " " + money.replace("_", "");
            String detail = "08" + String.format(Locale.US, "%02d", billNumberinDate.length()) + billNumberinDate;
            String customData = "62" + String.format(Locale.US, "%02d", detail.length()) + detail;
            extraInfo = customData;
        }
        // the payload ends with the CRC tag "6304" followed by its checksum
        payload = payloadIndicator + methodCode +
                merchantAccountInfo +
                describeField +
                countryCode + extraInfo + "6304";
        payload += crc16Hex(payload).toUpperCase();
        qr = payload;
        return qr;
    }

    public static String buildPaymentQr(String accountNumber, String accountName) {
        String qr = "";
        if (TextUtils.isEmpty(accountNumber) || TextUtils.isEmpty(accountName) || accountNumber.length() < 6 || accountName.length() < 6 || accountName.length() > 19)
            return qr;
        String payload = "";
        String payloadIndicator = "00020101";
        String methodCode = "0212";
        String paymentChannel = "00" + String.format(Locale.US, "%02d", accountNumber.length()) + accountNumber
                + "01" + String.format(Locale.US, "%02d", accountName.length()) + accountName;
        String accountInforLength = String.format(Locale.US, "%02d", paymentChannel.length());
        String guidField = "0010A000000727" + "01" + accountInforLength + paymentChannel + "0208QRIBFTTA";
        String guidLength = String.format(Locale.US, "%02d", guidField.length());
        String merchantAccountInfo = "38" + guidLength + guidField;
        payload = payloadIndicator + methodCode +
                merchantAccountInfo + "6304";
        payload += Utilities.crc16Hex(payload).toUpperCase();
        qr = payload;
        return qr;
    }

    public static void openAppStore(Context mContext) {
        String packageName = mContext.getPackageName();
        try {
            if (isXiaomiMarketInstalled(mContext)) {
                ToastUtils.showResourceToast(mContext, R.string.use_xiaomi);
                launchApp(mContext, "com.android.vending");
            } else {
                mContext.startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id="
                                + packageName)));
            }

        } catch (ActivityNotFoundException anfe) {
            mContext.startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id="
                            + packageName)));
        }

    }

    public static void openUrl(Context context, String data) {
        DebugLog.logWarning("Utilities.gotoUrl()", "DevUser----> " + data);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            DebugLog.logWarning("Utilities.gotoUrl()", "DevUser----> " + e.getMessage());
        }
    }

    public static void openInWebView(Context context, String data) {
        DebugLog.logWarning("Utilities.gotoUrl()", "DevUser----> " + data);
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("KEY_DATA", data);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            DebugLog.logWarning("Utilities.gotoUrl()", "DevUser----> " + e.getMessage());
        }
    }

    public static void hideKeyboard(View v, Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            IBinder binder = (v != null) ? v.getWindowToken() : activity.getCurrentFocus().getWindowToken();
            imm.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception ex) {
            DebugLog.logWarning(logTag, "Err virtual" + ex.getMessage());
        }
    }

    //remove every * in text
    public static void removeRequiredMark(TextView textView) {
        String textViewText = textView.getText().toString();
        textViewText = textViewText.replace("*", "");
        textView.setText(textViewText);
    }

    //append a red * to text
    public static void appendRequiredMark(TextView textView) {
        String textViewText = textView.getText().toString();
        String sub = "<font color=\"red\">*</font>";
        textViewText = textViewText + " ";
        textViewText = textViewText + sub;
        textView.setText(Html.fromHtml(textViewText));
    }

    public static boolean isConfigured() {
        if (!App.getInstance().getDataStore().hasData()) return false;
        return App.getInstance().getDevice().getExtraData().getStatus() == 1;

    }

    public static void broadcastRefresh() {
        Intent intent = new Intent();
        intent.setAction(ActionConstants.REFRESH);
        App.getInstance().dispatchLocalIntent(intent);
    }

    public static boolean launchApp(Context context, String packageName) {

        Intent i = new Intent(Intent.ACTION_MAIN);
        boolean success = false;
        try{
            i = context.getPackageManager().getLaunchIntentForPackage(packageName);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(i);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    public static void broadcastActionData(int action, String value) {
        Intent intent = new Intent();
        intent.setAction(ActionConstants.ACTION_DATA);
        intent.putExtra("KEY_ACTION", action);
        intent.putExtra("KEY_DATA", value);
        App.getInstance().dispatchLocalIntent(intent);
    }

    public static String removeSupplementaryChars(String input) {
        if (TextUtils.isEmpty(input)) return input;
        return input.replaceAll("[^\\u0000-\\uFFFF]", "");
    }

    public static void broadcastValue(String nameAction, String value) {
        Intent intent = new Intent();
        intent.setAction(nameAction);
        intent.putExtra("VALUE", value);
        App.getInstance().dispatchLocalIntent(intent);
    }

    public static String joinWithAsterisk(String firstString, String secondString) {
        return firstString + "*" + secondString;
    }

    public static void setHtmlText(TextView textView, String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textView.setText(Html.fromHtml(text, Html.FROM_HTML_OPTION_USE_CSS_COLORS));
        } else {
            textView.setText(Html.fromHtml(text));
        }
    }

    public static void showSoftKeyboard(View view, Context context) {
        view.requestFocus();

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void showConfirmDialog(Context context, String message, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
                .setPositiveButton(context.getString(R.string.btn_ok), onClickListener)
                .setNegativeButton(context.getString(R.string.btn_cancel), null);


        AlertDialog dialog = builder.create();

        dialog.show();
    }

    public static boolean isValidEmail(String email) {
        return email.matches("[a-zA-Z0-9._-]+@[A-Za-z0-9.-]+\\.+[a-z]+");
    }

    public static void showConnectionError(Activity activity) {
        if(App.getInstance() == null) return;
        if (KdsWebSocketClient.isConnected()) {
            return;
        }
        DeviceInfo deviceInfo = App.getInstance().getDevice();
        String ipLocal =  NetworkUtils.getLocalAddresses(true);
        String posServer = deviceInfo.getExtraData().refreshVersionInfo();
        String message = App.getInstance().getResourceText(R.string.ip_local) + ipLocal + "\nPos Server: " + posServer;
        boolean isSameSegment = NetworkUtils.isSameSubnet(posServer, ipLocal);
        String[] ipSystem = ipLocal.split(",");
        if (isSameSegment) {
            message = App.getInstance().getResourceText(R.string.connect_pos_lan_error);
        } else {
            if (ipLocal.equals("")) {
                message = App.getInstance().getResourceText(R.string.time_out_local);
            } else {
                if (ipSystem[0].equals(posServer)) {
                    return;
                }
                message = App.getInstance().getResourceText(R.string.title_error_connect) + "\n\n" + message;
            }
        }
        String finalMessage = message;
        BroadcastSender.showSingleDialog();
        BaseAlertDialog alert = new BaseAlertDialog(activity) {
            @Override
            public String getHeaderText() {
                return App.getInstance().getResourceText(R.string.warning);
            }

            @Override
            public String getMessageText() {
                return finalMessage;
            }

            @Override
            public void onCancel() {
                dismiss();
            }

            @Override
            public void onOk() {
                dismiss();
            }
        };
        alert.hideCancelButton();
        alert.setOkText(R.string.btn_xacnhan);
        alert.show();

    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static String toTitleCase(String name) {
        if (TextUtils.isEmpty(name)) return name;
        char[] chars = name.toCharArray();
        String res = "";
        boolean newWord = true;
        for (char ch : chars) {
            if (newWord && Character.isLetter(ch)) {
                ch = Character.toUpperCase(ch);
                newWord = false;
            } else if (Character.isWhitespace(ch)) {
                newWord = true;
            }
            res += ch;
        }
        return res;
    }

    public static void broadcastCartUpdate() {
        Intent mIntent = new Intent();
        mIntent.setAction("ACTION_CART_UPDATE");
        App.getInstance().dispatchLocalIntent(mIntent);
    }


    public static boolean isValidPhone(String phone) {
        String p = "^[+]?[0-9]{10,13}$";
        boolean res = false;
        if (phone.matches(p)) {
            res = true;
        }
        return res;
    }


    public static boolean isValidNumberPattern(final String phoneNumber) {
        if (phoneNumber.trim().equals(".")) {
            return true;
        } else if (phoneNumber.matches("^[0-9-]{10,14}$")) {
            if (phoneNumber.length() > 10) {
                if (phoneNumber.length() != 14) {
                    return false;
                } else if (phoneNumber.substring(10, 11).equals("-")) {
                    return true;
                } else {
                    return false;
                }
            } else if (phoneNumber.contains("-")) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    private static boolean isXiaomiMarketInstalled(Context context) {
        return isPackageInstalled(context, "com.xiaomi.market");
    }

    public static String removeVietnameseAccents(String data) {
        char[] txtArr = data.toCharArray();
        char[] ret = new char[txtArr.length];
        for (int i = 0; i < txtArr.length; i++) {
            switch (txtArr[i]) {
                case '\u0089':
                case '\u00d0':
                case '\u0110':
                    ret[i] = 'D';
                    break;
                case '\u00c0':
                case '\u00c1':
                case '\u00c2':
                case '\u00c3':
                case '\u0102':
                case '\u01cd':
                case '\u0202':
                case '\u1ea0':
                case '\u1ea2':
                case '\u1ea4':
                case '\u1ea6':
                case '\u1ea8':
                case '\u1eaa':
                case '\u1eac':
                case '\u1eae':
                case '\u1eb0':
                case '\u1eb2':
                case '\u1eb4':
                case '\u1eb6':
                    ret[i] = 'A';
                    break;
                case '\u00c8':
                case '\u00c9':
                case '\u00ca':
                case '\u0206':
                case '\u1eb8':
                case '\u1eba':
                case '\u1ebc':
                case '\u1ebe':
                case '\u1ec0':
                case '\u1ec2':
                case '\u1ec4':
                case '\u1ec6':
                    ret[i] = 'E';
                    break;
                case '\u00cc':
                case '\u00cd':
                case '\u0128':
                case '\u1ec8':
                case '\u1eca':
                    ret[i] = 'I';
                    break;
                case '\u00d2':
                case '\u00d3':
                case '\u00d4':
                case '\u00d5':
                case '\u01a0':
                case '\u020e':
                case '\u1ecc':
                case '\u1ece':
                case '\u1ed0':
                case '\u1ed2':
                case '\u1ed4':
                case '\u1ed6':
                case '\u1ed8':
                case '\u1eda':
                case '\u1edc':
                case '\u1ede':
                case '\u1ee0':
                case '\u1ee2':
                    ret[i] = 'O';
                    break;
                case '\u00d9':
                case '\u00da':
                case '\u0168':
                case '\u01af':
                case '\u1ee4':
                case '\u1ee6':
                case '\u1ee8':
                case '\u1eea':
                case '\u1eec':
                case '\u1eee':
                case '\u1ef0':
                    ret[i] = 'U';
                    break;
                case '\u00dd':
                case '\u1ef2':
                case '\u1ef4':
                case '\u1ef6':
                case '\u1ef8':
                    ret[i] = 'Y';
                    break;
                case '\u00e0':
                case '\u00e1':
                case '\u00e2':
                case '\u00e3':
                case '\u0103':
                case '\u01ce':
                case '\u0203':
                case '\u1ea1':
                case '\u1ea3':
                case '\u1ea5':
                case '\u1ea7':
                case '\u1ea9':
                case '\u1eab':
                case '\u1ead':
                case '\u1eaf':
                case '\u1eb1':
                case '\u1eb3':
                case '\u1eb5':
                case '\u1eb7':
                    ret[i] = 'a';
                    break;
                case '\u00e8':
                case '\u00e9':
                case '\u00ea':
                case '\u0207':
                case '\u1eb9':
                case '\u1ebb':
                case '\u1ebd':
                case '\u1ebf':
                case '\u1ec1':
                case '\u1ec3':
                case '\u1ec5':
                case '\u1ec7':
                    ret[i] = 'e';
                    break;
                case '\u00ec':
                case '\u00ed':
                case '\u0129':
                case '\u1ec9':
                case '\u1ecb':
                    ret[i] = 'i';
                    break;
                case '\u00f2':
                case '\u00f3':
                case '\u00f4':
                case '\u00f5':
                case '\u01a1':
                case '\u020f':
                case '\u1ecd':
                case '\u1ecf':
                case '\u1ed1':
                case '\u1ed3':
                case '\u1ed5':
                case '\u1ed7':
                case '\u1ed9':
                case '\u1edb':
                case '\u1edd':
                case '\u1edf':
                case '\u1ee1':
                case '\u1ee3':
                    ret[i] = 'o';
                    break;
                case '\u00f9':
                case '\u00fa':
                case '\u0169':
                case '\u01b0':
                case '\u1ee5':
                case '\u1ee7':
                case '\u1ee9':
                case '\u1eeb':
                case '\u1eed':
                case '\u1eef':
                case '\u1ef1':
                    ret[i] = 'u';
                    break;
                case '\u00fd':
                case '\u1ef3':
                case '\u1ef5':
                case '\u1ef7':
                case '\u1ef9':
                    ret[i] = 'y';
                    break;
                case '\u0111':
                    ret[i] = 'd';
                    break;
                default:
                    ret[i] = txtArr[i];
                    break;
            }
        }
        return new String(ret);
    }

    public static int crc16(byte[] bytes) {
        int crc = 0x0000ffff;
        int polynomial = 0x1021;   // 0001 0000 0010 0001  (0, 5, 12)
        for (int index = 0; index < bytes.length; index++) {
            byte b = bytes[index];
            for (int i = 0; i < 8; i++) {
                boolean bit = (b >> (7 - i) & 1) == 1;
                boolean c15 = (crc >> 15 & 1) == 1;
                crc <<= 1;
                if (c15 ^ bit) crc ^= polynomial;
            }
        }
        crc &= 0xffff;
        return crc;
    }

    public static String base64Decode(String str) {
        if (TextUtils.isEmpty(str)) return "";
        byte[] data = Base64.decode(str, Base64.DEFAULT);
        return new String(data);
    }

    public static Bitmap generateQrBitmap(String str, int width, int height) {
        QrCodeWriter writer = new QrCodeWriter();
        BitMatrix bitMatrix = null;
        try {
            bitMatrix = writer.encode(str, BarcodeFormat.QR_CODE, width, height);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bmp;
    }

    public static Bitmap generateQrBitmapWithHints(String str, int width, int height) {
        QrCodeWriter writer = new QrCodeWriter();
        Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        hints.put(EncodeHintType.MARGIN, 0);
        BitMatrix bitMatrix = null;
        try {
            bitMatrix = writer.encode(str, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bmp;
    }

    public static String base64Encode(String str) {
        byte[] data = str.getBytes();
        return  Base64.encodeToString(data, Base64.DEFAULT);
    }

    public static String normalizePhoneNumber(String strPhone) {
        String normalizePhone = "";
        if (strPhone == null || strPhone.equals("")) return normalizePhone;
        if (strPhone.length() < 3) return normalizePhone;
        String number = "0123456789";
        for (int i = 0; i < strPhone.length(); i++) {
            if (number.indexOf("" + strPhone.charAt(i)) < 0) {
                strPhone = strPhone.replace("" + strPhone.charAt(i), "");
                --i;
            }
        }
        if (strPhone.startsWith("084")) {
            normalizePhone = strPhone.substring(1);
        } else if (strPhone.startsWith("0")) {
            normalizePhone = "84" + strPhone.substring(1);
        } else if (strPhone.startsWith("84")) {
            normalizePhone = strPhone;
        } else {
            normalizePhone = "84" + strPhone;
        }
        return normalizePhone.trim();

    }

    public static void requestFullSync(Context context) {
        Intent intent = new Intent(context, SynService.class);
        intent.putExtra("ACTION_SERVICE_SYN", 1);
        context.startService(intent);
    }

    public static String getAppPackageName(Context context) {
        String packageName = context.getPackageName();
        return packageName;
    }

    public static int getVersionCode(Context mContext) {
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static String getVersionName(Context mContext) {
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private static String crc16Hex(String strCrc) {
        int crc = crc16(strCrc.getBytes());
        String value = "";
        value = Integer.toHexString(crc);
        if (value.length() == 4) return value;
        else if (value.length() == 3) return "0" + value;
        else if (value.length() == 2) return "00" + value;
        else if (value.length() == 1) return "000" + value;
        return value;
    }

    public static String getBuildType() {
        String result = "Release";
        return result;
    }

    public static String getDeviceCode() {
        String code = App.getInstance().getPreferences().getString("DEVICE_CODE", "");
        return code;
    }

    public static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return Utilities.toTitleCase(model);
        } else {
            return Utilities.toTitleCase(manufacturer) + " " + model;
        }
    }

    public static String getDeviceId(Context context) {
        String code;
        long hashDeviceId = getStoredDeviceId(context).hashCode();
        if (hashDeviceId < 0) {
            hashDeviceId *= -1;
            code = "PDAO1";

        } else {
            code = "PDAO2";
        }
        code += hashDeviceId;
        return code;
    }

    public static int addImmutableFlag(int intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            intent = intent | PendingIntent.FLAG_IMMUTABLE;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            intent = intent | PendingIntent.FLAG_IMMUTABLE;
        }
        return intent;
    }

    public static String getStoredDeviceId(Context context) {
        PrefsHelper prefsHelper = new PrefsHelper(context);
        String macAddress = prefsHelper.getString("MACSLOW", "");
        if(!TextUtils.isEmpty(macAddress)) return macAddress;
        String newId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        prefsHelper.putString("MACSLOW", newId);
        return newId;
    }

    public static Intent createHomeIntent(Context context) {
        if (DeviceConfig.getInstance().isEnableUiPhone()) {
            return new Intent(context, MainActivity.class);
        } else {
            return new Intent(context, MainActivity.class);
        }
    }

    public static void startSyncService(final Context context) {
        DebugLog.logWarning(logTag, "Start Service comand");
        Intent intent = new Intent(context, SynService.class);
        context.startService(intent);
    }

    // Other names used by the screens and the models.

    /**
     * Text as stored on a sale: characters outside the basic plane (emoji) are removed.
     */
    public static String normalize(String input) {
        return removeSupplementaryChars(input);
    }

    public static String getHardwareInfo() {
        return getDeviceModel();
    }

    public static void showKeyboard(View view, Context context) {
        showSoftKeyboard(view, context);
    }

    public static void hideSoftKeyboard(View view, Activity activity) {
        hideKeyboard(view, activity);
    }

    public static String buildKey(String firstString, String secondString) {
        return joinWithAsterisk(firstString, secondString);
    }

    public static String buildPackageId(String firstString, String secondString) {
        return joinWithAsterisk(firstString, secondString);
    }

    public static Bitmap createQrBitmap(String str, int width, int height) {
        return generateQrBitmap(str, width, height);
    }

    public static Bitmap generateQrCode(String str, int width, int height) {
        return generateQrBitmap(str, width, height);
    }

    /**
     * Bank transfer QR codes carry UTF-8 text and no margin.
     */
    public static Bitmap createVietQrBitmap(String str, int width, int height) {
        return generateQrBitmapWithHints(str, width, height);
    }

    public static Bitmap generateVietQrCode(String str, int width, int height) {
        return generateQrBitmapWithHints(str, width, height);
    }

    /**
     * The device works through the local POS server when it is not configured for the cloud API.
     */
    public static boolean isLocalServerMode() {
        return !isConfigured();
    }

    public static void broadcastCommand(String nameAction, String value) {
        broadcastValue(nameAction, value);
    }

    public static void sendBroadcast(String nameAction, String value) {
        broadcastValue(nameAction, value);
    }

    public static int getPendingIntentFlags(int flags) {
        return addImmutableFlag(flags);
    }

    /**
     * Tells the table screens to reload orders and tables.
     */
    public static void broadcastTableChanged() {
        BroadcastSender.showBroadTable();
    }

    /**
     * Bank transfer QR for the bank BIN and account, carrying the amount and the bill code.
     */
    public static String buildVietQr(String bankBin, String accountNumber, String amount, String billCode) {
        return buildPaymentQrWithAmount(bankBin, accountNumber, amount, billCode);
    }

    public static String buildVietQrContent(String bankBin, String accountNumber, String amount, String billCode) {
        return buildPaymentQrWithAmount(bankBin, accountNumber, amount, billCode);
    }

    /**
     * The text, or "" for null.
     */
    public static String asText(String text) {
        return text == null ? "" : text;
    }

    public static String toSafeString(String text) {
        return asText(text);
    }
}
