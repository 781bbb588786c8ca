package com.norrevik.fabipda.start;

import static com.norrevik.fabipda.AppFlows.fragment;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.norrevik.fabipda.AppFlows;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.TestHost;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.fragment.dialog.BarcodeScanDialog;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Server stand-in per test and the screen helpers the start tests share.
 */
abstract class StartTestBase {

    protected TestHost host;

    @Before
    public void startHost() throws Exception {
        host = new TestHost();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    protected static String pref(String key) {
        return App.getInstance().getPreferences().getString(key, "");
    }

    /** The text of the last toast, or null when none was shown. */
    protected static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        return ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
    }

    /** Runs the action and returns the text of the toast it leads to. */
    protected String toastAfter(String what, Runnable action) {
        ShadowToast.reset();
        action.run();
        host.await(what, () -> ShadowToast.getLatestToast() != null);
        return lastToast();
    }

    /** The message of the latest plain dialog (BaseAlertDialog and its kin). */
    protected static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.lbl_dialog_text)).getText().toString();
    }

    /** Hands the QR text to the scanner the screen opened. */
    protected static void scan(FragmentActivity screen, String qr) {
        BarcodeScanDialog scanner = fragment(screen, BarcodeScanDialog.class);
        if (scanner == null) {
            throw new AssertionError("no scanner is open");
        }
        ((ZXingScannerView) scanner.getView()).handleScan(qr);
        AppFlows.idle();
    }

    /** Picks the row with this title in the popup menu shown last. */
    protected static void choosePopupItem(String title) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = findList(popup.getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.contentEquals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                AppFlows.idle();
                return;
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    /** The titles of the popup menu shown last. */
    protected static List<String> popupItems() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = findList(popup.getContentView());
        List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return titles;
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
