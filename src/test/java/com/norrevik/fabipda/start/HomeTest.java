/*
 * Drives the app to the home screen through AppFlows and checks it through its views, its pager
 * adapter and Robolectric shadows. The tab test looks up tab positions by title in the adapter and
 * tells the selected tab by its label's text color. It then adds two orders and a waiter call to
 * the stub server's state and sends the O2O update broadcast so the badge refreshes. The start-up
 * test changes three inputs: the stored POS server version, the JVM default time zone and the
 * remote-config version. It starts MainActivity again and collects the message of every dialog
 * shown, and its finally block puts the time zone and the remote value back, since both are
 * process-wide.
 */
package com.norrevik.fabipda.start;

import static com.norrevik.fabipda.AppFlows.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.norrevik.fabipda.AppFlows;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.MainActivity;
import com.norrevik.fabipda.adapter.MainPagerAdapter;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.bussiness.AppUpdateChecker;
import com.norrevik.fabipda.fragment.HomeFragment;
import com.norrevik.fabipda.fragment.ManagementFragment2;
import com.norrevik.fabipda.util.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import broadcast.BroadcastActions;
import stubserver.StubState;

/**
 * The home screen: its tabs and tab bar, the O2O badge from the server's inbox, and the
 * start-up checks (POS server version, time zone, required app update).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends StartTestBase {

    /**
     * LocalBroadcastManager queues delivery on the main looper, so AppFlows.idle() follows to give
     * the receivers their turn before the caller checks any view.
     */
    private static void broadcast(String action) {
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(new Intent(action));
        AppFlows.idle();
    }

    /**
     * A tab counts as selected here by its label's current text color; the cast throws
     * ClassCastException for a view that is not a TextView.
     */
    private static int color(View text) {
        return ((TextView) text).getCurrentTextColor();
    }

    @Test
    public void tabsAndO2oBadge() {
        MainActivity home = AppFlows.toHomeAsManager(host);
        HomeFragment homeFragment = fragment(home, HomeFragment.class);
        assertNotNull(homeFragment);
        View root = homeFragment.getView();
        ViewPager pager = root.findViewById(R.id.pager);
        MainPagerAdapter pages = (MainPagerAdapter) pager.getAdapter();
        // Tab positions are looked up by title through indexOfTitle, so only the page count and
        // AREA at position 0 are fixed here.
        assertEquals(3, pages.getCount());
        assertEquals(0, pages.indexOfTitle("AREA"));
        // The two label colors the asserts compare against: one for the selected tab, one for the
        // others.
        int blue = home.getResources().getColor(R.color.O05EA5);
        int grey = home.getResources().getColor(R.color.BDBDBD);
        assertEquals(blue, color(root.findViewById(R.id.text_tabArea)));
        // the device of the data file has the O2O tab and the KDS tab (shown in LAN mode only)
        assertEquals(View.VISIBLE, root.findViewById(R.id.tab_o2o).getVisibility());
        // The expected visibility follows Utilities.isConfigured(): GONE when it returns true,
        // VISIBLE otherwise.
        assertEquals(Utilities.isConfigured() ? View.GONE : View.VISIBLE, root.findViewById(R.id.tab5).getVisibility());

        // connected to the store's POS server: the connected icon of the mode
        ImageView link = root.findViewById(R.id.state_connect);
        // The expected icon resource takes the same isConfigured() split, and the check waits
        // under its label until the drawable was created from that resource.
        int connected = Utilities.isConfigured() ? R.drawable.pos_daketnoi : R.drawable.pos_lan_indii_daketnoi;
        host.await("connection icon", () -> shadowOf(link.getDrawable()).getCreatedFromResId() == connected);

        // tab6 is the PROFILE page; its label is text_tabOffline, which takes the selected color
        // while AREA's label turns grey.
        AppFlows.click(root.findViewById(R.id.tab6));
        assertEquals(pages.indexOfTitle("PROFILE"), pager.getCurrentItem());
        assertEquals(blue, color(root.findViewById(R.id.text_tabOffline)));
        assertEquals(grey, color(root.findViewById(R.id.text_tabArea)));
        // the device is not in manager mode: the short profile page
        assertTrue(homeFragment.getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ManagementFragment2));

        AppFlows.click(root.findViewById(R.id.tab_o2o));
        assertEquals(pages.indexOfTitle("O2O"), pager.getCurrentItem());
        assertEquals(blue, color(root.findViewById(R.id.o2o)));

        // The orders and the waiter call are written to the server's state only; the app is told
        // of them by the broadcast below.
        StubState state = host.server.state();
        state.customerOrder("Table 1", StubState.items("ESP:2"), "", "", "");
        state.customerCallWaiter("Table 1", "Water please", "");
        state.customerOrder("Table 2", StubState.items("LAT"), "", "", "");
        TextView badge = root.findViewById(R.id.notifi_o2o);
        broadcast(BroadcastActions.ACTION_O2O_UPDATE);
        // two orders and a waiter call wait in the inbox
        host.await("O2O badge", () -> badge.getVisibility() == View.VISIBLE && "3".contentEquals(badge.getText()));
    }

    @Test
    public void startupChecks() throws Exception {
        AppFlows.toHomeAsWaiter(host);
        // The JVM-wide default zone is saved first so the finally block can restore it for the
        // tests that follow.
        TimeZone zone = TimeZone.getDefault();
        try {
            // a POS server older than 324, a clock on GMT+08:00 and a remote version newer than the
            // manifest's
            App.getInstance().getPreferences().putString("KEY_SERVER", "300");
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
            FirebaseRemoteConfig.getInstance().setValue(AppUpdateChecker.VERSION_KEY, "1.10.0");
            // Clears the shadow's list of shown dialogs so the loop below sees only those from the
            // new start.
            ShadowDialog.reset();

            // A fresh MainActivity runs its start-up checks against the changed inputs.
            host.start(new Intent(App.getInstance(), MainActivity.class));
            List<String> texts = new ArrayList<>();
            // App dialogs carry their text in lbl_dialog_text and platform alerts in
            // android.R.id.message; a dialog with neither adds nothing to the list.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                TextView message = d.findViewById(R.id.lbl_dialog_text);
                if (message == null) {
                    message = d.findViewById(android.R.id.message);
                }
                if (message != null) {
                    texts.add(message.getText().toString());
                }
            }
            // Each assert passes the collected texts as its message, so a failure lists what was
            // shown; the order of the three dialogs is not checked.
            assertTrue(texts.toString(), texts.contains(App.getInstance().getString(R.string.pos_sv_require_update)));
            assertTrue(texts.toString(), texts.contains(App.getInstance().getString(R.string.change_gmt)));
            assertTrue(texts.toString(), texts.contains(App.getInstance().getString(R.string.mess_update)));
        } finally {
            TimeZone.setDefault(zone);
            // The remote version key is reset along with the zone, since the FirebaseRemoteConfig
            // instance is shared across the process.
            FirebaseRemoteConfig.getInstance().setValue(AppUpdateChecker.VERSION_KEY, null);
        }
    }
}
