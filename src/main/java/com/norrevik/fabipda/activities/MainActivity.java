/*
 * Home screen after login. onCreate sets the layout, runs setupApp (network setup, permission
 * request, server version prompt, network-address warning), shows HomeFragment and warns when the
 * device time zone reads GMT+08:00. Back needs two presses within two seconds, and the second
 * press stops the sync service. onDestroy sends SynService one more start command, and every
 * resume checks the app version again.
 */
package com.norrevik.fabipda.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.bussiness.AppUpdateChecker;
import com.norrevik.fabipda.bussiness.PermissionHelper;
import com.norrevik.fabipda.dialog.BaseAlertDialog;
import com.norrevik.fabipda.fragment.HomeFragment;
import com.norrevik.fabipda.service.SynService;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.NetworkUtils;

import common.Analytics;

import java.util.TimeZone;

public class MainActivity extends BaseActivity {

    private HomeFragment homeFragment;

    private PermissionHelper permissionManager;

    private void initViews() {
    }

    /**
     * Network setup runs before the permission request and the two warning dialogs, which may
     * appear on top of the home fragment that is shown next.
     */
    private void setupApp() {
        App.getInstance().getNetBussiness().initialize();
        permissionManager = new PermissionHelper(this);
        permissionManager.requestPermissions();
        checkServerVersion();
        checkLicense();
    }

    /**
     * The short, non-daylight display name is trimmed and compared; on a match, OK opens the
     * system date settings and cancel only closes the dialog.
     */
    private void checkTimeZone() {
        TimeZone timeZone = TimeZone.getDefault();
        String timeString = timeZone.getDisplayName(false, TimeZone.SHORT);
        DebugLog.logDebug(tag, "Time zone " + timeString);


        if ("GMT+08:00".equals(timeString.trim())) {
            DebugLog.logDebug(tag, "Show change time zone");

            new BaseAlertDialog(this) {
                @Override
                public String getHeaderText() {
                    return getString(R.string.thongbao);
                }

                @Override
                public String getMessageText() {
                    return getString(R.string.change_gmt);
                }

                @Override
                public void onCancel() {
                    dismiss();
                }

                @Override
                public void onOk() {
                    startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
                    dismiss();
                }
            }.show();


        }


    }

    private void initState() {

    }

    /**
     * Returns silently when no server version is stored. For example, a stored "310" parses to
     * 310, which is below 324, so the update prompt appears with only an OK button.
     */
    private void checkServerVersion() {

        String serverVersion = prefs.getString("KEY_SERVER", "");
        if (TextUtils.isEmpty(serverVersion)) {
            return;
        }
        int serverVersionNumner = 0;
        try {
            serverVersionNumner = Integer.parseInt(serverVersion);
        } catch (Exception e) {
        }
        // A stored value that fails to parse leaves 0, so a non-numeric version also triggers the
        // prompt.
        if (serverVersionNumner < 324) {
            BaseAlertDialog alert = new BaseAlertDialog(this) {
                @Override
                public String getHeaderText() {
                    return null;
                }

                @Override
                public String getMessageText() {
                    return getString(R.string.pos_sv_require_update);
                }

                @Override
                public void onCancel() {
                    prefs.putInt("NOT_SHOW_UPDATE", 20);
                    dismiss();
                }

                @Override
                public void onOk() {
                    // Each OK adds one to the NOT_SHOW_UPDATE counter, while cancel stores 20
                    // there.
                    int notShowUpdate = prefs.getInt("NOT_SHOW_UPDATE", 0);
                    notShowUpdate++;
                    prefs.putInt("NOT_SHOW_UPDATE", notShowUpdate);
                    dismiss();
                }
            };
            alert.hideCancelButton();
            alert.show();
        }
    }

    /**
     * The warning appears only when getLocalAddresses returns an empty or null string; its OK
     * button finishes this activity and its cancel button just closes the dialog.
     */
    private void checkLicense() {

        String ipAdress = NetworkUtils.getLocalAddresses(true);

        if (!TextUtils.isEmpty(ipAdress)) {
            return;
        }
        BaseAlertDialog alert = new BaseAlertDialog(this) {
            @Override
            public String getHeaderText() {
                return null;
            }

            @Override
            public String getMessageText() {
                return getString(R.string.warning_v6);
            }

            @Override
            public void onCancel() {
                dismiss();
            }

            @Override
            public void onOk() {
                finish();
                dismiss();
            }
        };
        alert.setOkText(R.string.btn_kiemtra);
        alert.setCancelText(R.string.dismiss);
        alert.show();
    }

    /**
     * Unlike LoginActivity, the keyboard change is sent through App.dispatchLocalIntent, with the
     * same action and extra.
     */
    @Override
    protected void onKeyboardHidden() {
        Intent intent = new Intent();
        intent.setAction("ACTION_KEYBOARD");

        intent.putExtra("ACTION_KEYBOARD", false);
        App.getInstance().dispatchLocalIntent(intent);
    }

    @Override
    protected void onKeyboardShown() {
        Intent intent = new Intent();
        intent.setAction("ACTION_KEYBOARD");

        intent.putExtra("ACTION_KEYBOARD", true);
        App.getInstance().dispatchLocalIntent(intent);
    }

    /**
     * A new HomeFragment is created on every call, and the action bar title is set only when an
     * action bar exists.
     */
    public void showHomeFragment() {
        homeFragment = HomeFragment.newInstance();
        showFragment(homeFragment, R.id.content, false, false);
        setActionBarTitle(getString(R.string.ban_hang));
    }

    protected int getLayoutId() {
        return R.layout.activity_fragment_no_homebar;
    }

    public void setActionBarTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    /**
     * True during the two seconds after a first back press; a second press in that window exits.
     */
    boolean exitPending = false;

    @Override
    public void onBackPressed() {
        if (!exitPending) {
            Toast.makeText(this, getString(R.string.exit_ask), Toast.LENGTH_SHORT).show();

            exitPending = true;

            // A single interval equal to the whole duration means onTick does no useful work, and
            // onFinish clears the flag after 2000 ms.
            new CountDownTimer(2000, 2000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    exitPending = false;
                }
            }.start();

        } else {
            // Stops the sync service before the default back handling closes this screen.
            SynService.stopSyncService(this);
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        initViews();
        initState();
        setupApp();
        showHomeFragment();
        checkTimeZone();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Even while being destroyed, the activity sends SynService a start command with
        // ACTION_SERVICE_SYN set to 2.
        Intent it = new Intent(this, SynService.class);
        it.putExtra("ACTION_SERVICE_SYN", 2);
        startService(it);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The app version check and the analytics hook run on every resume, not only on first
        // creation.
        AppUpdateChecker.checkAppVersion(this);
        Analytics.onMainResume();
    }

}
