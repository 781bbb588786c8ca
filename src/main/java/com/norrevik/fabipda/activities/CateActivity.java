/*
 * Single host activity for many secondary screens. Each static launcher starts it with an integer
 * TYPE extra, and some add an order, printer or string payload. onCreate maps that number to one
 * fragment in R.id.content, with no back stack and no animation. Because nothing is stacked, back
 * goes to the shown fragment's leaveScreen. The phone or tablet layout only matters when the
 * order-action fragment is chosen; in either mode the launchers build the same intent.
 */
package com.norrevik.fabipda.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.fragment.BaseFragment;
import com.norrevik.fabipda.fragment.InfoFragment;
import com.norrevik.fabipda.fragment.SettingFragment;
import com.norrevik.fabipda.fragment.login.DeviceInfoFragment;
import com.norrevik.fabipda.fragment.o2o.CallWaiterO2oFragment;
import com.norrevik.fabipda.fragment.o2o.O2oOrderFragment;
import com.norrevik.fabipda.fragment.o2o.OrderListFragment;
import com.norrevik.fabipda.fragment.o2o.phone.OrderRequestFragment;
import com.norrevik.fabipda.fragment.orderhistory.OrderHistoryFragment;
import com.norrevik.fabipda.fragment.posclient.kds.NotifiKdsFragment;
import com.norrevik.fabipda.fragment.printer.AddPrinterFragment;
import com.norrevik.fabipda.fragment.printer.PrinterManageFragment;
import com.norrevik.fabipda.fragment.printer.ProvisionalPrinterFragment;
import com.norrevik.fabipda.fragment.salesinterface.SalesInterfaceFragment;

import app.ui.area.AreaManageFragment;
import app.device.DeviceConfig;
import menu.FrameMenuFragment;
import app.order.model.OrderRequest;
import app.model.printer.PrinterDevice;
import report.ReportListFragment;
import salepayment.SalePaymentFragment;

public class CateActivity extends BaseActivity {
    /**
     * Extra key for the serializable payload that types 6, 10 and 12 carry; onCreate reads it back
     * with getSerializableExtra and casts it.
     */
    public static String KEY_OBJECT = "keyObject";
    /**
     * TYPE read in onCreate, or 0 when the extra is missing; 0 matches no branch, so the container
     * stays empty.
     */
    public int currentType = 0;

    /**
     * TYPE 5 is handled in onCreate's second chain and shows InfoFragment.
     */
    public static void launchType5(Context context) {
        Intent intent;
        if (DeviceConfig.getInstance().isEnableUiPhone()) {
            intent = new Intent(context, CateActivity.class);
        } else {
            intent = new Intent(context, CateActivity.class);
        }
        intent.putExtra("TYPE", 5);
        context.startActivity(intent);
    }

    public static void launchType13(Context context) {
        Intent intent;
        if (DeviceConfig.getInstance().isEnableUiPhone()) {
            intent = new Intent(context, CateActivity.class);
        } else {
            intent = new Intent(context, CateActivity.class);
        }
        intent.putExtra("TYPE", 13);
        context.startActivity(intent);
    }

    /**
     * TYPE 9 passes KEY_DATA to NotifiKdsFragment unchanged; if the string is null, null is passed
     * on.
     */
    public static void launchTypeWithData(Context context, String data) {
        Intent intent;
        if (DeviceConfig.getInstance().isEnableUiPhone()) {
            intent = new Intent(context, CateActivity.class);
        } else {
            intent = new Intent(context, CateActivity.class);
        }
        intent.putExtra("TYPE", 9);
        intent.putExtra("KEY_DATA", data);
        context.startActivity(intent);
    }

    /**
     * TYPE 7 opens OrderHistoryFragment.
     */
    public static void launchType7(Context context) {
        Intent intent;
        if (DeviceConfig.getInstance().isEnableUiPhone()) {
            intent = new Intent(context, CateActivity.class);
        } else {
            intent = new Intent(context, CateActivity.class);
        }
        intent.putExtra("TYPE", 7);
        context.startActivity(intent);
    }

    /**
     * TYPE 10 carries the order under KEY_OBJECT and the action under KEY_ACTION, and onCreate
     * hands both to showOrderAction.
     */
    public static void launchTypeWithOrderAction(Context context, OrderRequest order, String action) {
        Intent intent;
        if (DeviceConfig.getInstance().isEnableUiPhone()) {
            intent = new Intent(context, CateActivity.class);
        } else {
            intent = new Intent(context, CateActivity.class);
        }
        intent.putExtra("TYPE", 10);
        intent.putExtra(KEY_OBJECT, order);
        intent.putExtra("KEY_ACTION", action);
        context.startActivity(intent);
    }

    /**
     * TYPE 14 opens PrinterManageFragment, and openPrinterConfig and openPrinterManage both end up
     * here.
     */
    public static void launchType14(Context context) {
        Intent intent;
        if (DeviceConfig.getInstance().isEnableUiPhone()) {
            intent = new Intent(context, CateActivity.class);
        } else {
            intent = new Intent(context, CateActivity.class);
        }
        intent.putExtra("TYPE", 14);
        context.startActivity(intent);
    }

