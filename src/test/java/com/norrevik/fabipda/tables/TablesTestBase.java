package com.norrevik.fabipda.tables;

import static com.norrevik.fabipda.AppFlows.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norrevik.fabipda.AppFlows;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.TestHost;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.activities.LoginActivity;
import com.norrevik.fabipda.activities.MainActivity;
import com.norrevik.fabipda.activities.OrderActivity;
import com.norrevik.fabipda.dialog.BaseAlertDialog;
import com.norrevik.fabipda.dialog.fragment.ContextMenuDialogFragment;
import com.norrevik.fabipda.fragment.HomeFragment;
import com.norrevik.fabipda.model.sale.SaleOrder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * The AREA tab of the home screen as a waiter uses it, against the server stand-in. Orders of
 * another waiter's device are placed and held through the POS server's LAN API, as that device
 * would.
 */
public abstract class TablesTestBase {

    protected static final String OTHER_DEVICE = "PDA-OTHER";

    protected TestHost host;

    @Before
    public void startHost() throws Exception {
        host = new TestHost();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /** The home screen with the AREA tab on this area's tables, in the mode of the test class. */
    protected abstract MainActivity tablesOf(String area);

    /** Taps the table and waits for the dialog it brings up. */
    protected abstract <T extends Dialog> T tapForDialog(String table, Class<T> type);

    /** A table another device holds is taken over only when the waiter confirms. */
    @Test
    public void tableHeldByAnotherDevice() {
        String tranId = otherDeviceOrder("T13", "ESP", "Espresso", 35000);
        otherDeviceHolds(tranId);
        MainActivity home = tablesOf("Main hall");

        BaseAlertDialog question = tapForDialog("Table 3", BaseAlertDialog.class);
        assertTrue(message(question), message(question).contains("Other PDA"));
        AppFlows.click(question.findViewById(R.id.btn_cancel));
        assertTrue(nothingOpened(home));
        assertEquals(OTHER_DEVICE, lockHolder(tranId));

        question = tapForDialog("Table 3", BaseAlertDialog.class);
        AppFlows.click(question.findViewById(R.id.btn_ok));
        assertEquals(tranId, openedOrder(home).getTranId());
        assertEquals(AppFlows.deviceCode(), lockHolder(tranId));
    }

    /**
     * Home screen of the manager. Cloud mode is the device's "LAN or internet" setting, which the
     * settings screen saves to the server's device record; here it is saved there before the device
     * registers.
     */
    protected MainActivity home(boolean cloud) {
        if (cloud) {
            JsonObject config = host.server.state().device(AppFlows.deviceCode()).getAsJsonObject("extra_data");
            config.addProperty("type_allow_connect_pos", 1);
            send("PUT", host.server.cloudPort(), "pos/devices",
                    "{\"device_code\":\"" + AppFlows.deviceCode() + "\",\"extra_data\":" + config + "}");
        }
        LoginActivity login = AppFlows.toLogin(host);
        // the home screen picks the mode when it opens; the device loads its store in the background
        host.await("store data", () -> App.getInstance().getDataStore().hasData());
        return AppFlows.login(host, login, AppFlows.manager());
    }

    /** The view of the AREA tab's page. */
    protected static View areaScreen(MainActivity home, Class<? extends Fragment> type) {
        for (Fragment f : fragment(home, HomeFragment.class).getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " on the home screen");
    }

    // ---------------------------------------------------------------- another device

    private JsonObject send(String method, int port, String path, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/" + path).openConnection();
            c.setRequestMethod(method);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(path, 200, c.getResponseCode());
            try (Reader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(in).getAsJsonObject();
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Another device sends an order of one line to the table and leaves it; returns its tran id. */
    protected String otherDeviceOrder(String tableId, String itemId, String itemName, double price) {
        String line = "{\"item_id\":\"" + itemId + "\",\"item_name\":\"" + itemName + "\",\"quantity\":1,\"price\":" + price + "}";
        String body = "{\"sale\":{\"table_id\":\"" + tableId + "\",\"sale_detail\":[" + line + "]},"
                + "\"user_client\":{\"device_code\":\"" + OTHER_DEVICE + "\",\"device_name\":\"Other PDA\"}}";
        return send("POST", host.server.lanPort(), "pda/sales/save", body).get("data").getAsString();
    }

    /** Another device opens the order, so the order is locked to it. */
    protected void otherDeviceHolds(String tranId) {
        send("POST", host.server.lanPort(), "pda/orders/lock", "{\"tran_id\":\"" + tranId + "\",\"source\":\"PDA\",\"device_code\":\"" + OTHER_DEVICE
                + "\",\"device_name\":\"Other PDA\",\"employee_name\":\"Anna\"}");
    }

    /** The device code the server's lock on the order names, or null. */
    protected String lockHolder(String tranId) {
        JsonObject lock = host.server.state().locks().get(tranId);
        return lock == null ? null : lock.get("device_code").getAsString();
    }

    // ---------------------------------------------------------------- screen

    /** The row of the list whose view with this id shows text starting with the given one. */
    protected static View row(RecyclerView list, int textId, String text) {
        AppFlows.layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View label = list.getChildAt(i).findViewById(textId);
            if (label instanceof TextView && ((TextView) label).getText().toString().startsWith(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    protected View awaitRow(RecyclerView list, int textId, String text) {
        host.await("row " + text, () -> row(list, textId, text) != null);
        return row(list, textId, text);
    }

    /** Taps the area in the area bar. */
    protected void pickArea(View screen, String name) {
        AppFlows.click(awaitRow(screen.findViewById(R.id.list_area), R.id.area, name));
    }

    /** Runs the delayed tasks due within the time (e.g. a tap guard). */
    protected static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The entries of the open menu dialog (bill picker or bill actions). */
    protected static ListView menu(FragmentActivity screen) {
        ContextMenuDialogFragment dialog = fragment(screen, ContextMenuDialogFragment.class);
        assertNotNull("no menu is open", dialog);
        ListView list = dialog.getView().findViewById(R.id.context_menu_listview);
        AppFlows.layout(list);
        return list;
    }

    protected static void chooseMenu(FragmentActivity screen, int position) {
        ListView list = menu(screen);
        list.performItemClick(list.getChildAt(position), position, position);
        AppFlows.idle();
    }

    /** Waits for a showing dialog of this type (progress indicators are dialogs too). */
    @SuppressWarnings("unchecked")
    protected <T extends Dialog> T awaitDialog(Class<T> type) {
        Dialog[] found = new Dialog[1];
        host.await(type.getSimpleName(), () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (type.isInstance(d) && d.isShowing()) {
                    found[0] = d;
                }
            }
            return found[0] != null;
        });
        return (T) found[0];
    }

    protected static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.lbl_dialog_text)).getText().toString();
    }

    /** Waits for the order screen the area screen opens and returns the order it was handed. */
    protected SaleOrder openedOrder(Activity home) {
        host.await("order screen", () -> shadowOf(home).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), intent.getComponent().getClassName());
        return (SaleOrder) intent.getSerializableExtra("KEY_DATA");
    }

    /** Picks the entry with this title in the popup menu shown last. */
    protected static void choosePopup(String title) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = findList(popup.getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.contentEquals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                AppFlows.idle();
                return;
            }
        }
        throw new AssertionError("no popup entry " + title);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static boolean nothingOpened(Activity home) {
        AppFlows.idle();
        return !AppFlows.nextScreenStarted(home);
    }
}
