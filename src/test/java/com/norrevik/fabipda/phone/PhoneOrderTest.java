package com.norrevik.fabipda.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norrevik.fabipda.AppFlows;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.TestHost;
import com.norrevik.fabipda.activities.MainActivity;
import com.norrevik.fabipda.activities.phone.OrderPhoneActivity;
import com.norrevik.fabipda.fragment.order.SaleConfirmDialog;
import com.norrevik.fabipda.fragment.payment.ChosePaymentFragment;
import com.norrevik.fabipda.fragment.posclient.phone.PhoneCartDialogFragment;
import com.norrevik.fabipda.fragment.posclient.phone.PosMiniCartFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.device.DeviceConfig;

/**
 * The order job in phone UI. A table opens the phone order screen, items go into the
 * phone cart, and the cart dialog sends the order to the POS.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneOrderTest {

    private TestHost host;

    @Before
    public void startHost() throws Exception {
        host = new TestHost();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /** Lays the list out as a phone screen would, so its rows exist. */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** The row of the list whose view with this id shows a text starting with this one, or null. */
    private static View row(RecyclerView list, int textId, String text) {
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            View label = row.findViewById(textId);
            if (label instanceof TextView && ((TextView) label).getText().toString().startsWith(text)) {
                return row;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T fragment(FragmentActivity screen, Class<T> type) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (T) f;
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The open sale of the server on this table. */
    private JsonObject openSale(String tableId) {
        for (JsonObject sale : host.server.state().openSales()) {
            if (tableId.equals(sale.get("table_id").getAsString())) {
                return sale;
            }
        }
        return null;
    }

    private static double quantity(JsonObject sale, String itemId) {
        double total = 0;
        for (JsonElement e : sale.getAsJsonArray("sale_detail")) {
            JsonObject line = e.getAsJsonObject();
            if (itemId.equals(line.get("item_id").getAsString())) {
                total += line.get("quantity").getAsDouble();
            }
        }
        return total;
    }

    /** From the AREA tab: picks the area, taps the table; in phone UI the phone order screen opens. */
    private OrderPhoneActivity openTable(Activity home, String areaName, String tableName) {
        RecyclerView areas = home.findViewById(R.id.list_area);
        host.await("areas", () -> row(areas, R.id.area, areaName) != null);
        AppFlows.click(row(areas, R.id.area, areaName));
        RecyclerView tables = home.findViewById(R.id.list_table);
        // drops what was started before (the system's permission requests)
        while (shadowOf(home.getApplication()).getNextStartedActivity() != null) {
        }
        host.await("tables of the area", () -> row(tables, R.id.table_number, tableName) != null);
        AppFlows.click(row(tables, R.id.table_number, tableName));
        host.await("order screen", () -> shadowOf(home).peekNextStartedActivity() != null);
        return host.follow();
    }

    /**
     * Taps the category, then the item once (a plain item goes straight into the cart). The
     * category's items load on a thread of their own a moment after the tap; until they reach the
     * main looper, the grid's adapter counts what it was last told of.
     */
    private void tapItem(View order, String category, String item) throws InterruptedException {
        RecyclerView menu = order.findViewById(R.id.listRecyle);
        host.await("first menu items", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return row(menu, R.id.name, "") != null;
        });
        int shown = menu.getAdapter().getItemCount();
        AppFlows.click(row(order.findViewById(R.id.recyle_category), R.id.name, category));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        AppFlows.awaitLoader(FragmentManager.findFragment(order));
        assertEquals(shown, menu.getAdapter().getItemCount());
        host.await("menu items", () -> row(menu, R.id.name, item) != null);
        AppFlows.click(row(menu, R.id.name, item).findViewById(R.id.value));
    }

    /** Opens the cart dialog from the pay bar and clicks the view with this id in it. */
    private static void cartAction(OrderPhoneActivity screen, int id) {
        AppFlows.click(fragment(screen, PosMiniCartFragment.class).getView().findViewById(R.id.controlcart));
        AppFlows.click(fragment(screen, PhoneCartDialogFragment.class).getView().findViewById(id));
    }

    @Test
    public void takeSendAndPayOrderInPhoneUi() throws Exception {
        MainActivity home = AppFlows.toHomeAsManager(host);
        // the "phone UI" switch of the settings screen
        DeviceConfig.getInstance().setEnableUiPhone(true);

        OrderPhoneActivity screen = openTable(home, "Main hall", "Table 1");
        PosMiniCartFragment order = fragment(screen, PosMiniCartFragment.class);
        assertNotNull(order);
        View root = order.getView();
        assertTrue(text(root, R.id.header_text).startsWith("Table 1"));

        tapItem(root, "Food", "Banh mi");
        tapItem(root, "Food", "Banh mi");
        assertEquals("2", text(root, R.id.count_cart));

        // the pay bar opens the cart dialog with the two new items; confirm sends the order
        AppFlows.click(root.findViewById(R.id.controlcart));
        PhoneCartDialogFragment cart = fragment(screen, PhoneCartDialogFragment.class);
        assertNotNull(cart);
        View dialog = cart.getView();
        assertTrue(text(dialog, R.id.new_id).contains("(2)"));
        AppFlows.click(dialog.findViewById(R.id.control_price));
        host.await("order sent", screen::isFinishing);

        JsonObject sale = openSale("T11");
        assertNotNull(sale);
        assertEquals(2.0, quantity(sale, "BANH"), 0.001);

        // back at the table, which now shows the order's total: the cart dialog's payment (the
        // manager may take payments) saves, then the POS's payment screens take the cash
        OrderPhoneActivity again = openTable(home, "Main hall", "Table 1");
        cartAction(again, R.id.payment);
        host.await("payment summary", () -> fragment(again, SaleConfirmDialog.class) != null);
        AppFlows.click(fragment(again, SaleConfirmDialog.class).getView().findViewById(R.id.add_item));
        ChosePaymentFragment payment = fragment(again, ChosePaymentFragment.class);
        assertNotNull(payment);
        AppFlows.click(payment.getView().findViewById(R.id.payment_not_print));
        host.await("sale paid", () -> openSale("T11") == null);
        JsonObject paid = host.server.state().sale(sale.get("tran_id").getAsString());
        assertEquals(60000.0, paid.get("total_amount").getAsDouble(), 0.001);
    }

    /**
     * A waiter may take orders but not payments; cancelling the order in the cart dialog drops
     * the unsent items and releases the table on the POS.
     */
    @Test
    public void waiterCannotPayAndCancelReleasesTable() throws Exception {
        MainActivity home = AppFlows.toHomeAsWaiter(host);
        DeviceConfig.getInstance().setEnableUiPhone(true);
        OrderPhoneActivity first = openTable(home, "Main hall", "Table 2");
        tapItem(fragment(first, PosMiniCartFragment.class).getView(), "Food", "Banh mi");
        cartAction(first, R.id.control_price);
        host.await("order sent", first::isFinishing);
        String tranId = openSale("T12").get("tran_id").getAsString();

        OrderPhoneActivity screen = openTable(home, "Main hall", "Table 2");
        assertTrue(host.server.state().locks().containsKey(tranId));
        tapItem(fragment(screen, PosMiniCartFragment.class).getView(), "Food", "Banh mi");
        ShadowToast.reset();
        cartAction(screen, R.id.payment);
        assertEquals(screen.getString(R.string.mess_permission), text(ShadowToast.getLatestToast().getView(), R.id.text));
        assertNull(fragment(screen, SaleConfirmDialog.class));

        cartAction(screen, R.id.huy_order);
        AppFlows.click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        host.await("table released", screen::isFinishing);
        assertFalse(host.server.state().locks().containsKey(tranId));
        assertEquals(1.0, quantity(openSale("T12"), "BANH"), 0.001);
    }
}
