/*
 * Short bounce screen: it shows the splash layout, then after 200 ms starts SplashActivity and
 * finishes itself, so BaseActivity.reload restarts the app flow at the splash screen.
 */
package com.norrevik.fabipda.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.norrevik.fabipda.R;

public class LoadingDunmyActivity extends BaseActivity {

    private void scheduleOpenSplash() {

        new Handler().postDelayed(this::openSplash, 200);
    }

    private void openSplash() {
        Intent splashIntent = new Intent(this, SplashActivity.class);
        // setFlags replaces any existing flags with CLEAR_TOP, and addFlags then adds NEW_TASK on
        // top.
        splashIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(splashIntent);
        finish();
    }

    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, LoadingDunmyActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        scheduleOpenSplash();
    }
}
