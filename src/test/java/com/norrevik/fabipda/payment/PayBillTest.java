package com.norrevik.fabipda.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.norrevik.fabipda.AppFlows;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.MainActivity;
import com.norrevik.fabipda.activities.OrderActivity;
import com.norrevik.fabipda.activities.phone.OrderPhoneActivity;
import com.norrevik.fabipda.dialog.PartnerTranNoDialog;
import com.norrevik.fabipda.fragment.order.SaleConfirmDialog;
import com.norrevik.fabipda.fragment.payment.ChosePaymentFragment;
import com.norrevik.fabipda.fragment.payment.PaymentFragment;
import com.norrevik.fabipda.fragment.posclient.phone.PhoneCartDialogFragment;
import com.norrevik.fabipda.fragment.posclient.phone.PosMiniCartFragment;
import com.norrevik.fabipda.order.OrderTestBase;
import com.norrevik.fabipda.TestHost;
import com.norrevik.fabipda.util.MoneyFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.device.DeviceConfig;
import okhttp3.OkHttpClient;

/**
 * A table's bill is paid from its order screen, in cash and by QR, in the tablet payment
 * screen (PaymentFragment) and the phone one (ChosePaymentFragment; its cash payment is in
 * phone.PhoneOrderTest). The POS closes the sale with the amounts the screen computed; a QR the
 * server still reports unpaid is not taken as paid.
 */
@RunWith(RobolectricTestRunner.class)
public class PayBillTest extends OrderTestBase {

    @Test
    public void tabletPaysInCashWithChange() {
        OrderActivity order = openTable(home(), "Table 1");
        addItem(order, "Espresso");
        addItem(order, "Banh mi");
        View pay = openPayment(order, screen(order).findViewById(R.id.payment), PaymentFragment.class);
        assertEquals(65000, amount(pay, R.id.total_payment), 0.5);

        AppFlows.click(pay.findViewById(R.id.fifty));
        AppFlows.click(pay.findViewById(R.id.twenty));
        assertEquals(5000, amount(pay, R.id.excess_cash), 0.5);
        AppFlows.click(pay.findViewById(R.id.payment_not_print));

        JsonObject sale = awaitClosed("T11");
        assertPaid(sale, "COD", 65000);
        assertEquals(70000, sale.getAsJsonObject("extra_data").get("money_received").getAsDouble(), 0.5);
        assertEquals(5000, sale.getAsJsonObject("extra_data").get("excess_cash").getAsDouble(), 0.5);
        assertTrue(host.server.state().printLog().stream().noneMatch(line -> line.contains("BILL")));
    }

