package com.norrevik.fabipda.kds;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norrevik.fabipda.AppFlows;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.TestHost;
import com.norrevik.fabipda.activities.CateActivity;
import com.norrevik.fabipda.activities.MainActivity;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.fragment.HomeFragment;
import com.norrevik.fabipda.fragment.posclient.kds.NotifiKdsFragment;
import com.norrevik.fabipda.model.message.DmMessageLocalService;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.service.localserver.api.LocalApiManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import network.KdsWebSocketClient;
import stubserver.StubState;

/**
 * Home screen of the waiter device linked to the POS server stand-in over the LAN, orders placed
 * at the POS server, and the KDS screen opened from the home KDS tab.
 */
abstract class KdsTestBase {

    protected TestHost host;
    protected StubState state;
    protected MainActivity home;

    @Before
    public void startHost() throws Exception {
        host = new TestHost();
        state = host.server.state();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /** Logs in and waits until the LAN link to the POS server is open. */
    protected MainActivity toLinkedHome() {
        home = AppFlows.toHomeAsManager(host);
        host.await("link to the POS server", KdsWebSocketClient::isConnected);
        return home;
    }

    protected View homeView() {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no home fragment");
    }

    /** This device orders the lines ("ESP:2") at the table through the POS server; returns its tran id. */
    protected String order(String tableId, String... lines) {
        JsonObject sale = new JsonObject();
        sale.addProperty("table_id", tableId);
        sale.add("sale_detail", StubState.items(lines));
        JsonObject client = new JsonObject();
        client.addProperty("device_code", App.getInstance().getDevice().getDeviceCode());
        JsonObject body = new JsonObject();
        body.add("sale", sale);
        body.add("user_client", client);
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + host.server.lanPort() + "/pda/sales/save").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (Reader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(in).getAsJsonObject().get("data").getAsString();
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The id of the sale's line of this item. */
    protected String line(String tranId, String itemId) {
        for (JsonElement e : state.sale(tranId).getAsJsonArray("sale_detail")) {
            if (itemId.equals(e.getAsJsonObject().get("item_id").getAsString())) {
                return e.getAsJsonObject().get("id_sale_detail").getAsString();
            }
        }
        throw new AssertionError("no " + itemId + " in " + tranId);
    }

    /** Sends a message to the POS server with the app's LAN link and runs until it is answered. */
    protected DmMessageLocalService ask(DmMessageLocalService message) {
        Object[] answer = new Object[1];
        App.getInstance().getLocalServerApi().send(message, new LocalApiManager.ResponseCallback() {
            @Override
            public void onSuccess(DmMessageLocalService data) {
                answer[0] = data;
            }

            @Override
            public void onError(ApiException error) {
                answer[0] = error;
            }
        });
        host.await("answer to " + message.getCommand(), () -> answer[0] != null);
        if (answer[0] instanceof ApiException) {
            throw new AssertionError(((ApiException) answer[0]).getErrorMessage());
        }
        return (DmMessageLocalService) answer[0];
    }

    /** The texts of the notifications the app shows now. */
    protected static List<String> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    /** Taps the home KDS tab; returns the KDS screen once its list has loaded. */
    protected NotifiKdsFragment openKds() {
        AppFlows.click(homeView().findViewById(R.id.tab5));
        CateActivity screen = AppFlows.next(host, CateActivity.class, "KDS screen");
        NotifiKdsFragment kds = null;
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof NotifiKdsFragment) {
                kds = (NotifiKdsFragment) f;
            }
        }
        assertEquals(View.GONE, kds.getView().findViewById(R.id.error).getVisibility());
        return kds;
    }

    protected static RecyclerView list(NotifiKdsFragment kds, int id) {
        return kds.getView().findViewById(id);
    }

    /** The row view at the position, laid out as on a tablet screen. */
    protected static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1280, 4000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The row whose view with this id shows the text. */
    protected static View rowWith(RecyclerView list, int id, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            if (row != null && text.equals(text(row, id))) {
                return row;
            }
        }
        throw new AssertionError("no row shows " + text);
    }
}
