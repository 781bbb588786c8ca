/*
 * Opens the table-selection dialog from an inbox of two tables with orders, moves Table 2 from the
 * served list to the not-served list and saves. It then checks the device record that the server
 * keeps under the device code. A later waiter call for Table 1 makes the inbox reload, and it must
 * now list Table 1 alone even though Table 2 still has its order.
 */
package com.norrevik.fabipda.o2o;

import static com.norrevik.fabipda.AppFlows.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.AppFlows;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.fragment.o2o.TableSelectionDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubState;

/**
 * The tables this device does not serve are saved on the server and left out of the inbox.
 */
@RunWith(RobolectricTestRunner.class)
public class TableSelectionTest extends O2oTestBase {

    @Test
    public void tableNotServedLeavesTheInbox() {
        state.customerOrder("Table 1", StubState.items("ESP"), "", "", "");
        state.customerOrder("Table 2", StubState.items("LAT"), "", "", "");
        View view = openInbox();
        RecyclerView tables = view.findViewById(R.id.recyclerView);
        host.await("inbox tables", () -> tables.getAdapter().getItemCount() == 2);

        AppFlows.click(view.findViewById(R.id.setup_notifi_table));
        TableSelectionDialog dialog = fragment(home, TableSelectionDialog.class);
        assertNotNull(dialog);
        View root = dialog.getView();
        RecyclerView served = root.findViewById(R.id.recycle_ser);
        RecyclerView notServed = root.findViewById(R.id.recycle_not_ser);
        // The trailing space in the prefix matches Table 2's row and not a name such as Table 20,
        // because the name view carries more text after the table name.
        AppFlows.click(row(served, rowWhere(served, R.id.name, t -> t.startsWith("Table 2 "))).findViewById(R.id.process));
        assertEquals(1, notServed.getAdapter().getItemCount());
        AppFlows.click(root.findViewById(R.id.save));
        host.await("device saved", () -> dialog.isRemoving() || !dialog.isAdded());
        String saved = state.device(AppFlows.deviceCode()).getAsJsonObject("extra_data").get("list_table_not_ser").getAsString();
        // The not-served tables are saved as one string, with each name followed by a comma.
        assertEquals("Table 2,", saved);

        // the next reload leaves the table out
        state.customerCallWaiter("Table 1", "", "");
        host.await("inbox reload", () -> tables.getAdapter().getItemCount() == 1);
        assertEquals(0, rowWith(tables, R.id.table_name, "Table 1"));
    }
}
