/*
 * Runs order-screen flows after switching DeviceConfig's LAN-or-internet setting to 1 on the
 * manager's home screen. One test checks that the server locks the sale's tran_id while the
 * table's screen is open. It also checks that the lock is dropped when the order is cancelled,
 * leaving the added item unsaved. Another test reads the voucher code off the server's open sale.
 * The third checks that a split shows WaitingCallPosFragment before the split-off order opens.
 */
package com.norrevik.fabipda.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.AppFlows;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.MainActivity;
import com.norrevik.fabipda.activities.OrderActivity;
import com.norrevik.fabipda.fragment.posclient.net.WaitingCallPosFragment;
import com.norrevik.fabipda.fragment.posclient.orderaction.SplitOrderFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.device.DeviceConfig;

/**
 * The order screen of a device that reaches the POS through the cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudOrderTest extends OrderTestBase {

    private MainActivity cloudHome() {
        // The setting changes only after home() returns, so the login runs before it and every
        // later step runs with value 1.
        MainActivity home = home();
        // the "LAN or internet" switch of the settings screen
        DeviceConfig.getInstance().setLanOrNet(1);
        return home;
    }

    @Test
    public void orderIsSavedAndTheTableReleasedThroughTheCloud() {
        MainActivity home = cloudHome();
        // tran_id is the key in the server's lock map that the checks below read.
        String tranId = placeOrder(home, "Table 1", "T11", "Espresso").get("tran_id").getAsString();

        OrderActivity order = openTable(home, "Table 1");
        assertTrue(host.server.state().locks().containsKey(tranId));
        addItem(order, "Banh mi");
        AppFlows.click(screen(order).findViewById(R.id.btn_icon1));
        // the confirm dialog's second button cancels the order
        answer(R.id.btn_cancel);
        host.await("table released", () -> !host.server.state().locks().containsKey(tranId));
        // Banh mi was added but the order was cancelled, so the open sale has no BANH quantity.
        assertEquals(0.0, quantity(openSale("T11"), "BANH"), 0.001);
    }

    /** An e-voucher picked from the suggestions for the typed code stays on the order the POS sends back. */
    @Test
    public void voucherIsKeptOnTheOrder() {
        MainActivity home = cloudHome();
        placeOrder(home, "Table 1", "T11", "Espresso");
        OrderActivity order = openTable(home, "Table 1");
        // Typing welc narrows the two listed vouchers to one suggestion, and -20000 is compared in
        // the form MoneyFormat gives it.
        pickVoucher(order, "welc", "WELCOME20", -20000);
        assertEquals("WELCOME20", openSale("T11").get("voucher_code").getAsString());
    }

    @Test
    public void splitWaitsForThePosThenOpensTheNewOrder() {
        MainActivity home = cloudHome();
        placeOrder(home, "Table 1", "T11", "Espresso", "Banh mi");
        OrderActivity order = openTable(home, "Table 1");

        AppFlows.click(screen(order).findViewById(R.id.add_item));
        chooseMenu(order.getString(R.string.tach_don));
        View split = fragment(order, SplitOrderFragment.class).getView();
        RecyclerView lines = split.findViewById(R.id.list_item);
        AppFlows.click(row(lines, R.id.name, "Banh mi").findViewById(R.id.check_split));
        AppFlows.click(split.findViewById(R.id.add_item));

        host.await("waiting for the POS", () -> fragment(order, WaitingCallPosFragment.class) != null);
        // Five seconds of main-looper time let the delayed work queued during the wait run, so the
        // new order screen can start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        OrderActivity newOrder = AppFlows.next(host, order, "split-off order");
        View newScreen = screen(newOrder);
        // The all view of the split-off screen must contain (1), for the single line that was
        // moved to it.
        assertTrue(text(newScreen, R.id.all).contains("(1)"));
        assertEquals(2, host.server.state().openSales().size());
    }
}