    /**
     * TYPE 16 opens ProvisionalPrinterFragment through showPrinterList.
     */
    public static void launchType16(Context context) {
        Intent intent;
        if (DeviceConfig.getInstance().isEnableUiPhone()) {
            intent = new Intent(context, CateActivity.class);
        } else {
            intent = new Intent(context, CateActivity.class);
        }
        intent.putExtra("TYPE", 16);
        context.startActivity(intent);
    }

    /**
     * TYPE 17 opens SalesInterfaceFragment.
     */
    public static void launchType17(Context context) {
        Intent intent;
        if (DeviceConfig.getInstance().isEnableUiPhone()) {
            intent = new Intent(context, CateActivity.class);
        } else {
            intent = new Intent(context, CateActivity.class);
        }
        intent.putExtra("TYPE", 17);
        context.startActivity(intent);
    }

    /**
     * TYPE 15 opens SalePaymentFragment through showTableFragment.
     */
    public static void launchType15(Context context) {
        Intent intent;
        if (DeviceConfig.getInstance().isEnableUiPhone()) {
            intent = new Intent(context, CateActivity.class);
        } else {
            intent = new Intent(context, CateActivity.class);
        }
        intent.putExtra("TYPE", 15);
        context.startActivity(intent);
    }

    /**
     * TYPE 1 is handled in onCreate's second chain and shows SettingFragment.
     */
    public static void launchType1(Context context) {
        Intent intent;
        if (DeviceConfig.getInstance().isEnableUiPhone()) {
            intent = new Intent(context, CateActivity.class);
        } else {
            intent = new Intent(context, CateActivity.class);
        }
        intent.putExtra("TYPE", 1);
        context.startActivity(intent);
    }

    /**
     * TYPE 4 opens ReportListFragment through showTransactions.
     */
    public static void launchType4(Context context) {
        Intent intent;
        if (DeviceConfig.getInstance().isEnableUiPhone()) {
            intent = new Intent(context, CateActivity.class);
        } else {
            intent = new Intent(context, CateActivity.class);
        }
        intent.putExtra("TYPE", 4);
        context.startActivity(intent);
    }

    // Names the profile and printer screens use for the launchers above.
    public static void openSettings(Context context) { launchType1(context); }
    public static void openStoreInfo(Context context) { launchType5(context); }
    public static void openOrderHistory(Context context) { launchType7(context); }
    public static void openPrinterConfig(Context context) { launchType14(context); }
    /**
     * Uses the same TYPE 14 as openPrinterConfig, so both open one screen.
     */
    public static void openPrinterManage(Context context) { launchType14(context); }
    public static void openPrinterPosition(Context context) { launchType16(context); }
    /**
     * Sends TYPE 6 with the printer as payload, which opens AddPrinterFragment for that device.
     */
    public static void openPrinterDetail(Context context, PrinterDevice printer) { launchTypeWithPrintJob(context, printer); }
    public static void openSales(Context context) { launchType15(context); }
    public static void openSalesInterface(Context context) { launchType17(context); }

    /**
     * Like the other show helpers, this replaces the content without a back stack, so back relies
     * on the fragment's leaveScreen.
     */
    private void showPrinterSettings() {
        showFragment(PrinterManageFragment.newInstance(), R.id.content, false, false);
    }

    private void showPrinterList() {
        showFragment(ProvisionalPrinterFragment.newInstance(), R.id.content, false, false);
    }

    private void showTableFragment() {
        showFragment(SalePaymentFragment.newInstance(), R.id.content, false, false);
    }

    private void showSalesInterface() {
        showFragment(SalesInterfaceFragment.newInstance(), R.id.content, false, false);
    }

    /**
     * TYPE 3 opens AreaManageFragment through showSettings, not the SettingFragment that TYPE 1
     * shows.
     */
    public static void launchType3(Context context) {
        Intent intent;
        if (DeviceConfig.getInstance().isEnableUiPhone()) {
            intent = new Intent(context, CateActivity.class);
        } else {
            intent = new Intent(context, CateActivity.class);
        }
        intent.putExtra("TYPE", 3);
        context.startActivity(intent);
    }

    /**
     * TYPE 12 passes the order to CallWaiterO2oFragment.
     */
    public static void launchTypeWithOrder(Context context, OrderRequest order) {
        Intent intent;
        if (DeviceConfig.getInstance().isEnableUiPhone()) {
            intent = new Intent(context, CateActivity.class);
        } else {
            intent = new Intent(context, CateActivity.class);
        }
        intent.putExtra("TYPE", 12);
        intent.putExtra(KEY_OBJECT, order);
        context.startActivity(intent);
    }

