/*
 * Shows a splash layout while it requests full and section syncs, then after 1500 ms forwards to
 * registration, login or home. The handler holds the one pending navigation, and onDestroy removes
 * it so a destroyed splash never navigates. Transitions are turned off on resume and on finish, so
 * the switch has no animation.
 */
package com.norrevik.fabipda.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import app.session.Session;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.Utilities;

public class SplashActivity extends AppCompatActivity {
    private Handler handler;
    private Runnable navigateRunnable = this::navigateNext;

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug("SplashActivity", "OnCreate 1.1");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        handler = new Handler();
        // Clearing any earlier post before posting leaves at most one navigation pending.
        handler.removeCallbacks(navigateRunnable);
        handler.postDelayed(navigateRunnable, 1500);
        Utilities.requestFullSync(this);
        Utilities.requestSectionSync();
        DebugLog.logWarning("SplashActivity", "DeviceId " + Utilities.getDeviceCode());
    }

    @Override
    protected void onResume() {
        super.onResume();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            handler.removeCallbacks(navigateRunnable);
        }
        super.onDestroy();
    }

    private void navigateNext() {
        Session session = App.getInstance().getConfigManager();
        Intent intent;
        String deviceCode = Utilities.getDeviceCode();
        // The device code is checked first, so a missing code leads to registration even when a
        // session is logged in. Login comes next, and home only when both are present.
        if (TextUtils.isEmpty(deviceCode)) {
            intent = new Intent(this, RegisterDeviceActivity.class);
        } else if (!session.isLoggedIn()) {
            intent = new Intent(this, LoginActivity.class);
        } else {
            intent = Utilities.createHomeIntent(this);
        }
        // CLEAR_TOP with finish() keeps the splash out of the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
