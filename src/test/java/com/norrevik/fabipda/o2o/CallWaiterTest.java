/*
 * Robolectric test of a table's call-waiter requests. Three requests for Table 2 are raised on the
 * server state, and the second inbox row opens the call-waiter screen. Each action is checked
 * against its request's server document: cancelling reloads the list, confirming one closes the
 * screen, and the header action confirms what is left.
 */
package com.norrevik.fabipda.o2o;

import static com.norrevik.fabipda.AppFlows.fragment;
import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.AppFlows;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.CateActivity;
import com.norrevik.fabipda.fragment.dialog.CancelRequestDialog;
import com.norrevik.fabipda.fragment.o2o.CallWaiterO2oFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A table's call-waiter requests: cancel one as not available, confirm one, confirm the rest.
 */
@RunWith(RobolectricTestRunner.class)
public class CallWaiterTest extends O2oTestBase {

    /**
     * Waits for more than one inbox row because the call-waiter summary is read at position 1,
     * then follows its process button to the new screen.
     */
    private CateActivity openCalls(RecyclerView rows) {
        host.await("call-waiter summary", () -> rows.getAdapter().getItemCount() > 1);
        AppFlows.click(row(rows, 1).findViewById(R.id.process));
        return follow("the call-waiter screen");
    }

    @Test
    public void cancelConfirmAndConfirmAll() {
        // Each request's _id is kept to read its state at the server afterwards.
        String water = str(state.customerCallWaiter("Table 2", "Water please", ""), "_id");
        String bill = str(state.customerCallWaiter("Table 2", "The bill please", ""), "_id");
        String menu = str(state.customerCallWaiter("Table 2", "A menu please", ""), "_id");
        RecyclerView rows = openInbox().findViewById(R.id.list_order);
        CateActivity screen = openCalls(rows);
        RecyclerView calls = fragment(screen, CallWaiterO2oFragment.class).getView().findViewById(R.id.recycle_view);
        host.await("the table's requests", () -> calls.getAdapter().getItemCount() == 3);

        // cancel: the dialog's "out of stock" answer, then the list reloads
        AppFlows.click(row(calls, rowWith(calls, R.id.content, "Water please")).findViewById(R.id.huy));
        AppFlows.click(fragment(screen, CancelRequestDialog.class).getView().findViewById(R.id.btn_ok));
        // Three requests minus the cancelled one leave two.
        host.await("the list after the cancel", () -> calls.getAdapter().getItemCount() == 2);
        assertEquals("cancelled", str(serverDoc(water), "state"));
        // The dialog's ok stores NOT_AVAILABLE as the cancel reason.
        assertEquals("NOT_AVAILABLE", str(serverDoc(water), "reason_canceled"));

        // confirm one: the screen closes
        AppFlows.click(row(calls, rowWith(calls, R.id.content, "The bill please")).findViewById(R.id.process));
        // Confirming a single request closes the screen even though another request is left.
        host.await("confirmed", screen::isFinishing);
        assertEquals("confirmed", str(serverDoc(bill), "state"));
        // The untouched menu request is still new.
        assertEquals("new", str(serverDoc(menu), "state"));

        // confirm the rest from the header
        CateActivity again = openCalls(rows);
        View serveAll = fragment(again, CallWaiterO2oFragment.class).getView().findViewById(R.id.ser_all);
        RecyclerView left = fragment(again, CallWaiterO2oFragment.class).getView().findViewById(R.id.recycle_view);
        // Waits for the remaining request to load before tapping ser_all.
        host.await("the last request", () -> left.getAdapter().getItemCount() == 1);
        AppFlows.click(serveAll);
        host.await("all confirmed", again::isFinishing);
        assertEquals("confirmed", str(serverDoc(menu), "state"));
    }
}
