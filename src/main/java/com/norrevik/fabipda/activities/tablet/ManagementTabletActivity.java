package com.norrevik.fabipda.activities.tablet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.BaseActivity;
import com.norrevik.fabipda.fragment.printer.PrinterManageFragment;
import com.norrevik.fabipda.fragment.printer.PrinterMenuFragment;
import com.norrevik.fabipda.fragment.printer.ProvisionalPrinterFragment;

/**
 * Tablet screen for the printer settings, opened from the profile tab outside category mode: the
 * printer menu on the left, the screen its entry opens on the right.
 */
public class ManagementTabletActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, ManagementTabletActivity.class));
    }

    /**
     * The menu shows the printer list itself once its view is created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_management_tablet);
        if (savedInstanceState == null) {
            showFragment(PrinterMenuFragment.newInstance(), R.id.menu_content, false, false);
        }
    }

    public void showPrinterFragment() {
        showFragment(PrinterManageFragment.newInstance(), R.id.content, false, false);
    }

    public void showPrinterSettingsFragment() {
        showFragment(ProvisionalPrinterFragment.newInstance(), R.id.content, false, false);
    }
}