    /**
     * TYPE 6 passes the printer to AddPrinterFragment.
     */
    public static void launchTypeWithPrintJob(Context context, PrinterDevice printerDevice) {
        Intent intent;
        if (DeviceConfig.getInstance().isEnableUiPhone()) {
            intent = new Intent(context, CateActivity.class);
        } else {
            intent = new Intent(context, CateActivity.class);
        }
        intent.putExtra("TYPE", 6);
        intent.putExtra(KEY_OBJECT, printerDevice);
        context.startActivity(intent);
    }

    /**
     * TYPE 8 opens DeviceInfoFragment through showSignIn.
     */
    public static void launchType8(Context context) {
        Intent intent;
        if (DeviceConfig.getInstance().isEnableUiPhone()) {
            intent = new Intent(context, CateActivity.class);
        } else {
            intent = new Intent(context, CateActivity.class);
        }
        intent.putExtra("TYPE", 8);
        context.startActivity(intent);
    }

    public void showSettings() {
        showFragment(AreaManageFragment.newInstance(), R.id.content, false, false);
    }

    /**
     * Reached when TYPE is 2.
     */
    public void showReceipt() {
        showFragment(FrameMenuFragment.newInstance(), R.id.content, false, false);
    }

    public void showTransactions() {
        showFragment(ReportListFragment.newInstance(), R.id.content, false, false);
    }

    public void showO2oDetail(OrderRequest order) {
        showFragment(CallWaiterO2oFragment.newInstance(order), R.id.content, false, false);
    }

    public void showPrinterDetail(PrinterDevice printerDevice) {
        showFragment(AddPrinterFragment.newInstance(printerDevice), R.id.content, false, false);
    }

    public void showSignIn() {
        showFragment(DeviceInfoFragment.newInstance(), R.id.content, false, false);
    }

    public void showKds(String data) {
        showFragment(NotifiKdsFragment.newInstance(data), R.id.content, false, false);
    }

    /**
     * Reached when TYPE is 11.
     */
    public void showO2o() {
        showFragment(OrderListFragment.newInstance(), R.id.content, false, false);
    }

    public void showOrderHistory() {
        showFragment(OrderHistoryFragment.newInstance(), R.id.content, false, false);
    }

    /**
     * The tablet layout gets O2oOrderFragment and the phone layout gets OrderRequestFragment; both
     * receive the same order and action.
     */
    public void showOrderAction(OrderRequest order, String action) {

        BaseFragment fragment;
        if (!DeviceConfig.getInstance().isEnableUiPhone()) {
            fragment = O2oOrderFragment.newInstance(order, action);
        } else {
            fragment= OrderRequestFragment.newInstance(order, action);
        }
        showFragment(fragment, R.id.content, false, false);

    }

    /**
     * Subclasses may swap the layout, but it must contain R.id.content, because every show helper
     * and onBackPressed use that container.
     */
    protected int getLayoutId() {
        return R.layout.activity_fragment_no_homebar;
    }

    @Override
    public void onBackPressed() {
        // The cast requires every fragment placed in R.id.content to extend BaseFragment; any
        // other fragment type there would throw ClassCastException on back.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.content);
        // While a fragment is present, back goes through the fragment's leaveScreen, which
        // leaves the screen in its own way.
        if (f != null) {
            ((BaseFragment) f).leaveScreen();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        currentType = getIntent().getIntExtra("TYPE", 0);
        // First chain: each type from 2 to 17 that has a branch maps to one helper, and types 1
        // and 5 fall through to the second chain below.
        if (currentType == 2) {
            showReceipt();
        } else if (currentType == 3) {
            showSettings();
        } else if (currentType == 4) {
            showTransactions();
        } else if (currentType == 6) {
            // If the payload extra is missing, the cast yields null and the fragment factory
            // receives null.
            showPrinterDetail((PrinterDevice) getIntent().getSerializableExtra(KEY_OBJECT));
        } else if (currentType == 7) {
            showOrderHistory();
        } else if (currentType == 8) {
            showSignIn();
        } else if (currentType == 9) {
            showKds(getIntent().getStringExtra("KEY_DATA"));
        } else if (currentType == 10) {
            showOrderAction((OrderRequest) getIntent().getSerializableExtra(KEY_OBJECT), getIntent().getStringExtra("KEY_ACTION"));
        } else if (currentType == 11) {
            showO2o();
        } else if (currentType == 12) {
            showO2oDetail((OrderRequest) getIntent().getSerializableExtra(KEY_OBJECT));
        } else if (currentType == 14) {
            showPrinterSettings();
        } else if (currentType == 15) {
            showTableFragment();
        } else if (currentType == 16) {
            showPrinterList();
        } else if (currentType == 17) {
            showSalesInterface();
        }

        // Types 1 and 5 are the settings and store info screens opened from the manager profile.
        if (currentType == 1) {
            showFragment(SettingFragment.newInstance(), R.id.content, false, false);
        } else if (currentType == 5) {
            showFragment(InfoFragment.newInstance(), R.id.content, false, false);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar home arrow goes through the same fragment routing as hardware back, and
        // super is still called afterwards and its result returned.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
