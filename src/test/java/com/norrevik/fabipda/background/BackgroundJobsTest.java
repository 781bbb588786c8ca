/*
 * Checks the app's background jobs end to end against the stub server. Each test gets a fresh
 * TestHost and an emptied database, drives the app to the home screen through AppFlows, then polls
 * with host.await, which pumps started services and the main looper between checks. The tests read
 * the results from two places: local DAOs and the stub server's recorded state. Local broadcasts
 * are caught by receivers from listen, which record the app state at the moment each broadcast
 * arrives.
 */
package com.norrevik.fabipda.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norrevik.fabipda.AppFlows;
import com.norrevik.fabipda.TestHost;
import com.norrevik.fabipda.activities.WebViewActivity;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.bussiness.SaleChangeTracker;
import com.norrevik.fabipda.database.DataLogDatabase;
import com.norrevik.fabipda.database.DatabaseHelper;
import com.norrevik.fabipda.database.ItemDatabase;
import com.norrevik.fabipda.database.RevisionDao;
import com.norrevik.fabipda.database.UnitDao;
import com.norrevik.fabipda.model.SyncRecord;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.service.MyFirebaseMessagingService;
import com.norrevik.fabipda.service.SynService;
import com.norrevik.fabipda.util.Utilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import broadcast.BroadcastActions;

