/*
 * Robolectric tests that drive the waiter app's kitchen display screen against the test host's
 * shared server state. Each test links the home screen over the LAN and places orders through the
 * server. It then has the server state raise kitchen notices and checks where they show: a home
 * notice and a system notification, both cleared once the KDS screen opens and lists them. The
 * waiter's taps on rows must reach the server and reload the list. The host, StubState and the row
 * lookups come from KdsTestBase.
 */
package com.norrevik.fabipda.kds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norrevik.fabipda.AppFlows;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.fragment.posclient.kds.NotifiKdsFragment;
import com.norrevik.fabipda.model.message.DmMessageLocalService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/**
 * The kitchen's notices reach the waiter as notifications and on the home screen, and
 * the KDS screen lists them and sends the waiter's answers to the POS server.
 */
@RunWith(RobolectricTestRunner.class)
public class KdsScreenTest extends KdsTestBase {

    @Test
    public void kitchenDoneIsNoticedAndServed() {
        // The link is opened first so the app is connected when the server raises the notice
        // below.
        toLinkedHome();
        // "ESP:2" is item id and quantity, so this orders two espressos and one PHO at T11; the
        // returned tran id keys every later server lookup.
        String tranId = order("T11", "ESP:2", "PHO");
        // Only the espresso line is marked done, so exactly one notice exists.
        state.kitchenDone(tranId, line(tranId, "ESP"), 0);
        TextView notice = homeView().findViewById(R.id.notifi_kds);
        // Awaited, not asserted, because the notice reaches the home screen asynchronously.
        host.await("home KDS notice", () -> notice.getVisibility() == View.VISIBLE);
        // The notification names the table by its display name, Table 1, not by the id T11.
        assertTrue(notifications().contains("Espresso for table Table 1 is ready to serve"));

        NotifiKdsFragment kds = openKds();
        // the screen lists what the notice and the notification told of
        assertEquals(View.GONE, notice.getVisibility());
        assertTrue(notifications().isEmpty());
        RecyclerView list = list(kds, R.id.list_notifi);
        host.await("notice listed", () -> list.getAdapter().getItemCount() == 1);
        // The notifi badge counts the listed notices as text, here the single done line.
        assertEquals("1", text(kds.getView(), R.id.notifi));
        View row = row(list, 0);
        // The ordered quantity is shown in brackets before the dish name: ESP:2 becomes (2)
        // Espresso.
        assertEquals("(2) Espresso", text(row, R.id.item));
        assertEquals("Table 1", text(row, R.id.table));

        AppFlows.click(row);
        AppFlows.click(row.findViewById(R.id.tra_do));
        // The dismissal is checked at the server first, then the list, which must reload to empty.
        host.await("notice dismissed at the POS server", () -> state.kitchenNotices().isEmpty());
        host.await("list reloaded", () -> list.getAdapter().getItemCount() == 0);

        // a notice arriving while the screen is open is listed at once
        state.kitchenDone(tranId, line(tranId, "PHO"), 0);
        // No refresh or reopen is done, so the new row comes from the pushed notice alone.
        host.await("new notice listed", () -> list.getAdapter().getItemCount() == 1);

        // no answer from the POS server: the action ends with the time-out message
        state.setLanSilent(true);
        // The row is looked up again after the reload instead of reusing the earlier view.
        row = row(list, 0);
        AppFlows.click(row);
        AppFlows.click(row.findViewById(R.id.tra_do));
        // Lets the host's services run so the request goes out while the server stays silent,
        // before the clock moves.
        host.pumpServices();
        // Advances the main looper 31 seconds of fake time so the pending time-out passes without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(App.getInstance().getString(R.string.time_out_local),
                text(ShadowToast.getLatestToast().getView(), R.id.text));
        // With no answer both the server notice and the listed row stay: a failed dismissal
        // changes nothing.
        assertEquals(1, state.kitchenNotices().size());
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void cancelRequestsAnsweredAndActedOn() {
        toLinkedHome();
        // ESP:2 and a single PHO at T12, shown as Table 2 below.
        String tranId = order("T12", "ESP:2", "PHO");
        // the waiter asks the kitchen to cancel both lines, as the order screen does
        JsonArray lines = state.sale(tranId).getAsJsonArray("sale_detail");
        // Negates each line's quantity, so sale_change holds -2 for ESP and -1 for PHO; the
        // rejected row later reads (-1) Beef noodle soup.
        for (JsonElement l : lines) {
            l.getAsJsonObject().addProperty("quantity", -l.getAsJsonObject().get("quantity").getAsDouble());
        }
        JsonObject request = new JsonObject();
        request.addProperty("command", "KDS_SEND_REQ_DEL_FROM_CLIENT");
        request.addProperty("param", "PRINTER_REQUEST_DELETE");
        request.addProperty("data", state.sale(tranId).toString());
        request.add("sale_change", lines);
        // The request is converted to the app's message type with its own Gson and sent by ask,
        // which fails the test on an ApiException.
        ask(App.getInstance().getGson().fromJson(request, DmMessageLocalService.class));
        // One kitchen notice per cancelled line: two lines, two notices.
        assertEquals(2, state.kitchenNotices().size());
        // Accepts the ESP notice and rejects every other one, here PHO, keyed by each notice's
        // id_order.
        for (JsonObject n : state.kitchenNotices()) {
            state.kitchenAnswer(n.get("id_order").getAsString(), "ESP".equals(n.get("item_id").getAsString()));
        }
        host.await("answers notified", () -> notifications().containsAll(Arrays.asList(
                "Cancel request for Espresso at table Table 2: Accepted",
                "Cancel request for Beef noodle soup at table Table 2: Rejected")));

        NotifiKdsFragment kds = openKds();
        // relativeLayout3 is clicked before list_request, the list of cancel requests, is read.
        AppFlows.click(kds.getView().findViewById(R.id.relativeLayout3));
        RecyclerView list = list(kds, R.id.list_request);
        host.await("requests listed", () -> list.getAdapter().getItemCount() == 2);
        // The request badge counts accepted and rejected answers alike.
        assertEquals("2", text(kds.getView(), R.id.request));

        // rejected: it can only be dropped; the order keeps the line
        View rejected = rowWith(list, R.id.item, "(-1) Beef noodle soup");
        assertEquals("Rejected", text(rejected, R.id.status));
        assertEquals(View.GONE, rejected.findViewById(R.id.tra_do).getVisibility());
        AppFlows.click(rejected);
        AppFlows.click(rejected.findViewById(R.id.invi));
        host.await("request dropped", () -> list.getAdapter().getItemCount() == 1);
        // Dropping the rejected request removes its notice at the server too, leaving only the
        // accepted one.
        assertEquals(1, state.kitchenNotices().size());
        assertEquals(2, state.sale(tranId).getAsJsonArray("sale_detail").size());

        // accepted: applying it removes the line from the order
        View accepted = row(list, 0);
        assertEquals("Accepted", text(accepted, R.id.status));
        AppFlows.click(accepted);
        AppFlows.click(accepted.findViewById(R.id.tra_do));
        host.await("request applied", () -> list.getAdapter().getItemCount() == 0);
        assertTrue(state.kitchenNotices().isEmpty());
        JsonArray left = state.sale(tranId).getAsJsonArray("sale_detail");
        // Applying the accepted request removes ESP, so PHO is the one line left.
        assertEquals(1, left.size());
        assertEquals("PHO", left.get(0).getAsJsonObject().get("item_id").getAsString());
    }

