/*
 * Creates two customer orders for Table 1, opens the inbox and follows the first summary row's
 * process button into the order request screen. There it cancels the orders in two steps, through
 * the single-cancel dialog and then the multi-cancel dialog. After each step it reads the
 * documents the server holds through serverDoc, so it checks what the app sent and not only what
 * the list shows.
 */
package com.norrevik.fabipda.o2o;

import static com.norrevik.fabipda.AppFlows.fragment;
import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.AppFlows;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.CateActivity;
import com.norrevik.fabipda.fragment.dialog.CancelMultiRequestDialog;
import com.norrevik.fabipda.fragment.dialog.CancelSingleRequestDialog;
import com.norrevik.fabipda.fragment.o2o.O2oOrderFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubState;

/**
 * On the order request screen one customer order is cancelled as out of stock, then the
 * rest for another reason.
 */
@RunWith(RobolectricTestRunner.class)
public class CancelOrderTest extends O2oTestBase {

    @Test
    public void cancelOneThenAll() {
        // The ids come from the documents that state returns, and serverDoc matches on the same
        // _id key.
        String first = str(state.customerOrder("Table 1", StubState.items("ESP"), "", "", ""), "_id");
        String second = str(state.customerOrder("Table 1", StubState.items("PHO:2"), "", "", ""), "_id");
        RecyclerView rows = openInbox().findViewById(R.id.list_order);
        host.await("inbox", () -> rows.getAdapter().getItemCount() > 0);
        AppFlows.click(row(rows, 0).findViewById(R.id.process));
        CateActivity screen = follow("the order request screen");
        View root = fragment(screen, O2oOrderFragment.class).getView();
        RecyclerView orders = root.findViewById(R.id.listview);
        host.await("the table's orders", () -> orders.getAdapter().getItemCount() == 2);

        // Row 0 is taken to be the first order, because the assertions below expect first to be
        // cancelled and second to stay new.
        AppFlows.click(row(orders, 0).findViewById(R.id.btn_huy));
        AppFlows.click(fragment(screen, CancelSingleRequestDialog.class).getView().findViewById(R.id.btn_ok));
        // The count dropping to 1 shows the cancel went through, so the server documents are read
        // only after it.
        host.await("one order left", () -> orders.getAdapter().getItemCount() == 1);
        assertEquals("cancelled", str(serverDoc(first), "order_state"));
        assertEquals("NOT_AVAILABLE", str(serverDoc(first), "reason_canceled"));
        assertEquals("new", str(serverDoc(second), "order_state"));

        AppFlows.click(root.findViewById(R.id.cancel_all));
        AppFlows.click(fragment(screen, CancelMultiRequestDialog.class).getView().findViewById(R.id.btn_other));
        // The screen finishing shows that no order is left after cancel-all.
        host.await("screen closed", screen::isFinishing);
        assertEquals("cancelled", str(serverDoc(second), "order_state"));
    }
}
