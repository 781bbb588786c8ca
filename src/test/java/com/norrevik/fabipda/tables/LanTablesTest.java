/*
 * Runs the shared table tests and some of its own against LAN mode, where the AREA tab is
 * AreaClientFragment's page and talks to the POS server's LAN port. tablesOf logs in, opens the
 * area's tables and keeps the table list. tapForDialog and the direct clicks use that list, so
 * each test calls tablesOf first, except the bill list test, which reads the list itself. The
 * tests check that a table opens its bill and that a delivery partner's table asks for a
 * transaction number. They also cover loading missing store data before a table opens, and
 * viewing, filtering and opening bills from the bill list. Throughout, they read the server's lock
 * state to see which device holds each bill.
 */
package com.norrevik.fabipda.tables;

import static com.norrevik.fabipda.AppFlows.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.AppFlows;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.MainActivity;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.dialog.BaseAlertDialog;
import com.norrevik.fabipda.dialog.PartnerTranNoDialog;
import com.norrevik.fabipda.dialog.fragment.ContextMenuDialogFragment;
import com.norrevik.fabipda.fragment.dialog.SaleDetailDialog;
import com.norrevik.fabipda.fragment.posclient.AreaClientFragment;
import com.norrevik.fabipda.model.sale.SaleOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * In LAN mode: the AREA tab talks to the store's POS server.
 */
@RunWith(RobolectricTestRunner.class)
public class LanTablesTest extends TablesTestBase {

    /**
     * Both are set by tablesOf; billListViewAndGoToTable sets screen itself and leaves tables
     * unset.
     */
    private View screen;
    private RecyclerView tables;

    @Override
    protected MainActivity tablesOf(String area) {
        // Passing false skips saving cloud mode, so the AREA tab hosts AreaClientFragment and
        // areaScreen finds it.
        MainActivity home = home(false);
        screen = areaScreen(home, AreaClientFragment.class);
        pickArea(screen, area);
        tables = screen.findViewById(R.id.list_table);
        return home;
    }

    @Override
    protected <T extends Dialog> T tapForDialog(String table, Class<T> type) {
        // Clears the dialogs recorded so far, so awaitDialog looks only at those shown after this
        // click.
        ShadowDialog.reset();
        AppFlows.click(awaitRow(tables, R.id.table_number, table));
        return awaitDialog(type);
    }

    /** A table's one bill opens at once and is locked to this device; several bills are offered. */
    @Test
    public void tableOpensItsOrder() {
        String single = otherDeviceOrder("T11", "ESP", "Espresso", 35000);
        // first is kept so the test can check that opening Table 2's other bill leaves it
        // unlocked.
        String first = otherDeviceOrder("T12", "BANH", "Banh mi", 30000);
        String second = otherDeviceOrder("T12", "LAT", "Iced latte", 45000);
        MainActivity home = tablesOf("Main hall");

        // Table 1 has one bill, so no picker shows: the order screen starts with it and the lock
        // names this device.
        AppFlows.click(awaitRow(tables, R.id.table_number, "Table 1"));
        assertEquals(single, openedOrder(home).getTranId());
        assertEquals(AppFlows.deviceCode(), lockHolder(single));

        AppFlows.click(awaitRow(tables, R.id.table_number, "Table 2"));
        host.await("bill picker", () -> fragment(home, ContextMenuDialogFragment.class) != null);
        // the two bills and "add"
        assertEquals(3, menu(home).getCount());
        // Position 1 opens the second bill.
        chooseMenu(home, 1);
        assertEquals(second, openedOrder(home).getTranId());
        assertEquals(AppFlows.deviceCode(), lockHolder(second));
        // Only the chosen bill is locked; the other bill on the same table stays free.
        assertNull(lockHolder(first));
    }

