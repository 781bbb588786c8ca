/*
 * Queues an order with a customer name and phone, and a waiter call, for Table 1. It opens the
 * inbox and rejects each request through its row's process button and the OK button of
 * CancelRequestDialog2. Orders keep their status in order_state and calls keep theirs in state, so
 * the checks read a different key for each.
 */
package com.norrevik.fabipda.o2o;

import static com.norrevik.fabipda.AppFlows.fragment;
import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.AppFlows;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.fragment.dialog.CancelRequestDialog2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubState;

/**
 * Requests awaiting confirmation are rejected from the inbox: an order and a waiter call.
 */
@RunWith(RobolectricTestRunner.class)
public class RejectRequestTest extends O2oTestBase {

    private void reject(RecyclerView rows, int textId) {
        // Rows are found by the label in their service view, not by position, so the helper works
        // in whatever order the list shows them.
        int index = rowWith(rows, R.id.service, home.getString(textId));
        AppFlows.click(row(rows, index).findViewById(R.id.process));
        AppFlows.click(fragment(home, CancelRequestDialog2.class).getView().findViewById(R.id.btn_ok));
    }

    @Test
    public void rejectOrderAndCall() {
        String order = str(state.customerOrder("Table 1", StubState.items("ESP"), "Anna", "0901234567", ""), "_id");
        String call = str(state.customerCallWaiter("Table 1", "Water please", ""), "_id");
        View view = openInbox();
        RecyclerView rows = view.findViewById(R.id.list_order);
        host.await("the requests to confirm", () -> rows.getAdapter().getItemCount() == 4);

        reject(rows, R.string.goi_mon);
        // Waiting for the dialog to close before counting rows puts the checks after the request's
        // round trip.
        host.await("the dialog closed on the server's answer", () -> fragment(home, CancelRequestDialog2.class) == null);
        host.await("the order rejected", () -> rows.getAdapter().getItemCount() == 3);
        assertEquals("cancelled", str(serverDoc(order), "order_state"));
        assertEquals("NOT_AVAILABLE", str(serverDoc(order), "reason_canceled"));
        assertEquals("new", str(serverDoc(call), "state"));

        reject(rows, R.string.goi_pv);
        // The error view becoming visible is the sign that no table remains.
        host.await("the table left the inbox", () -> view.findViewById(R.id.error).getVisibility() == View.VISIBLE);
        assertEquals("cancelled", str(serverDoc(call), "state"));
    }
}
