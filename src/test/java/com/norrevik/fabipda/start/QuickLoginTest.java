/*
 * Builds QR texts from the stub server's state and feeds them, through scan() in the base class,
 * to the scanner that the login screen's quick-login button opens. qr issues a link OTP for the
 * manager account and turns it into the QR payload. Given a store uid, it overwrites store_uid and
 * store_name so the code looks like another store's. Both tests expect to land on MainActivity
 * logged in as the manager, the QR's issuer.
 */
package com.norrevik.fabipda.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norrevik.fabipda.AppFlows;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.LoginActivity;
import com.norrevik.fabipda.activities.MainActivity;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.dialog.BaseAlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubState;

/**
 * The login screen's QR: the store's QR logs the device in as the QR's issuer; a QR of
 * another store asks first, then moves the device and logs in.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickLoginTest extends StartTestBase {

    private String qr(String storeUid) {
        StubState state = host.server.state();
        // The OTP is issued for the manager, so a login from this QR is expected to carry that
        // account.
        JsonObject q = JsonParser.parseString(state.linkQrPayload(state.issueLinkOtp(AppFlows.manager()[0]))).getAsJsonObject();
        // With null, the payload keeps the store the server put in it, which is this device's own.
        if (storeUid != null) {
            q.addProperty("store_uid", storeUid);
            q.addProperty("store_name", "Harbour Kiosk");
        }
        return q.toString();
    }

    private void openScanner(LoginActivity screen) {
        AppFlows.click(screen.findViewById(R.id.quick_login));
    }

    @Test
    public void qrOfThisStoreLogsIn() {
        LoginActivity screen = AppFlows.toLogin(host);
        // The test first waits until the data store has an id from the first sync.
        host.await("store data synced", () -> App.getInstance().getDataStore().getId() != null);
        openScanner(screen);
        // Text that is not a QR payload gives the error_scan_qr toast, and the scanner is opened
        // again before the next scan.
        scan(screen, "not a qr");
        assertEquals(App.getInstance().getString(R.string.error_scan_qr), lastToast());

        openScanner(screen);
        scan(screen, qr(null));
        MainActivity home = AppFlows.next(host, MainActivity.class, "quick login");
        assertNotNull(home);
        assertEquals(AppFlows.manager()[0], App.getInstance().getConfigManager().getUser().getEmail());
    }

    @Test
    public void qrOfAnotherStoreMovesTheDeviceAfterConfirm() {
        LoginActivity screen = AppFlows.toLogin(host);
        String code = AppFlows.deviceCode();
        openScanner(screen);
        scan(screen, qr("store-harbour-kiosk"));

        // The other store in the QR brings up a confirmation dialog that names that store before
        // anything changes.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof BaseAlertDialog);
        assertTrue(latestDialogMessage().contains("Harbour Kiosk"));
        AppFlows.click(confirm.findViewById(R.id.btn_ok));

        MainActivity home = AppFlows.next(host, MainActivity.class, "store change");
        assertNotNull(home);
        // After the move the device keeps its code.
        assertEquals(code, App.getInstance().getPreferences().getString("DEVICE_CODE", ""));
        assertEquals(AppFlows.manager()[0], App.getInstance().getConfigManager().getUser().getEmail());
    }
}
