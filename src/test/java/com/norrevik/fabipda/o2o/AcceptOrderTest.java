/*
 * Robolectric tests of accepting a customer's online order. The server state creates the order,
 * the inbox lists it, and its process action opens the order request screen. Placing the order
 * sends a sale to the matching table and confirms the order document. The first test runs over the
 * LAN with a single Table 1; the second sets lan-or-net to 1 with the phone layout, adds an item
 * and picks between two tables named Table 1. Both end by confirming the dialog that opens the
 * table's order screen.
 */
package com.norrevik.fabipda.o2o;

import static com.norrevik.fabipda.AppFlows.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norrevik.fabipda.AppFlows;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.CateActivity;
import com.norrevik.fabipda.activities.OrderActivity;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.fragment.dialog.AddItemDialog;
import com.norrevik.fabipda.fragment.o2o.O2oOrderFragment;
import com.norrevik.fabipda.fragment.o2o.PickTableFragment;
import com.norrevik.fabipda.fragment.o2o.phone.OrderRequestFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubState;

/**
 * A customer's online order is accepted onto its table and the table's order opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AcceptOrderTest extends O2oTestBase {

    @Test
    public void acceptOntoTableOverLan() {
        // The order is addressed by table name, not id; its _id is kept to read the server
        // document later.
        String id = str(state.customerOrder("Table 1", StubState.items("ESP:2"), "Anna", "0901234567", ""), "_id");
        View view = openInbox();
        RecyclerView rows = view.findViewById(R.id.list_order);
        host.await("inbox", () -> rows.getAdapter().getItemCount() > 0);
        AppFlows.click(row(rows, 0).findViewById(R.id.process));
        CateActivity screen = follow("the order request screen");
        O2oOrderFragment orders = fragment(screen, O2oOrderFragment.class);
        assertNotNull(orders);
        // The cart controls become visible once the table's orders have loaded.
        host.await("the table's orders", () -> orders.getView().findViewById(R.id.layout_control_cart).getVisibility() == View.VISIBLE);

        AppFlows.click(orders.getView().findViewById(R.id.control_table));
        // The sale must appear at T11, the id behind Table 1.
        host.await("order sent to the table", () -> state.openSales().stream().anyMatch(s -> "T11".equals(str(s, "table_id"))));
        // Accepting moves the customer's order document to confirmed.
        assertEquals("confirmed", str(serverDoc(id), "order_state"));
        JsonObject sale = state.openSales().stream().filter(s -> "T11".equals(str(s, "table_id"))).findFirst().get();
        JsonElement line = sale.getAsJsonArray("sale_detail").get(0);
        assertEquals("ESP", str(line.getAsJsonObject(), "item_id"));

        // "go to table" opens the table's order
        ok(home.getString(R.string.o2o_update).replace("#name", "Table 1"));
        // Peeking leaves the started intent in place for the get below.
        host.await("the table's order", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // Opening the table's order finishes the request screen.
        assertTrue(screen.isFinishing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void phoneInCloudModePicksTheTable() {
        // two areas have a "Table 1": the waiter picks the one the order goes to
        JsonObject table = new JsonObject();
        // Adds a second Table 1 as T31 in AREA2, active, to the table master data.
        table.addProperty("table_id", "T31");
        table.addProperty("table_name", "Table 1");
        table.addProperty("area_id", "AREA2");
        table.addProperty("active", 1);
        state.putMasterRow("table", "table_id", table);
        // Three BANH for Table 1, leaving the choice between the two tables to the waiter.
        String id = str(state.customerOrder("Table 1", StubState.items("BANH:3"), "", "", ""), "_id");
        View view = openInbox();
        // The device settings are set before the inbox row is processed.
        App.getInstance().getDevice().getExtraData().setLanOrNet(1);
        App.getInstance().getDevice().getExtraData().setEnableUiPhone(true);
        RecyclerView rows = view.findViewById(R.id.list_order);
        host.await("inbox", () -> rows.getAdapter().getItemCount() > 0);
        AppFlows.click(row(rows, 0).findViewById(R.id.process));
        CateActivity screen = follow("the order request screen");
        OrderRequestFragment orders = fragment(screen, OrderRequestFragment.class);
        RecyclerView list = orders.getView().findViewById(R.id.listview);
        host.await("the table's orders", () -> list.getAdapter().getItemCount() == 1);
        assertFalse("the screen stays open with the orders", screen.isFinishing());

        // the waiter adds an espresso to the customer's order
        AppFlows.click(row(list, 0).findViewById(R.id.them_mon));
        View add = fragment(screen, AddItemDialog.class).getView();
        RecyclerView items = add.findViewById(R.id.listRecyle);
        // Finds the Espresso row by name and clicks its value control; view_cart then adds it to
        // the order.
        AppFlows.click(row(items, rowWith(items, R.id.name, "Espresso")).findViewById(R.id.value));
        AppFlows.click(add.findViewById(R.id.view_cart));

        // With the name shared by two tables, placing opens a table picker instead of sending at
        // once.
        AppFlows.click(orders.getView().findViewById(R.id.control_table));
        PickTableFragment picker = fragment(screen, PickTableFragment.class);
        assertNotNull(picker);
        RecyclerView tables = picker.getView().findViewById(R.id.list_table);
        host.await("tables", () -> tables.getAdapter() != null && tables.getAdapter().getItemCount() > 0);
        // Scans every picker row and keeps the last one that has a table_number view; the sale
        // must then land on T31.
        int last = -1;
        for (int i = 0; i < tables.getAdapter().getItemCount(); i++) {
            View cell = row(tables, i);
            if (cell != null && cell.findViewById(R.id.table_number) != null) {
                last = i;
            }
        }
        AppFlows.click(row(tables, last));
        host.await("order sent to the table", () -> state.openSales().stream().anyMatch(s -> "T31".equals(str(s, "table_id"))));
        assertEquals("confirmed", str(serverDoc(id), "order_state"));
        JsonObject sale = state.openSales().stream().filter(s -> "T31".equals(str(s, "table_id"))).findFirst().get();
        // Two lines: the customer's BANH plus the espresso the waiter added.
        assertEquals(2, sale.getAsJsonArray("sale_detail").size());

        ok(home.getString(R.string.o2o_update).replace("#name", "Table 1"));
        host.await("the table's order", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertTrue(screen.isFinishing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // In the phone layout the next screen is matched by class name text, OrderPhoneActivity.
        assertTrue(next.getComponent().getClassName().contains("OrderPhoneActivity"));
    }
}