    /** A delivery partner's order on a terrace table (5 % service charge) is paid in full, with its commission. */
    @Test
    public void tabletPaysAPartnerOrderWithServiceCharge() {
        MainActivity home = home();
        tapTable(home, "Terrace", "Grab pickup");
        host.await("partner's number", () -> ShadowDialog.getLatestDialog() instanceof PartnerTranNoDialog);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.content)).setText("GF-7");
        AppFlows.click(ShadowDialog.getLatestDialog().findViewById(R.id.add_item));
        host.await("order screen", () -> AppFlows.nextScreenStarted(home));
        OrderActivity order = host.follow();
        addItem(order, "Espresso");
        String commission = text(screen(order), R.id.amount_commission);
        View pay = openPayment(order, screen(order).findViewById(R.id.payment), PaymentFragment.class);
        // 35,000 and 1,750 service charge, less the partner's 20 % of that
        assertEquals(29400, amount(pay, R.id.total_payment), 0.5);
        AppFlows.click(pay.findViewById(R.id.payment_not_print));

        JsonObject sale = awaitClosed("T22");
        assertPaid(sale, "COD", 29400);
        assertEquals(" - " + MoneyFormat.formatCurrency(sale.get("commission_amount").getAsDouble()), commission);
    }

    @Test
    public void tabletTakesQrOnlyOnceThePosReportsItPaid() {
        OrderActivity order = openTable(home(), "Table 2");
        addItem(order, "Espresso");
        View pay = openPayment(order, screen(order).findViewById(R.id.payment), PaymentFragment.class);
        showQr(pay);

        // LAN device: the POS is asked every 15 s whether the order is paid
        pollAfter(Duration.ofSeconds(15));
        assertNotNull(fragment(order, PaymentFragment.class));
        assertNotNull(openSale("T12"));
        // a tap closes the QR and stops its poll; picked again, the QR is polled anew
        AppFlows.click(pay.findViewById(R.id.paymetn_qr_layout));
        pollAfter(Duration.ofSeconds(15));
        showQr(pay);

        host.server.state().markQrPaid(openSale("T12").get("tran_id").getAsString(), 0);
        pollAfter(Duration.ofSeconds(15));
        assertPaid(awaitClosed("T12"), "MOMOQR4", 35000);
        host.await("payment screens closed", () -> fragment(order, PaymentFragment.class) == null
                && fragment(order, SaleConfirmDialog.class) == null);
    }

    @Test
    public void phoneTakesQrOnlyOnceTheWalletReportsItPaid() {
        OrderPhoneActivity order = openPhoneTable("Table 3", "Banh mi");
        View pay = openPayment(order, cart(order).findViewById(R.id.payment), ChosePaymentFragment.class);
        showQr(pay);

        // LAN device: the wallet charge is checked every 5 s; pending is not paid
        pollAfter(Duration.ofSeconds(5));
        assertNotNull(fragment(order, ChosePaymentFragment.class));
        assertNotNull(openSale("T13"));

        host.server.state().markQrPaid(openSale("T13").get("tran_id").getAsString(), 0);
        pollAfter(Duration.ofSeconds(5));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertPaid(awaitClosed("T13"), "MOMOQR4", 30000);
    }

    /** A percentage voucher is listed once on the bill confirmation, under its own name. */
    @Test
    public void percentVoucherIsListedOnceOnTheBill() {
        MainActivity home = home();
        placeOrder(home, "Table 1", "T11", "Espresso");
        OrderActivity order = openTable(home, "Table 1");
        pickVoucher(order, "lunch", "LUNCH15", -5250);
        ViewGroup rows = billConfirmation(order, screen(order).findViewById(R.id.payment)).getView().findViewById(R.id.line_item_info_pay);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.add(text(rows.getChildAt(i), R.id.name));
        }
        assertTrue(names.toString(), names.contains("15% off"));
        assertFalse(names.toString(), names.contains(order.getString(R.string.payment_discount)));
    }

    /** Presses the order screen's pay button, then the bill confirmation's; returns the payment screen. */
    private View openPayment(FragmentActivity order, View payButton, Class<? extends Fragment> type) {
        AppFlows.click(billConfirmation(order, payButton).getView().findViewById(R.id.add_item));
        Fragment screen = fragment(order, type);
        assertNotNull(screen);
        return screen.getView();
    }

    /** Presses the pay button once the POS link is up; returns the bill confirmation it opens. */
    private SaleConfirmDialog billConfirmation(FragmentActivity order, View payButton) {
        awaitPosLink();
        AppFlows.click(payButton);
        host.await("bill confirmation", () -> fragment(order, SaleConfirmDialog.class) != null);
        return fragment(order, SaleConfirmDialog.class);
    }

    /** Picks the QR method; the QR of the payment request appears. */
    private void showQr(View pay) {
        AppFlows.click(row(pay.findViewById(R.id.list_payment), R.id.name, "MoMo QR"));
        ImageView qr = pay.findViewById(R.id.qr_code);
        host.await("QR code", () -> qr.getDrawable() != null);
        settle();
    }

    /** In phone UI the table (of its area) opens the phone order screen; the item goes into its cart. */
    private OrderPhoneActivity openPhoneTable(String tableName, String item) {
        MainActivity home = home();
        DeviceConfig.getInstance().setEnableUiPhone(true);
        ViewGroup areas = home.findViewById(R.id.list_area);
        host.await("areas", () -> row(areas, R.id.area, "Main hall") != null);
        AppFlows.click(row(areas, R.id.area, "Main hall"));
        ViewGroup tables = home.findViewById(R.id.list_table);
        // drops what was started before (the system's permission requests)
        while (shadowOf(home.getApplication()).getNextStartedActivity() != null) {
        }
        host.await("table " + tableName, () -> row(tables, R.id.table_number, tableName) != null);
        AppFlows.click(row(tables, R.id.table_number, tableName));
        host.await("order screen", () -> shadowOf(home).peekNextStartedActivity() != null);
        OrderPhoneActivity order = host.follow();

        View screen = fragment(order, PosMiniCartFragment.class).getView();
        AppFlows.click(row(screen.findViewById(R.id.recyle_category), R.id.name, "Food"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ViewGroup menu = screen.findViewById(R.id.listRecyle);
        host.await("menu item", () -> row(menu, R.id.name, item) != null);
        AppFlows.click(row(menu, R.id.name, item).findViewById(R.id.value));
        AppFlows.click(screen.findViewById(R.id.controlcart));
        return order;
    }

    private static View cart(FragmentActivity order) {
        return fragment(order, PhoneCartDialogFragment.class).getView();
    }

    /** Lets the screen's poll run and waits until its answers are handled. */
    private void pollAfter(Duration delay) {
        shadowOf(Looper.getMainLooper()).idleFor(delay);
        settle();
    }

    /** Waits until no request is in flight and the answers have reached the screen. */
    private void settle() {
        OkHttpClient http = TestHost.http();
        host.await("answers", () -> http.dispatcher().runningCallsCount() == 0);
        AppFlows.idle();
    }

    private JsonObject awaitClosed(String tableId) {
        host.await("sale of " + tableId + " closed", () -> closedSale(tableId) != null);
        assertNull(openSale(tableId));
        return closedSale(tableId);
    }

    private JsonObject closedSale(String tableId) {
        for (JsonObject sale : host.server.state().closedSales()) {
            if (tableId.equals(sale.get("table_id").getAsString())) {
                return sale;
            }
        }
        return null;
    }

    /** The sale was paid in one line of this method and amount, which is also its total. */
    private static void assertPaid(JsonObject sale, String methodId, double amount) {
        assertEquals(1, sale.getAsJsonArray("sale_payment_method").size());
        JsonObject line = sale.getAsJsonArray("sale_payment_method").get(0).getAsJsonObject();
        assertEquals(methodId, line.get("payment_method_id").getAsString());
        assertEquals(amount, line.get("amount").getAsDouble(), 0.5);
        assertEquals(amount, sale.get("total_amount").getAsDouble(), 0.5);
    }

    private static double amount(View root, int id) {
        return MoneyFormat.parseCurrency(text(root, id));
    }
}
