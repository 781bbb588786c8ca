package com.norrevik.fabipda.order;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norrevik.fabipda.AppFlows;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.TestHost;
import com.norrevik.fabipda.activities.MainActivity;
import com.norrevik.fabipda.activities.OrderActivity;
import com.norrevik.fabipda.fragment.posclient.PosCartFragment;
import com.norrevik.fabipda.fragment.posclient.base.InputVoucherFragment;
import com.norrevik.fabipda.util.MoneyFormat;
import com.norrevik.fabipda.util.Utilities;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import network.KdsWebSocketClient;

/**
 * The order screen of a table, reached as a waiter reaches it: home screen, AREA tab, tap on the
 * table. Helpers click the screen's views, its dialogs and popup menus.
 */
public abstract class OrderTestBase {

    protected TestHost host;

    @Before
    public void startHost() throws Exception {
        host = new TestHost();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /** The row of the list whose view with this id shows the given text. */
    protected static View row(ViewGroup list, int textId, String text) {
        AppFlows.layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View label = list.getChildAt(i).findViewById(textId);
            if (label instanceof TextView && ((TextView) label).getText().toString().contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T fragment(FragmentActivity screen, Class<T> type) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (T) f;
            }
        }
        return null;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Clicks the button of the dialog shown last (R.id.btn_ok or R.id.btn_cancel). */
    protected static void answer(int buttonId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        AppFlows.click(dialog.findViewById(buttonId));
    }

    /** The text of the last toast. */
    protected static String toast() {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.text)).getText().toString();
    }

    /** Picks the entry of the popup menu shown last. */
    @SuppressWarnings("unchecked")
    protected static void chooseMenu(String title) {
        AppFlows.idle();
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            java.lang.reflect.Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            List<View> roots = (List<View>) views.get(instance);
            for (int i = roots.size() - 1; i >= 0; i--) {
                ListView list = findList(roots.get(i));
                for (int p = 0; list != null && p < list.getAdapter().getCount(); p++) {
                    if (title.equals(((MenuItem) list.getAdapter().getItem(p)).getTitle().toString())) {
                        list.performItemClick(null, p, p);
                        AppFlows.idle();
                        return;
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no menu entry " + title);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView && ((ListView) view).getAdapter() != null
                && ((ListView) view).getAdapter().getCount() > 0
                && ((ListView) view).getAdapter().getItem(0) instanceof MenuItem) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected MainActivity home() {
        return AppFlows.toHomeAsManager(host);
    }

    /** From the AREA tab of the home screen: picks the main hall, taps the table, brings up its order screen. */
    protected OrderActivity openTable(Activity home, String tableName) {
        tapTable(home, "Main hall", tableName);
        host.await("order screen", () -> AppFlows.nextScreenStarted(home));
        return host.follow();
    }

    /** From the AREA tab of the home screen: picks the area and taps the table. */
    protected void tapTable(Activity home, String area, String tableName) {
        RecyclerView areas = home.findViewById(R.id.list_area);
        host.await("areas", () -> row(areas, R.id.area, area) != null);
        AppFlows.click(row(areas, R.id.area, area));
        RecyclerView tables = home.findViewById(R.id.list_table);
        host.await("table " + tableName, () -> row(tables, R.id.table_number, tableName) != null);
        AppFlows.click(row(tables, R.id.table_number, tableName));
    }

    protected static View screen(OrderActivity order) {
        return fragment(order, PosCartFragment.class).getView();
    }

    /** Lets time pass on the main looper, so delayed work (the screen's item load) runs. */
    protected static void passTime(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for the condition while time passes on the main looper (delayed work runs too). */
    protected void awaitInTime(String what, BooleanSupplier condition) {
        host.await(what, () -> {
            passTime(100);
            return condition.getAsBoolean();
        });
    }

    /** Taps the item in the item grid of the order screen. */
    protected void addItem(OrderActivity order, String itemName) {
        RecyclerView grid = screen(order).findViewById(R.id.listRecyle);
        awaitInTime("item " + itemName, () -> row(grid, R.id.name, itemName) != null);
        AppFlows.click(row(grid, R.id.name, itemName).findViewById(R.id.value));
    }

    /** Over the LAN an order goes out (is confirmed or paid) only while the link to the POS is up. */
    protected void awaitPosLink() {
        host.await("POS link", () -> Utilities.isConfigured() || KdsWebSocketClient.isConnected());
    }

    /** Confirms the order with the screen's confirm icon; the screen closes once it is saved. */
    protected void confirm(OrderActivity order) {
        awaitPosLink();
        AppFlows.click(screen(order).findViewById(R.id.btn_icon1));
        answer(R.id.btn_ok);
        host.await("order saved", order::isFinishing);
    }

    /** Opens the table, orders the items and sends the order: the table then has an open sale. */
    protected JsonObject placeOrder(MainActivity home, String tableName, String tableId, String... items) {
        OrderActivity order = openTable(home, tableName);
        for (String item : items) {
            addItem(order, item);
        }
        confirm(order);
        return openSale(tableId);
    }

    /** The server's open sale on this table, or null. */
    protected JsonObject openSale(String tableId) {
        for (JsonObject sale : host.server.state().openSales()) {
            if (tableId.equals(sale.get("table_id").getAsString())) {
                return sale;
            }
        }
        return null;
    }

    protected static double quantity(JsonObject sale, String itemId) {
        double total = 0;
        for (JsonElement e : sale.getAsJsonArray("sale_detail")) {
            JsonObject line = e.getAsJsonObject();
            if (itemId.equals(line.get("item_id").getAsString())) {
                total += line.get("quantity").getAsDouble();
            }
        }
        return total;
    }
    /** Picks the voucher from the suggestions for the typed text; the POS is asked for the order again after 5 s. */
    protected void pickVoucher(OrderActivity order, String typed, String code, double amount) {
        AppFlows.click(screen(order).findViewById(R.id.layout_evoucher));
        View voucher = fragment(order, InputVoucherFragment.class).getView();
        RecyclerView list = voucher.findViewById(R.id.list_voucher);
        awaitInTime("vouchers", () -> list.getAdapter().getItemCount() == 2);
        ((EditText) voucher.findViewById(R.id.add_sale)).setText(typed);
        awaitInTime("suggestion", () -> list.getAdapter().getItemCount() == 1);
        AppFlows.click(row(list, R.id.code, code));
        AppFlows.click(voucher.findViewById(R.id.add_item));
        String off = MoneyFormat.formatCurrency(amount);
        awaitInTime("voucher on the order", () -> off.equals(text(screen(order), R.id.amount_evoucher)));
    }
}
