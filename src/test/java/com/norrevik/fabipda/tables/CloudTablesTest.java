/*
 * Runs the shared table tests and some of its own against cloud mode, where the AREA tab is
 * AreaTableFragment's page. tablesOf logs in with cloud mode saved on the server, opens the area's
 * tables and keeps the table list for later taps. tap and tapForDialog use that list, so each test
 * calls tablesOf first. Orders come from another device through the LAN API. Each test then
 * checks, through the server's state, which device holds each order's lock.
 */
package com.norrevik.fabipda.tables;

import static com.norrevik.fabipda.AppFlows.fragment;
import static org.junit.Assert.assertEquals;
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
import com.norrevik.fabipda.dialog.PartnerTranNoDialog;
import com.norrevik.fabipda.dialog.fragment.ContextMenuDialogFragment;
import com.norrevik.fabipda.fragment.dialog.SaleDetailDialog;
import com.norrevik.fabipda.fragment.posclient.net.AreaTableFragment;
import com.norrevik.fabipda.model.sale.SaleOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * In cloud mode: the AREA tab reads tables from the synced data and orders and locks
 * from the cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTablesTest extends TablesTestBase {

    /**
     * Both are set by tablesOf; billListViewAndGoToTable sets screen itself and leaves tables
     * unset, using its own list instead.
     */
    private View screen;
    private RecyclerView tables;

    @Override
    protected MainActivity tablesOf(String area) {
        // Passing true saves cloud mode to this device's server record before login, so the home
        // screen's AREA tab hosts AreaTableFragment and areaScreen finds it.
        MainActivity home = home(true);
        screen = areaScreen(home, AreaTableFragment.class);
        pickArea(screen, area);
        tables = screen.findViewById(R.id.list_table);
        return home;
    }

    /** Taps the table; a tap guard lets the next tap through only after half a second. */
    private void tap(String table) {
        AppFlows.click(awaitRow(tables, R.id.table_number, table));
        // 600 ms is past the half-second guard, so a tap that follows in the same test is not
        // dropped.
        pass(600);
    }

    @Override
    protected <T extends Dialog> T tapForDialog(String table, Class<T> type) {
        // Clears the dialogs recorded so far, so awaitDialog looks only at those shown after this
        // tap.
        ShadowDialog.reset();
        tap(table);
        return awaitDialog(type);
    }

    /** A table's one order opens at once and is locked to this device; several are offered. */
    @Test
    public void tableOpensItsOrder() {
        // T11 gets one order and T12 gets two, all placed by the other device.
        String single = otherDeviceOrder("T11", "ESP", "Espresso", 35000);
        otherDeviceOrder("T12", "BANH", "Banh mi", 30000);
        String second = otherDeviceOrder("T12", "LAT", "Iced latte", 45000);
        MainActivity home = tablesOf("Main hall");
        // The row can show before its orders are read, so this waits until Table 2's label ends in
        // its order count.
        host.await("orders on the tables", () -> {
            View row = row(tables, R.id.table_number, "Table 2");
            return row != null && text(row, R.id.table_number).endsWith("(2)");
        });
        // the table's total is that of its two open orders
        assertEquals("Table 2 - 75,000 - (2)", text(row(tables, R.id.table_number, "Table 2"), R.id.table_number));

        // A table with one order skips the picker: the order screen starts with that order and the
        // server's lock names this device.
        tap("Table 1");
        assertEquals(single, openedOrder(home).getTranId());
        assertEquals(AppFlows.deviceCode(), lockHolder(single));

        tap("Table 2");
        host.await("order picker", () -> fragment(home, ContextMenuDialogFragment.class) != null);
        // Two orders plus one more entry; position 1 is the entry that opens the later order, as
        // the next assertion checks.
        assertEquals(3, menu(home).getCount());
        chooseMenu(home, 1);
        assertEquals(second, openedOrder(home).getTranId());
        assertEquals(AppFlows.deviceCode(), lockHolder(second));
    }

    /** The partner's transaction number, commission, marketing cost and source go with the new order. */
    @Test
    public void partnerOrderNeedsTheTransactionNumber() {
        // Terrace holds the Grab pickup table, whose tap asks for the partner's number instead of
        // opening an order.
        MainActivity home = tablesOf("Terrace");
        PartnerTranNoDialog dialog = tapForDialog("Grab pickup", PartnerTranNoDialog.class);
        ((EditText) dialog.findViewById(R.id.content)).setText("GF-12");
        // add_item confirms the number; the new order then carries the source, the 0.2 commission
        // and the 0.1 marketing share, and its table name starts with the number.
        AppFlows.click(dialog.findViewById(R.id.add_item));
        SaleOrder order = openedOrder(home);
        assertEquals("SRC-GRAB", order.getSourceDeli());
        assertEquals(0.2, order.getCommission(), 1e-9);
        assertEquals(0.1, order.getPartnerMarketing(), 1e-9);
        assertTrue(order.getTableName(), order.getTableName().startsWith("GrabFood order (GF-12), "));
    }

    /** The bill pseudo-area: view a bill from the cloud, then go to its table. */
    @Test
    public void billListViewAndGoToTable() {
        // T21 is the table whose row is labelled Terrace 1.
        String tranId = otherDeviceOrder("T21", "BANH", "Banh mi", 30000);
        MainActivity home = home(true);
        // No area is picked, so the list holds bills, each row named by its table.
        screen = areaScreen(home, AreaTableFragment.class);
        RecyclerView bills = screen.findViewById(R.id.list_table);
        awaitRow(bills, R.id.table_name, "Terrace 1").performLongClick();
        AppFlows.idle();
        // Entry 0 views the bill; viewing takes no lock, as the null lock holder below shows.
        chooseMenu(home, 0);
        host.await("bill", () -> fragment(home, SaleDetailDialog.class) != null);
        View bill = fragment(home, SaleDetailDialog.class).getView();
        assertTrue(text(bill, R.id.header_text).endsWith(" - Terrace 1"));
        assertEquals(1, ((ViewGroup) bill.findViewById(R.id.line_items_list)).getChildCount());
        assertNull(lockHolder(tranId));
        // btn_icon1 closes the bill so the list can be long-pressed again.
        AppFlows.click(bill.findViewById(R.id.btn_icon1));

        awaitRow(bills, R.id.table_name, "Terrace 1").performLongClick();
        AppFlows.idle();
        // Entry 1 goes to the bill's table, which opens the order and locks it to this device.
        chooseMenu(home, 1);
        assertEquals(tranId, openedOrder(home).getTranId());
        assertEquals(AppFlows.deviceCode(), lockHolder(tranId));
    }
}
