/*
 * Shows one sale order in a PosCartFragment. The static start method sends phone-UI devices to
 * OrderPhoneActivity and others to this class. It tags the intent with TYPE 49 and puts the order
 * under KEY_DATA. onCreate builds the fragment only when that TYPE value arrives, so any other
 * intent shows an empty layout. Back and the toolbar home button go to the fragment's leaveScreen
 * while a fragment is present.
 */
package com.norrevik.fabipda.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.phone.OrderPhoneActivity;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.fragment.BaseFragment;
import com.norrevik.fabipda.fragment.posclient.PosCartFragment;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.util.DebugLog;

public class OrderActivity extends BaseActivity {
    private static String TAG = "com.norrevik.fabipda.activities.OrderActivity";
    /**
     * This holds the TYPE extra read in onCreate, and is 0 when the extra is absent.
     */
    public int type = 0;

    public static void start(Context context, SaleOrder order) {
        Intent intent;
        if (App.getInstance().getDevice().getConfig().isEnableUiPhone()) {
            intent = new Intent(context, OrderPhoneActivity.class);
        } else {
            intent = new Intent(context, OrderActivity.class);
        }
        // onCreate compares the TYPE extra with this same 49 before it reads KEY_DATA.
        intent.putExtra("TYPE", 49);
        intent.putExtra("KEY_DATA", order);
        context.startActivity(intent);
    }

    protected void showOrderFragment(SaleOrder saleOrder) {
        showFragment(PosCartFragment.newInstance(saleOrder), R.id.content, false, false);
    }

    /**
     * onCreate passes this layout to setContentView. It must contain R.id.content, where the
     * fragment is placed and where back looks for it.
     */
    protected int getLayoutId() {
        return R.layout.activity_fragment_no_homebar;
    }

    @Override
    public void onBackPressed() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content);
        // While a fragment fills R.id.content, back goes through its leaveScreen, which saves the
        // order before the screen closes. That fragment must be a BaseFragment or the cast fails.
        if (currentFragment != null) {
            ((BaseFragment) currentFragment).leaveScreen();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        type = getIntent().getIntExtra("TYPE", 0);
        if (type == 49) {
            showOrderFragment((SaleOrder) getIntent().getSerializableExtra("KEY_DATA"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugLog.logDebug(TAG, "OnDestry");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent is only logged. getIntent() is not replaced and the shown order does not
        // change.
        DebugLog.logDebug(TAG, "new instance");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // super.onOptionsItemSelected still runs after back has been handled, and its result
            // is returned.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
