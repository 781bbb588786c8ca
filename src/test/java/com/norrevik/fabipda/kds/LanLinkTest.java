/*
 * Robolectric test of the app's LAN link to the server. After linking it checks the connection
 * icon and the stored server version, then a request and answer round trip matched by message id.
 * It also checks the pushed events, which reach the app as local broadcasts and notifications.
 * Every server change is made on the shared StubState and the app's reaction is awaited.
 */
package com.norrevik.fabipda.kds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.bussiness.OutOfStockTrackBussiness;
import com.norrevik.fabipda.model.message.DmMessageLocalService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The LAN link to the POS server: it opens and registers the device, requests are answered
 * under their message id, and the server's pushed events reach the app.
 */
@RunWith(RobolectricTestRunner.class)
public class LanLinkTest extends KdsTestBase {

    @Test
    public void linkRequestsAndPushedEvents() {
        toLinkedHome();
        ImageView icon = homeView().findViewById(R.id.state_connect);
        // The icon is checked by the resource its drawable was created from, the connected-state
        // image.
        host.await("connected icon", () -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.pos_lan_indii_daketnoi);
        // the registration's answer carries the POS server's version
        host.await("server version", () -> "330".equals(App.getInstance().getPreferences().getString("KEY_SERVER", "")));

        DmMessageLocalService question = new DmMessageLocalService();
        question.setCommand(DmMessageLocalService.ALL_TABLE_INSTORE);
        question.setParam("tranid=");
        DmMessageLocalService answer = ask(question);
        // Answers are paired with their requests by message id, so the answer must echo the
        // question's id.
        assertEquals(question.getMessageId(), answer.getMessageId());
        assertTrue(answer.getData().toString().contains("Table 3"));

        // table changes at the POS server are passed on to the screens
        List<String> tables = new ArrayList<>();
        // Listens on the app's local broadcast action BROAD_TABLESTATE; each message arrives as a
        // serializable extra under KEY_DATA.
        LocalBroadcastManager.getInstance(App.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                tables.add(((DmMessageLocalService) intent.getSerializableExtra("KEY_DATA")).getData().toString());
            }
        }, new IntentFilter("BROAD_TABLESTATE"));
        String tranId = order("T13", "PHO");
        state.kitchenDone(tranId, line(tranId, "PHO"), 0);
        // Finishing the PHO line changes table T13, and the broadcast's data names that table id.
        host.await("table state", () -> tables.contains("T13"));

        // stock changes: kept for the menus and shown as a notification
        state.setOutOfStock(Collections.singletonList("ESP"), Collections.emptyList());
        // The out-of-stock text ends in a newline and the back-in-stock text starts with one, so
        // each check matches its exact text.
        host.await("out of stock notice", () -> notifications().contains("Out of stock: [Espresso]\n"));
        // The stock tracker is updated as well as the notification shown.
        assertTrue(OutOfStockTrackBussiness.getInstance(App.getInstance()).isOutOfStock("ESP"));
        // The first list marks items out of stock and the second back in stock, so this call
        // returns ESP to stock.
        state.setOutOfStock(Collections.emptyList(), Collections.singletonList("ESP"));
        host.await("back in stock notice", () -> notifications().contains("\nBack in stock: [Espresso]"));
        assertFalse(OutOfStockTrackBussiness.getInstance(App.getInstance()).isOutOfStock("ESP"));
    }
}
