/*
 * Decides from Firebase Remote Config values whether the installed build must be updated and, if
 * so, shows a dialog that cannot be dismissed and sends the user to an update link or the app
 * store. fetchRemoteConfig starts a fetch-and-activate with a one-hour minimum interval.
 * checkAppVersion later reads the active values, stores the stetho value in preferences and asks
 * isUpdateRequired, which checks a version blacklist before comparing dotted version numbers
 * segment by segment. With nothing active, getString yields empty strings, so no dialog appears.
 */
package com.norrevik.fabipda.bussiness;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.dialog.DialogFactory;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.Utilities;

public class AppUpdateChecker {

    private static final String TAG = "com.norrevik.fabipda.bussiness.g";

    public static String VERSION_KEY = "fabi_pda_android_version";
    public static String LINK_KEY = "fabi_pda_android_link_update";
    public static String STETHO_KEY = "android_stetho";
    public static String BLACK_LIST_VERSION_KEY = "fabi_pda_black_list_version";

    /**
     * Set only by fetchRemoteConfig; checkAppVersion reads FirebaseRemoteConfig.getInstance()
     * directly instead of this field.
     */
    private static FirebaseRemoteConfig remoteConfig;

    public static void fetchRemoteConfig() {
        try {
            remoteConfig = FirebaseRemoteConfig.getInstance();
            // A fetch less than an hour after the last one is served from the cached values
            // instead of the network.
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(3600L).build();
            remoteConfig.setConfigSettingsAsync(configSettings);
            // The fetch is asynchronous, so a checkAppVersion call made right after this one still
            // sees the previously active values; any exception while setting up is swallowed.
            remoteConfig.fetchAndActivate().addOnCompleteListener(task -> onConfigFetched(task));
        } catch (Exception e) {
        }
    }

    /**
     * Returns true when the running version is blacklisted or is lower than remoteUpdatedVersion.
     * Any parse failure, such as a non-numeric segment like "1.2b", is caught and gives false.
     */
    public static boolean isUpdateRequired(String remoteUpdatedVersion, String blackListAppVersion) {
        try {
            boolean isRequired = false;
            // An empty remote version means no update is configured, so even a blacklisted version
            // is not forced to update.
            if (TextUtils.isEmpty(remoteUpdatedVersion)) {
                return isRequired;
            }
            PackageInfo pInfo = App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0);
            String version = pInfo.versionName;

            // The version must appear as a whole entry: version 1.2 does not match a list that holds 1.2.3.
            if (!TextUtils.isEmpty(blackListAppVersion) && containsVersion(blackListAppVersion, version)) {
                return true;
            }

            // Both versions are split on literal dots, so "1.10" gives the segments 1 and 10 and
            // compares as ten, not as one.
            String[] curVersions = version.split("\\.");
            String[] updatedVersions = remoteUpdatedVersion.split("\\.");
            // Iterates over the remote segments only. Current 1.2.3 against remote 1.2 ends the
            // loop with all segments equal and returns false.
            for (int i = 0; i < updatedVersions.length; i++) {
                int updatedVer = Integer.parseInt(updatedVersions[i]);
                // A segment the current version lacks is taken as equal. Current 1.2 against
                // remote 1.2.5 compares 5 with 5, so no update is required.
                int curVer = updatedVer;
                if (i < curVersions.length) {
                    curVer = Integer.parseInt(curVersions[i]);
                }
                DebugLog.logDebug(TAG, "check app: " + curVer + " " + updatedVer);

                // The first unequal segment decides. Current 1.9.0 against remote 1.10.0 gives 10
                // > 9 and returns true, while current 1.3 against remote 1.2.9 gives 2 < 3 and
                // returns false.
                if (updatedVer > curVer) {
                    return true;
                } else if (updatedVer < curVer) {
                    return false;
                }
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Finds version inside list only where it is not touched by a letter, digit or dot on either
     * side, so any other separator such as a comma or space delimits entries. In "1.2.3,1.4",
     * "1.4" matches at index 6 (preceded by a comma, ending at the string end), but "1.2" does not
     * match because a dot follows it.
     */
    private static boolean containsVersion(String list, String version) {
        int from = 0;
        while (from <= list.length()) {
            int idx = list.indexOf(version, from);
            if (idx < 0) {
                break;
            }
            int end = idx + version.length();
            boolean startOk = idx == 0 || !isVersionChar(list.charAt(idx - 1));
            boolean endOk = end == list.length() || !isVersionChar(list.charAt(end));
            if (startOk && endOk) {
                return true;
            }
            // Restarts one character after a rejected hit so overlapping later occurrences are
            // still found; indexOf returns -1 once none remain, which ends the loop.
            from = idx + 1;
        }
        return false;
    }

    private static boolean isVersionChar(char c) {
        return Character.isLetterOrDigit(c) || c == '.';
    }

    /**
     * Only logs whether new values were activated; failures are ignored and the old values stay
     * active.
     */
    private static void onConfigFetched(Task<Boolean> task) {
        if (task.isSuccessful()) {
            boolean updated = task.getResult();
            DebugLog.logDebug(TAG, "Config params updated: " + updated);
        }
    }

    /**
     * An empty remote link falls back to the store listing.
     */
    private static void onUpdateClick(String link, Context context, View v) {
        if (!TextUtils.isEmpty(link)) {
            Utilities.openUrl(context, link);
        } else {
            Utilities.openAppStore(context);
        }
    }

    /**
     * The positive button exists only after the dialog is shown, which is why this runs from the
     * show listener. Replacing the button's click listener this way keeps the AlertDialog from
     * dismissing on click, so the update prompt stays up after the link opens. It relies on
     * DialogFactory returning an AlertDialog.
     */
    private static void onDialogShown(Dialog dialog, String link, Context context, DialogInterface dialog2) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> onUpdateClick(link, context, v));
    }

    public static void checkAppVersion(Context context) {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        final String mess = context.getString(R.string.mess_update);
        String linkUpdate = remoteConfig.getString(LINK_KEY);
        String newVersion = remoteConfig.getString(VERSION_KEY);
        final String blackListDenyUse = remoteConfig.getString(BLACK_LIST_VERSION_KEY);

        final String stetho = remoteConfig.getString(STETHO_KEY);
        // The stetho value is stored on every check, even when no update is needed.
        App.getInstance().getPreferences().putString("KEYANDROIDSTETHO", stetho);

        DebugLog.logDebug(TAG, "mess " + mess + "/ " + linkUpdate + "/ " + newVersion);
        if (isUpdateRequired(newVersion, blackListDenyUse)) {
            Dialog dialog = DialogFactory.createDialog(context, context.getString(R.string.title_alert),
                    mess, null, null, context.getString(R.string.btn_capnhap), null);

            // Together with setCanceledOnTouchOutside(false), back presses and outside taps cannot
            // close the dialog, so the update button is the only way out.
            dialog.setCancelable(false);

            dialog.setOnShowListener(dialog2 -> onDialogShown(dialog, linkUpdate, context, dialog2));
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();

        }
    }
}