    @Test
    public void filtersGroupNotices() {
        toLinkedHome();
        // T11 gets one espresso and one PHO, T12 two espressos: three done lines in all.
        String first = order("T11", "ESP", "PHO");
        String second = order("T12", "ESP:2");
        state.kitchenDone(first, line(first, "ESP"), 0);
        state.kitchenDone(first, line(first, "PHO"), 0);
        state.kitchenDone(second, line(second, "ESP"), 0);
        NotifiKdsFragment kds = openKds();
        RecyclerView list = list(kds, R.id.list_notifi);
        host.await("notices listed", () -> list.getAdapter().getItemCount() == 3);

        // by table: one group per table with its dishes
        AppFlows.click(kds.getView().findViewById(R.id.fillter2));
        // Two tables give two groups; Table 1's group holds its two dishes.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(2, ((ViewGroup) rowWith(list, R.id.table_name, "Table 1").findViewById(R.id.list_item)).getChildCount());

        // by order: one group per sale, each dish with its table
        AppFlows.click(kds.getView().findViewById(R.id.fillter4));
        assertEquals(2, list.getAdapter().getItemCount());
        ViewGroup dishes = row(list, 0).findViewById(R.id.list_item);
        // The first group is the first order, so its first dish shows Table 1.
        assertEquals("Table 1", text(dishes.getChildAt(0), R.id.table));

        // by item: the quantities of one dish are added up, one line per table
        AppFlows.click(kds.getView().findViewById(R.id.fillter3));
        // Two distinct dishes, ESP and PHO, give two rows.
        assertEquals(2, list.getAdapter().getItemCount());
        // Espresso's quantity adds 1 from Table 1 and 2 from Table 2 into (3).
        View espresso = rowWith(list, R.id.item, "(3) Espresso");
        ViewGroup tables = espresso.findViewById(R.id.table);
        assertEquals(2, tables.getChildCount());
        // Child 1 is Table 2's share, after Table 1's.
        View table2 = tables.getChildAt(1);
        assertEquals("Table 2", text(table2, R.id.note));
        // The per-table quantity is shown as a leading space and x before the number.
        assertEquals(" x2", text(table2, R.id.quantity));

        // serving one table's share from the summary dismisses that notice only
        AppFlows.click(table2.findViewById(R.id.trado));
        // Three notices become two: only Table 2's espresso notice goes.
        host.await("notice dismissed", () -> state.kitchenNotices().size() == 2);
        // The summary must regroup to (1) Espresso, Table 1's share alone; awaited because the
        // list reloads.
        host.await("summary regrouped", () -> "(1) Espresso".equals(text(row(list, 0), R.id.item)));
    }
}
