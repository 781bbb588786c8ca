/*
 * Each test places an order of two espressos on Table 1 as manager, reopens the table's order
 * screen and drives one action. It then checks the server's print log, where printed() looks for a
 * line naming both the slip kind and Table 1. The kitchen test sends a cancel request for one
 * espresso, then a whole-table priority request. The bill test follows the screen that reopens
 * after printing, and the history test reprints a logged request.
 */
package com.norrevik.fabipda.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.AppFlows;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.MainActivity;
import com.norrevik.fabipda.activities.OrderActivity;
import com.norrevik.fabipda.fragment.dialog.SaleChangeLogDialog;
import com.norrevik.fabipda.fragment.posclient.orderaction.RequestDeleteFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Kitchen requests, the provisional bill and the change history with a reprint,
 * each from the order screen of a table that has an order.
 */
@RunWith(RobolectricTestRunner.class)
public class KitchenAndPrintTest extends OrderTestBase {

    private OrderActivity orderedTable() {
        MainActivity home = home();
        // Espresso is tapped twice, which gives the sale the quantity of 2 that the history test
        // checks later.
        placeOrder(home, "Table 1", "T11", "Espresso", "Espresso");
        return openTable(home, "Table 1");
    }

    /** Whether the POS printed (or sent to the kitchen) this kind of slip for Table 1. */
    private boolean printed(String kind) {
        // A plain scan of every log line, where an empty log gives false.
        for (String line : host.server.state().printLog()) {
            if (line.contains(kind) && line.contains("Table 1")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void kitchenRequestsReachThePos() {
        OrderActivity order = orderedTable();
        AppFlows.click(screen(order).findViewById(R.id.request_delete));
        RequestDeleteFragment dialog = fragment(order, RequestDeleteFragment.class);
        assertNotNull(dialog);

        // ask the kitchen to cancel one of the two espressos
        RecyclerView lines = dialog.getView().findViewById(R.id.list_item);
        // The add button on the Espresso row marks one unit for the cancel request, and row
        // matches the name by contains.
        AppFlows.click(row(lines, R.id.name, "Espresso").findViewById(R.id.add));
        AppFlows.click(dialog.getView().findViewById(R.id.add_item));
        // awaitInTime advances the looper 100 ms on each check, so work the screen delays before
        // sending can run.
        awaitInTime("delete request", () -> printed("KITCHEN_DELETE_REQUEST"));

        // and to serve the table first
        AppFlows.click(screen(order).findViewById(R.id.request_delete));
        // The second tap opens a new dialog, so the fragment is looked up again.
        dialog = fragment(order, RequestDeleteFragment.class);
        AppFlows.click(dialog.getView().findViewById(R.id.priority_table));
        answer(R.id.btn_ok);
        awaitInTime("table priority", () -> printed("whole table"));
    }

    @Test
    public void provisionalBillIsPrinted() {
        OrderActivity order = orderedTable();
        AppFlows.click(screen(order).findViewById(R.id.print_sale_test));
        chooseMenu(order.getString(R.string.phieu_tam_tinh));
        host.await("bill printed", () -> printed("PROVISIONAL_BILL"));
        // the screen comes back with the sale the POS returned
        OrderActivity again = AppFlows.next(host, order, "order screen after print");
        // The header of the reopened screen starts with the table name.
        assertTrue(text(screen(again), R.id.header_text).startsWith("Table 1"));
    }

    @Test
    public void historyListsTheSaveAndReprintsIt() {
        OrderActivity order = orderedTable();
        AppFlows.click(screen(order).findViewById(R.id.order_history));
        SaleChangeLogDialog history = fragment(order, SaleChangeLogDialog.class);
        RecyclerView entries = history.getView().findViewById(R.id.list_sale_change_log);
        host.await("change log", () -> row(entries, R.id.view_detail,
                order.getString(R.string.in_lai_phieu_yeu_cau)) != null);

        View entry = row(entries, R.id.view_detail, order.getString(R.string.in_lai_phieu_yeu_cau));
        AppFlows.click(entry.findViewById(R.id.view_detail));
        answer(R.id.btn_ok);
        host.await("reprint", () -> printed("REPRINT"));
        // The reprint leaves the sale as it was, still with two espressos.
        assertEquals(2.0, quantity(openSale("T11"), "ESP"), 0.001);
    }
}
