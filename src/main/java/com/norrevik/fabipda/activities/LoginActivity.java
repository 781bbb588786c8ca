/*
 * Entry screen that hosts the phone login fragment, asks for permissions on creation and forwards
 * the results to PermissionHelper. It tracks keyboard changes on the content view and rebroadcasts
 * them locally as ACTION_KEYBOARD with a boolean extra of the same name, so fragments can react.
 */
package com.norrevik.fabipda.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.bussiness.PermissionHelper;
import com.norrevik.fabipda.fragment.login.LoginPhoneFragment;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.Utilities;

public class LoginActivity extends BaseActivity {
    /**
     * Both tab fields start at 2, and showLoginFragment sets currentTab back to homeTab.
     */
    private int homeTab = 2;
    private int currentTab = 2;

    private LoginPhoneFragment loginFragment;

    private PermissionHelper permissionManager;

    /**
     * Called by the base keyboard check once onCreate has started listening; receivers read false
     * here and true on show.
     */
    @Override
    protected void onKeyboardHidden() {
        Intent intent = new Intent();
        intent.setAction("ACTION_KEYBOARD");

        intent.putExtra("ACTION_KEYBOARD", false);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onKeyboardShown() {
        Intent intent = new Intent();
        intent.setAction("ACTION_KEYBOARD");

        intent.putExtra("ACTION_KEYBOARD", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void showLoginFragment() {
        // One login fragment instance is created lazily and reused each time it is shown again.
        if (loginFragment == null) {
            loginFragment = new LoginPhoneFragment();
        }
        Utilities.hideKeyboard(null, this);
        showFragment(loginFragment, R.id.content, false, false);
        currentTab = homeTab;

    }

    @Override
    public void onBackPressed() {
        DebugLog.logDebug(tag, "Current Tab " + currentTab);
        // Back re-shows the login fragment when another tab is current; otherwise the default back
        // handling runs.
        if (currentTab != homeTab) {
            showLoginFragment();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_no_homebar);

        showLoginFragment();
        permissionManager = new PermissionHelper(this);
        permissionManager.requestPermissions();

        listenForKeyboard(findViewById(R.id.content));

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // permissionManager is created in onCreate before any request is made, so it exists when
        // results arrive.
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
