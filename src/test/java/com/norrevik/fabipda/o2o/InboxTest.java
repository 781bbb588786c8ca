package com.norrevik.fabipda.o2o;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.AppFlows;
import com.norrevik.fabipda.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubState;

/**
 * The O2O inbox lists the tables with customers' requests, shows a table's summaries and
 * requests, and reloads when the POS server says the requests changed.
 */
@RunWith(RobolectricTestRunner.class)
public class InboxTest extends O2oTestBase {

    @Test
    public void tablesAndRequests() {
        state.customerOrder("Table 1", StubState.items("ESP:2"), "", "", "");
        state.customerCallWaiter("Table 2", "Water please", "");
        View view = openInbox();
        RecyclerView tables = view.findViewById(R.id.recyclerView);
        RecyclerView rows = view.findViewById(R.id.list_order);
        host.await("inbox tables", () -> tables.getAdapter().getItemCount() == 2);
        assertTrue(rowWith(tables, R.id.table_name, "Table 1") >= 0);
        // the first table is selected: its order summary and its (empty) call-waiter summary
        TextView service = row(rows, 0).findViewById(R.id.service);
        assertTrue(service.getText().toString(), service.getText().toString().contains("1"));
        assertEquals(View.VISIBLE, row(rows, 1).findViewById(R.id.no_data).getVisibility());

        AppFlows.click(row(tables, rowWith(tables, R.id.table_name, "Table 2")));
        assertEquals(View.VISIBLE, row(rows, 0).findViewById(R.id.no_data).getVisibility());
        assertEquals("Water please", ((TextView) row(rows, 1).findViewById(R.id.content)).getText().toString());

        // a new request arrives: the POS server tells the device and the inbox reloads
        state.customerOrder("Table 3", StubState.items("PHO"), "", "", "");
        host.await("inbox reload", () -> tables.getAdapter().getItemCount() == 3);
        assertNotEquals(-1, rowWith(tables, R.id.table_name, "Table 3"));
    }
}