    /** Without the store's data a table tap asks to load it from the server first. */
    @Test
    public void missingStoreIsLoadedBeforeATableOpens() {
        String tranId = otherDeviceOrder("T11", "ESP", "Espresso", 35000);
        MainActivity home = tablesOf("Main hall");
        // Removing the saved store data and re-initialising the data store leaves the app without
        // store information while the tables are already on screen.
        App.getInstance().getPreferences().remove("KEY_POS_DATA");
        App.getInstance().initDataStore();

        BaseAlertDialog warning = tapForDialog("Table 1", BaseAlertDialog.class);
        assertEquals(home.getString(R.string.mess_warning_store_information), message(warning));
        // The warning blocks the table, so no order screen starts.
        assertTrue(nothingOpened(home));
        // OK starts loading the store from the server; the await lasts until the data store
        // reports data.
        AppFlows.click(warning.findViewById(R.id.btn_ok));
        host.await("store data", () -> App.getInstance().getDataStore().hasData());
        // With the data back, the same tap opens the table's one bill.
        AppFlows.click(awaitRow(tables, R.id.table_number, "Table 1"));
        assertEquals(tranId, openedOrder(home).getTranId());
    }

    /** A delivery partner's table asks for the partner's transaction number before the order opens. */
    @Test
    public void partnerOrderNeedsTheTransactionNumber() {
        MainActivity home = tablesOf("Terrace");
        // Partner tables show the partner's name in their source column.
        assertEquals("GrabFood", text(awaitRow(tables, R.id.table_number, "Grab pickup"), R.id.source));

        PartnerTranNoDialog dialog = tapForDialog("Grab pickup", PartnerTranNoDialog.class);
        // btn_icon1 cancels: the dialog closes and no order screen starts.
        AppFlows.click(dialog.findViewById(R.id.btn_icon1));
        assertFalse(dialog.isShowing());
        assertTrue(nothingOpened(home));

        dialog = tapForDialog("Grab pickup", PartnerTranNoDialog.class);
        ((EditText) dialog.findViewById(R.id.content)).setText("GF-881");
        // Confirming passes the number on as the partner's transaction number, along with the
        // source, commission, marketing share and a postpaid payment status.
        AppFlows.click(dialog.findViewById(R.id.add_item));
        SaleOrder order = openedOrder(home);
        assertEquals("SRC-GRAB", order.getSourceDeli());
        assertEquals("GF-881", order.getPartnerTranNo());
        assertEquals(0.2, order.getCommission(), 1e-9);
        assertEquals(0.1, order.getPartnerMarketing(), 1e-9);
        assertEquals("POSTPAID_PAYMENT_REQUIRED", order.getSaleBySourcePaymentStatus());
        assertTrue(order.getTableName(), order.getTableName().startsWith("GrabFood order (GF-881), "));
    }

    /** The bill list: view a bill read-only, filter the list by area, go to the bill's table. */
    @Test
    public void billListViewAndGoToTable() {
        // T11 is Table 1 in Main hall, so the bill's row is labelled Table 1.
        String tranId = otherDeviceOrder("T11", "ESP", "Espresso", 35000);
        MainActivity home = home(false);
        screen = areaScreen(home, AreaClientFragment.class);
        // the bill list shows first
        RecyclerView bills = screen.findViewById(R.id.list_table);
        awaitRow(bills, R.id.table_name, "Table 1").performLongClick();
        AppFlows.idle();
        // Entry 0 views the bill read-only; no lock is taken, as the null lock holder below shows.
        chooseMenu(home, 0);
        host.await("bill", () -> fragment(home, SaleDetailDialog.class) != null);
        View bill = fragment(home, SaleDetailDialog.class).getView();
        assertTrue(text(bill, R.id.header_text).endsWith(" - Table 1"));
        assertEquals(1, ((ViewGroup) bill.findViewById(R.id.line_items_list)).getChildCount());
        assertNull(lockHolder(tranId));
        AppFlows.click(bill.findViewById(R.id.btn_icon1));

        // Filtering to Terrace hides the only bill, which is on Table 1 in Main hall, so the
        // empty-list notice becomes visible.
        AppFlows.click(screen.findViewById(R.id.fillter_bill));
        choosePopup("Terrace");
        host.await("no bill on the terrace", () -> screen.findViewById(R.id.image_notifi_bill).getVisibility() == View.VISIBLE);
        // Back on all tables, the bill shows again, and entry 1 goes to its table, opening the
        // order and locking it to this device.
        AppFlows.click(screen.findViewById(R.id.fillter_bill));
        choosePopup(home.getString(R.string.all_table));
        awaitRow(bills, R.id.table_name, "Table 1").performLongClick();
        AppFlows.idle();
        chooseMenu(home, 1);
        assertEquals(tranId, openedOrder(home).getTranId());
        assertEquals(AppFlows.deviceCode(), lockHolder(tranId));
    }
}
