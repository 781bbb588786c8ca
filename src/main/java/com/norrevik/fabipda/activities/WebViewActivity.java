/*
 * Hosts a WebViewFragment for the URL string passed under KEY_DATA.
 */
package com.norrevik.fabipda.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import app.device.DeviceConfig;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.fragment.WebViewFragment;

public class WebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Phone UI locks to sensor portrait and other devices to sensor landscape, and this is
        // requested before super.onCreate.
        if (DeviceConfig.getInstance().isEnableUiPhone()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_no_homebar);
        // The extra is handed to the fragment as it is, including when it is null.
        showFragment(WebViewFragment.newInstance(getIntent().getStringExtra("KEY_DATA")), R.id.content, false, false);
    }
}
