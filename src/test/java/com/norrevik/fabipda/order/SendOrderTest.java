/*
 * Drives the tablet order screen against the test POS server that host runs. Each test starts from
 * the home screen and orders or opens a table through the base class helpers. It then checks the
 * server's open sales and table locks. Table 1's sale carries table id T11 and Table 2's carries
 * T12.
 */
package com.norrevik.fabipda.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.norrevik.fabipda.AppFlows;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.MainActivity;
import com.norrevik.fabipda.activities.OrderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The order screen sends its new lines to the POS, or leaves them and releases the
 * table; clearing the cart empties the new lines.
 */
@RunWith(RobolectricTestRunner.class)
public class SendOrderTest extends OrderTestBase {

    @Test
    public void confirmSavesTheOrderOnThePos() {
        MainActivity home = home();
        // Espresso is tapped twice and Banh mi once, so the sale must carry 2 of ESP and 1 of
        // BANH.
        JsonObject sale = placeOrder(home, "Table 1", "T11", "Espresso", "Espresso", "Banh mi");
        assertNotNull(sale);
        assertEquals(2.0, quantity(sale, "ESP"), 0.001);
        assertEquals(1.0, quantity(sale, "BANH"), 0.001);
    }

    @Test
    public void cancelLeavesNewLinesAndReleasesTheTable() {
        MainActivity home = home();
        String tranId = placeOrder(home, "Table 1", "T11", "Espresso").get("tran_id").getAsString();
        OrderActivity order = openTable(home, "Table 1");
        // Opening the table again for a second round locks its sale on the server under that
        // tran_id.
        assertTrue(host.server.state().locks().containsKey(tranId));

        addItem(order, "Banh mi");
        AppFlows.click(screen(order).findViewById(R.id.huy_order));
        answer(R.id.btn_ok);
        host.await("order left", order::isFinishing);
        assertFalse(host.server.state().locks().containsKey(tranId));
        // Banh mi was never sent, so cancelling drops it: the sale still open on the server has
        // none of it.
        assertEquals(0.0, quantity(openSale("T11"), "BANH"), 0.001);
    }

    @Test
    public void clearCartEmptiesTheNewLines() {
        OrderActivity order = openTable(home(), "Table 2");
        addItem(order, "Espresso");
        assertTrue(text(screen(order), R.id.new_id).contains("(1)"));

        AppFlows.click(screen(order).findViewById(R.id.clear_cart_button));
        answer(R.id.btn_ok);
        assertTrue(text(screen(order), R.id.new_id).contains("(0)"));
        assertFalse(order.isFinishing());
        // Nothing was sent from Table 2, so clearing keeps the screen open and no sale exists for
        // T12.
        assertNull(openSale("T12"));
    }
}
