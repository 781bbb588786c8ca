/*
 * Each test logs in, places one or two orders through OrderTestBase and opens Table 1's order
 * screen. It picks an action from the popup menu with menu(), drives the action's dialog with
 * pickTable and reads the outcome from the server's open sales, per table, through openSale or
 * salesOn. The last test logs in as a waiter instead and checks that actions are refused with
 * toasts.
 */
package com.norrevik.fabipda.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.norrevik.fabipda.AppFlows;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.MainActivity;
import com.norrevik.fabipda.activities.OrderActivity;
import com.norrevik.fabipda.fragment.posclient.orderaction.MergeTablePosClientFragment;
import com.norrevik.fabipda.fragment.posclient.orderaction.SplitOrderFragment;
import com.norrevik.fabipda.fragment.posclient.orderaction.SwitchTableAndMergeOrderPosClientFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * On the LAN: the order screen's menu splits the order, merges another table's order into it,
 * moves it to another table and merges tables.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderActionsTest extends OrderTestBase {

    /** Opens the screen's menu and picks the entry with this label. */
    protected static void menu(OrderActivity order, int label) {
        // add_item opens the popup menu, and chooseMenu then finds the entry by its title among
        // the shown windows.
        AppFlows.click(screen(order).findViewById(R.id.add_item));
        chooseMenu(order.getString(label));
    }

    /** Taps the table in the table list of an order action dialog. */
    protected void pickTable(View dialog, int listId, String tableName) {
        RecyclerView tables = dialog.findViewById(listId);
        // The await holds until the table's row is laid out in the list, and only then is the row
        // tapped.
        host.await("table " + tableName, () -> row(tables, R.id.table_number, tableName) != null);
        AppFlows.click(row(tables, R.id.table_number, tableName));
    }

    protected List<JsonObject> salesOn(String tableId) {
        List<JsonObject> sales = host.server.state().openSales();
        // Keeps only the sales whose table_id equals the given id, so with no match the list is
        // empty.
        sales.removeIf(s -> !tableId.equals(s.get("table_id").getAsString()));
        return sales;
    }

    @Test
    public void splitMovesTheCheckedLineToANewOrder() {
        MainActivity home = home();
        placeOrder(home, "Table 1", "T11", "Espresso", "Banh mi");
        OrderActivity order = openTable(home, "Table 1");

        menu(order, R.string.tach_don);
        View split = fragment(order, SplitOrderFragment.class).getView();
        RecyclerView lines = split.findViewById(R.id.list_item);
        AppFlows.click(row(lines, R.id.name, "Banh mi").findViewById(R.id.check_split));
        // every line checked would leave nothing behind: refused, and the lines stay as they were
        AppFlows.click(row(lines, R.id.name, "Espresso").findViewById(R.id.check_split));
        AppFlows.click(split.findViewById(R.id.add_item));
        // The second click on Espresso unchecks it, leaving only Banh mi checked, so this split
        // goes through.
        AppFlows.click(row(lines, R.id.name, "Espresso").findViewById(R.id.check_split));
        AppFlows.click(split.findViewById(R.id.add_item));

        OrderActivity newOrder = AppFlows.next(host, order, "split-off order");
        assertNotNull(newOrder);
        // The split-off order stays on the same table, so T11 has two open sales with one line
        // each.
        host.await("two orders", () -> salesOn("T11").size() == 2);
        for (JsonObject sale : salesOn("T11")) {
            assertEquals(1, sale.getAsJsonArray("sale_detail").size());
        }
    }

    @Test
    public void mergeBringsTheOtherTablesOrderIn() {
        MainActivity home = home();
        placeOrder(home, "Table 1", "T11", "Espresso");
        placeOrder(home, "Table 2", "T12", "Banh mi");
        OrderActivity order = openTable(home, "Table 1");

        menu(order, R.string.gop_don);
        pickTable(fragment(order, SwitchTableAndMergeOrderPosClientFragment.class).getView(),
                R.id.list_table, "Table 2");
        AppFlows.next(host, order, "merged order");
        // The other table's sale is gone after the merge, and both items sit on T11, one of each.
        assertNull(openSale("T12"));
        assertEquals(1.0, quantity(openSale("T11"), "BANH"), 0.001);
        assertEquals(1.0, quantity(openSale("T11"), "ESP"), 0.001);
    }

    @Test
    public void moveTakesTheOrderToAFreeTable() {
        MainActivity home = home();
        placeOrder(home, "Table 1", "T11", "Espresso");
        OrderActivity order = openTable(home, "Table 1");

        menu(order, R.string.chuyen_ban);
        // Table 3 has no order, so it is the free table the order moves to.
        pickTable(fragment(order, SwitchTableAndMergeOrderPosClientFragment.class).getView(),
                R.id.list_table, "Table 3");
        // the moved order is saved as the screen closes
        host.await("order moved", order::isFinishing);
        // The sale now belongs to T13, and T11 has none.
        assertNotNull(openSale("T13"));
        assertNull(openSale("T11"));
    }

    @Test
    public void mergedTablesAreSavedWithTheOrder() {
        MainActivity home = home();
        placeOrder(home, "Table 1", "T11", "Espresso");
        OrderActivity order = openTable(home, "Table 1");

        menu(order, R.string.merg_table);
        View dialog = fragment(order, MergeTablePosClientFragment.class).getView();
        pickTable(dialog, R.id.list_table, "Table 2");
        // add_item applies the table merge, then a new item gives the order a change, and confirm
        // saves it together with the merged tables.
        AppFlows.click(dialog.findViewById(R.id.add_item));
        addItem(order, "Banh mi");
        confirm(order);
        // The merged table ids are saved as one comma-joined string, with the order's own table
        // first.
        assertEquals("T11,T12", openSale("T11").get("merge_table_id").getAsString());
    }

    @Test
    public void actionsNeedASentOrderAndTheirPermission() {
        MainActivity home = AppFlows.toHomeAsWaiter(host);
        placeOrder(home, "Table 1", "T11", "Espresso");
        OrderActivity order = openTable(home, "Table 1");
        View screen = screen(order);
        // Logged in as a waiter, the print button is hidden from the start.
        assertEquals(View.GONE, screen.findViewById(R.id.print_sale_test).getVisibility());

        // a waiter may not split, nor read the history
        menu(order, R.string.tach_don);
        // No split dialog opens, and only the permission toast appears.
        assertNull(fragment(order, SplitOrderFragment.class));
        assertEquals(order.getString(R.string.mess_permission), toast());
        AppFlows.click(screen.findViewById(R.id.order_history));
        assertEquals(order.getString(R.string.mess_permission), toast());

        // unsent lines block the menu
        addItem(order, "Banh mi");
        AppFlows.click(screen.findViewById(R.id.add_item));
        // With an unsent Banh mi line, opening the menu shows the not_modify_if_edit toast
        // instead.
        assertEquals(order.getString(R.string.not_modify_if_edit), toast());
    }
}
