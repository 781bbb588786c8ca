/*
 * Checks the profile's sales and order-history panes against orders this device makes with the
 * order helpers inherited from OrderTestBase. Each test makes its sales first, with placeOrder or
 * with payInCash, which goes through the bill confirmation and payment screens and waits until the
 * server holds the closed sale. It then opens the pane with openPane and waits with host.await for
 * the list adapters to reach the expected counts. The permission test logs in as a waiter instead
 * of calling home() and expects no pane to open.
 */
package com.norrevik.fabipda.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.AppFlows;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.MainActivity;
import com.norrevik.fabipda.activities.OrderActivity;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.fragment.ManagementFragment2;
import com.norrevik.fabipda.fragment.dialog.SaleDetailDialog;
import com.norrevik.fabipda.fragment.order.SaleConfirmDialog;
import com.norrevik.fabipda.fragment.orderhistory.OrderHistoryFragment;
import com.norrevik.fabipda.fragment.payment.PaymentFragment;
import com.norrevik.fabipda.util.DateUtils;
import com.norrevik.fabipda.util.MoneyFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import salepayment.SalePaymentFragment;

import java.util.Calendar;

/**
 * This device's sales with their payment totals, the order history: from the PROFILE tab
 * of the home screen, after the device took and settled orders.
 */
@RunWith(RobolectricTestRunner.class)
public class SalesHistoryTest extends ProfileTestBase {

    @Test
    public void deviceSalesShowThePaymentTotals() {
        MainActivity home = home();
        // The two items make one sale whose total, 65000, the pane shows below.
        payInCash(home, "Table 1", "T11", "Espresso", "Banh mi");

        SalePaymentFragment sales = openPane(profile(home, ManagementFragment2.class), R.id.sales, SalePaymentFragment.class);
        RecyclerView list = sales.getView().findViewById(R.id.list_sales);
        // Exactly one sale is awaited, so the totals below belong to this sale alone.
        host.await("the device's sales", () -> list.getAdapter().getItemCount() == 1);
        assertNotNull(row(list, R.id.content, "Table 1"));
        View root = sales.getView();
        // The whole 65000 was paid in cash, so the cash line shows it and the line for other means
        // shows 0.
        assertEquals(MoneyFormat.formatCurrency(65000), text(root, R.id.amount));
        assertEquals("-" + App.getInstance().getString(R.string.cash_sale_amount) + ": " + MoneyFormat.formatCurrency(65000),
                text(root, R.id.payment_cod));
        assertEquals("-" + App.getInstance().getString(R.string.revenue_by_other_means) + ": " + MoneyFormat.formatCurrency(0),
                text(root, R.id.payment_remaining));
        // For a device's sales the employee line shows the device code.
        assertEquals(App.getInstance().getString(R.string.tab_device_code) + ": " + DEVICE, text(root, R.id.employname));
    }

    @Test
    public void orderHistoryFiltersByTableAndDate() {
        MainActivity home = home();
        // Two orders on different tables give the table filter something to narrow.
        placeOrder(home, "Table 1", "T11", "Espresso");
        placeOrder(home, "Table 2", "T12", "Banh mi");

        OrderHistoryFragment history = openPane(profile(home, ManagementFragment2.class), R.id.order_history,
                OrderHistoryFragment.class);
        RecyclerView list = history.getView().findViewById(R.id.listRecyle);
        host.await("today's orders", () -> list.getAdapter().getItemCount() == 2);

        click(history, R.id.table);
        chooseMenu("Table 2");
        // Choosing Table 2 leaves its single order.
        host.await("orders of table 2", () -> list.getAdapter().getItemCount() == 1);

        click(history, R.id.date);
        chooseMenu(App.getInstance().getString(R.string.yesterday));
        // Yesterday has no orders, as both were placed today.
        host.await("no orders yesterday", () -> list.getAdapter().getItemCount() == 0);
        // the last 7 whole days before today
        click(history, R.id.date);
        chooseMenu(App.getInstance().getString(R.string.day_7));
        // The expected label runs from 7 days ago to yesterday, formatted with the app's own
        // DateUtils.dmyDashFormat; only the label is checked here, not the list.
        Calendar first = Calendar.getInstance();
        first.add(Calendar.DAY_OF_MONTH, -7);
        Calendar last = Calendar.getInstance();
        last.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals(App.getInstance().getString(R.string.from) + ": " + DateUtils.dmyDashFormat.format(first.getTime()) + " - "
                + App.getInstance().getString(R.string.to) + ": " + DateUtils.dmyDashFormat.format(last.getTime()), text(history.getView(), R.id.date));
        // a custom range of today, picked in the range dialog
        click(history, R.id.date);
        chooseMenu(App.getInstance().getString(R.string.tuychinh));
        // Confirming the range dialog unchanged keeps today as both ends, and the Table 2 filter
        // is still on, so one order shows again.
        AppFlows.click(ShadowDialog.getLatestDialog().findViewById(R.id.add_item));
        host.await("orders of table 2 today", () -> list.getAdapter().getItemCount() == 1);

        // the item filter: a typed name narrows the items, an emptied field lists them all again
        click(history, R.id.item_id);
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView items = picker.findViewById(R.id.list_item);
        // getChildCount counts the rows laid out in the picker, which the test uses as the item
        // count before filtering.
        int all = items.getChildCount();
        ((android.widget.TextView) picker.findViewById(R.id.item_id)).setText("espr");
        // The typed text espr narrows the items to a single row.
        host.await("one item", () -> items.getChildCount() == 1);
        ((android.widget.TextView) picker.findViewById(R.id.item_id)).setText("");
        host.await("every item", () -> items.getChildCount() == all);
        picker.dismiss();

        // The first row's detail button opens SaleDetailDialog on the home activity.
        AppFlows.click(list.getChildAt(0).findViewById(R.id.view_detail));
        assertNotNull(fragment(home, SaleDetailDialog.class));
    }

    @Test
    public void orderHistoryNeedsItsPermission() {
        // The waiter login lacks the order-history permission that the default login has.
        MainActivity home = AppFlows.toHomeAsWaiter(host);
        ManagementFragment2 profile = profile(home, ManagementFragment2.class);
        click(profile, R.id.order_history);
        assertEquals(App.getInstance().getString(R.string.mess_permission), toast());
        // No pane is added, so the refusal toast is the only effect.
        assertNull(pane(profile, OrderHistoryFragment.class));
    }

    /** Orders the items on the table and pays the bill in cash from the order screen. */
    private void payInCash(MainActivity home, String tableName, String tableId, String... items) {
        OrderActivity order = openTable(home, tableName);
        for (String item : items) {
            addItem(order, item);
        }
        awaitPosLink();
        AppFlows.click(screen(order).findViewById(R.id.payment));
        host.await("bill confirmation", () -> fragment(order, SaleConfirmDialog.class) != null);
        // add_item in the confirmation dialog confirms the bill and brings up PaymentFragment.
        AppFlows.click(fragment(order, SaleConfirmDialog.class).getView().findViewById(R.id.add_item));
        View pay = fragment(order, PaymentFragment.class).getView();
        AppFlows.click(pay.findViewById(R.id.payment_not_print));
        // The sale counts as paid once the server's closed sales include one whose table_id equals
        // tableId; tableName is used only to open the table.
        host.await("sale paid", () -> host.server.state().closedSales().stream()
                .anyMatch(s -> tableId.equals(s.get("table_id").getAsString())));
    }
}