/**
 * The background jobs against the server stand-in: master-data sync, upload of the offline
 * queue, the device heartbeat and push messages.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * Built anew for every test and stopped after it; its stop also clears the broadcast manager
     * singleton, so receivers added by listen do not outlive the test.
     */
    private TestHost host;
    private App app;

    @Before
    public void startHost() throws Exception {
        host = new TestHost();
        app = App.getInstance();
        // the DAOs are process-wide: start from a fresh install's database
        DatabaseHelper.dropAllTables();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /**
     * True only when at least one revision record exists and every record's local revision equals
     * its server revision; after dropAllTables the list is empty, so the wait does not pass before
     * the first sync writes its records.
     */
    private boolean synced() {
        ArrayList<SyncRecord> revisions = RevisionDao.getInstance(app).getAllFull();
        for (SyncRecord r : revisions) {
            if (r.getLocalRevision() != r.getServerRevision()) {
                return false;
            }
        }
        return revisions.size() > 0;
    }

    @Test
    public void syncFillsTheDatabaseAndReloadsOnlyTheChangedTable() {
        AppFlows.toHomeAsManager(host);
        host.await("master data synced", this::synced);
        ItemDatabase items = ItemDatabase.getInstance(app);
        for (JsonElement e : AppFlows.data().getAsJsonArray("items")) {
            assertNotNull(items.getItemById(e.getAsJsonObject().get("item_id").getAsString()));
        }
        assertEquals(AppFlows.data().getAsJsonArray("units").size(), UnitDao.getInstance(app).queryAll().size());

        // the back office adds an item: the next sync reloads the items and leaves the units alone
        UnitDao.getInstance(app).deleteAll();
        // deepCopy keeps the shared fixture's first item unchanged while the copy gets its new id
        // and name.
        JsonObject tea = AppFlows.data().getAsJsonArray("items").get(0).getAsJsonObject().deepCopy();
        tea.addProperty("id", "TEA");
        tea.addProperty("item_id", "TEA");
        tea.addProperty("item_name", "Green tea");
        host.server.state().putMasterRow("item", "item_id", tea);
        Utilities.requestFullSync(app);
        // Both conditions are needed: the item can appear before the revision records catch up
        // with the server.
        host.await("changed item table reloaded", () -> items.getItemById("TEA") != null && synced());
        // The units were deleted locally before the sync, so an empty table shows the unit table
        // was not reloaded; a full reload of all tables would have refilled it.
        assertTrue(UnitDao.getInstance(app).queryAll().isEmpty());
    }

    @Test
    public void queuedChangeLogIsUploadedAndLeavesTheQueue() {
        AppFlows.toHomeAsManager(host);
        host.await("master data synced", this::synced);
        // an order edited after printing queues its change log and asks the service to sync
        SaleOrder sale = new SaleOrder();
        sale.setTranId("T-OFFLINE-1");
        SaleChangeTracker tracker = new SaleChangeTracker(sale);
        // The edited copy differs from the tracked order by one added detail line, which is the
        // change checkChanges is given to detect.
        SaleOrder edited = SaleOrder.copyOf(sale);
        edited.getSaleDetailsList().add(new DmSaleDetail());
        tracker.checkChanges(edited);

        host.await("change log uploaded", () -> {
            for (JsonObject u : host.server.state().uploads()) {
                // Uploads are told apart by the _kind the stub server records; the transaction id
                // is matched anywhere in the serialized upload.
                if ("sale_change_after_print".equals(u.get("_kind").getAsString()) && u.toString().contains("T-OFFLINE-1")) {
                    return true;
                }
            }
            return false;
        });
        // The upload reaching the server does not by itself show the local queue cleared, so the
        // pending count is awaited separately.
        host.await("queue emptied", () -> DataLogDatabase.getInstance(app).countPendingLogs() == 0);
    }

    @Test
    public void heartbeatAnswered521WipesTheDevice() throws Exception {
        AppFlows.toHomeAsManager(host);
        host.await("master data synced", this::synced);
        // the store deletes this device's code; the next heartbeat of a started service is refused
        assertTrue(app.getCustomerApi().deleteDeviceCode(app.getDevice()).execute().isSuccessful());
        // the items left when the wipe logs out (later answers of requests already sent may refill them)
        List<Integer> itemsAtLogout = listen(BroadcastActions.ACTION_LOGOUT,
                () -> ItemDatabase.getInstance(app).getAllItemsUnfiltered().size());
        // Built directly, not through pumpServices, so it is not in the host's service map and
        // host.stop does not call its onDestroy.
        SynService service = Robolectric.buildService(SynService.class).create().get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        host.await("device wiped and logged out", () -> !itemsAtLogout.isEmpty());
        // Entry 0 is the item count read when the first logout broadcast arrived, before any late
        // answer could refill the table.
        assertEquals(0, (int) itemsAtLogout.get(0));
        assertTrue(TextUtils.isEmpty(App.getInstance().getDevice().getDeviceCode()));
    }

    @Test
    public void pushMessageOpensItsTarget() {
        List<Boolean> openO2o = listen(BroadcastActions.ACTION_OPEN_O2O, () -> true);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

        // a pushed web page opens in the web view
        push(service, "NEW_URL", "https://example.org/news");
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://example.org/news", web.getStringExtra("KEY_DATA"));

        // an order request opens the O2O screen
        push(service, "REQUEST_ORDER_OPEN", null);
        // Local broadcasts are delivered through the main looper, so it is run before the
        // receiver's list is checked.
        AppFlows.idle();
        assertEquals(1, openO2o.size());
    }

    /** For each local broadcast of this action from now on, the state read when it arrives. */
    private <T> List<T> listen(String action, Supplier<T> state) {
        // Filled on the main thread while the looper runs, one entry per matching broadcast.
        List<T> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(state.get());
            }
        }, new IntentFilter(action));
        return received;
    }

    /** Delivers the push, taps its notification and runs the activity the tap opens. */
    private void push(MyFirebaseMessagingService service, String type, String url) {
        Map<String, String> data = new HashMap<>();
        data.put("id", type + "-1");
        data.put("type", type);
        data.put("title", "Norrevik");
        data.put("message", type);
        if (url != null) {
            data.put("url", url);
        }
        service.onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looked up by the hashCode of the id sent in the message data, for example "NEW_URL-1".
        Notification notification = shadowOf(manager).getNotification((type + "-1").hashCode());
        assertNotNull(notification);
        // The saved intent is the one the notification's PendingIntent wraps; host.start creates,
        // starts and resumes that activity as a tap would.
        host.start(shadowOf(notification.contentIntent).getSavedIntent());
    }
}
