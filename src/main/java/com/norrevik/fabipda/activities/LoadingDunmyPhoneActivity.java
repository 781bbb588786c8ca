/*
 * Phone-layout loading screen that BaseActivity.reload picks when the phone UI flag is on; it
 * shows the splash layout, and after 200 ms it launches SplashActivity and finishes.
 */
package com.norrevik.fabipda.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.norrevik.fabipda.R;

public class LoadingDunmyPhoneActivity extends BaseActivity {

    private void scheduleOpenSplash() {

        new Handler().postDelayed(this::openSplash, 200);
    }

    private void openSplash() {
        Intent splashIntent = new Intent(this, SplashActivity.class);
        // CLEAR_TOP is set first and NEW_TASK is added to it, so both flags go out on the intent.
        splashIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(splashIntent);
        finish();
    }

    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, LoadingDunmyPhoneActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        scheduleOpenSplash();
    }
}
