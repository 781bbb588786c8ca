package com.norrevik.fabipda.o2o;

import static com.norrevik.fabipda.AppFlows.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.norrevik.fabipda.AppFlows;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.TestHost;
import com.norrevik.fabipda.activities.MainActivity;
import com.norrevik.fabipda.fragment.HomeFragment;
import com.norrevik.fabipda.fragment.o2o.OrderListFragment;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.Predicate;

import network.KdsWebSocketClient;
import stubserver.StubState;

/**
 * Server stand-in per test, the home screen's O2O tab, and the list and dialog helpers the O2O
 * tests share.
 */
abstract class O2oTestBase {

    protected TestHost host;
    protected StubState state;
    protected MainActivity home;
    protected OrderListFragment inbox;

    @Before
    public void startHost() throws Exception {
        // the link state is static: a link of an earlier test in this JVM must not count
        KdsWebSocketClient.state = 0;
        host = new TestHost();
        state = host.server.state();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /** Logs in, waits for the POS server link and opens the O2O tab; returns the inbox view. */
    protected View openInbox() {
        home = AppFlows.toHomeAsManager(host);
        host.await("link to the POS server", KdsWebSocketClient::isConnected);
        HomeFragment homeFragment = fragment(home, HomeFragment.class);
        AppFlows.click(homeFragment.getView().findViewById(R.id.tab_o2o));
        for (Fragment f : homeFragment.getChildFragmentManager().getFragments()) {
            if (f instanceof OrderListFragment) {
                inbox = (OrderListFragment) f;
            }
        }
        return inbox.getView();
    }

    /** The row views of a list as shown now. */
    protected static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** The index of the first row whose view with this id shows the text, or -1. */
    protected static int rowWith(RecyclerView list, int id, String text) {
        return rowWhere(list, id, text::equals);
    }

    /** The index of the first row whose view with this id shows a matching text, or -1. */
    protected static int rowWhere(RecyclerView list, int id, Predicate<String> match) {
        int count = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
        for (int i = 0; i < count; i++) {
            View row = row(list, i);
            TextView view = row == null ? null : row.findViewById(id);
            if (view != null && match.test(view.getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    /** Waits for a plain dialog whose message starts with the text and presses its OK button. */
    protected void ok(String message) {
        host.await("dialog " + message, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView text = d == null || !d.isShowing() ? null : d.findViewById(R.id.lbl_dialog_text);
            return text != null && text.getText().toString().startsWith(message);
        });
        AppFlows.click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
    }

    /** The server's O2O order document or request with this id. */
    protected JsonObject serverDoc(String id) {
        Predicate<JsonObject> same = o -> id.equals(o.get("_id").getAsString());
        return state.o2oOrders().stream().filter(same).findFirst()
                .orElseGet(() -> state.o2oRequests().stream().filter(same).findFirst().orElse(null));
    }

    protected static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    protected <T extends Activity> T follow(String what) {
        T next = host.follow();
        if (next == null) {
            throw new AssertionError(what + ": no screen was opened");
        }
        return next;
    }
}
