/*
 * Drives the registration screen through AppFlows and checks each result in two places. One is the
 * app's stored device code, device id and preferences. The other is the device record the stub
 * server's state holds for that code. The code test refuses an unknown code first, then registers
 * the real one typed with spaces. The QR test switches the screen to scanning, feeds a link QR
 * issued for the manager and names the device in DeviceNameDialog, and the last test clears the
 * stored device code and expects the start to find the device again and route to login.
 */
package com.norrevik.fabipda.start;

import static com.norrevik.fabipda.AppFlows.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.gson.JsonObject;
import com.norrevik.fabipda.AppFlows;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.LoginActivity;
import com.norrevik.fabipda.activities.MainActivity;
import com.norrevik.fabipda.activities.RegisterDeviceActivity;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.fragment.dialog.DeviceNameDialog;
import com.norrevik.fabipda.util.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Registering the device by its code, by the store's QR code with a device name, and finding
 * an already registered device again ("check devices").
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterDeviceTest extends StartTestBase {

    @Test
    public void registersByDeviceCodeAndRefusesUnknownCode() {
        RegisterDeviceActivity screen = AppFlows.toRegistration(host);
        View next = screen.findViewById(R.id.next);
        // Next stays disabled while no code is typed.
        assertFalse(next.isEnabled());

        AppFlows.type(screen, R.id.edt_device_code, "NO-SUCH");
        // The refusal reaches the user as a toast containing "does not exist", and no device code
        // is stored.
        assertTrue(toastAfter("unknown code refused", () -> AppFlows.click(next)).contains("does not exist"));
        assertFalse(screen.isFinishing());
        assertEquals("", Utilities.getDeviceCode());

        String code = AppFlows.deviceCode();
        // spaces typed inside the code are dropped
        LoginActivity login = AppFlows.registerByCode(host, screen, " " + code.substring(0, 3) + " " + code.substring(3));
        assertNotNull(login);
        assertEquals(code, Utilities.getDeviceCode());
        // The server records this device's local id under the code, and the store id it holds for
        // the device is saved under KEY_STOREID.
        assertEquals(Utilities.getDeviceId(screen), host.server.state().device(code).get("device_id").getAsString());
        assertEquals(host.server.state().device(code).get("store_id").getAsString(), pref("KEY_STOREID"));
        assertEquals(code, App.getInstance().getDevice().getDeviceCode());
    }

    @Test
    public void registersByQrWithDeviceNameAndGoesHome() {
        RegisterDeviceActivity screen = AppFlows.toRegistration(host);
        // The QR button swaps the code input layout for the scanning layout.
        AppFlows.click(screen.findViewById(R.id.scan_qr_code));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_scan_qr).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.layout_device_code).getVisibility());

        AppFlows.click(screen.findViewById(R.id.scan));
        String manager = AppFlows.manager()[0];
        // The QR is a link payload issued for the manager, handed to the scanner that the scan
        // button opens.
        scan(screen, host.server.state().linkQrPayload(host.server.state().issueLinkOtp(manager)));

        DeviceNameDialog nameDialog = fragment(screen, DeviceNameDialog.class);
        View dialogView = nameDialog.getView();
        // an empty name keeps the dialog open
        AppFlows.click(dialogView.findViewById(R.id.page_header_more));
        assertTrue(nameDialog.isAdded());
        ((android.widget.EditText) dialogView.findViewById(R.id.device_name)).setText("Terrace phone");
        AppFlows.click(dialogView.findViewById(R.id.page_header_more));

        MainActivity home = AppFlows.next(host, MainActivity.class, "registration by QR");
        assertNotNull(home);
        String code = Utilities.getDeviceCode();
        JsonObject device = host.server.state().device(code);
        assertEquals("Terrace phone", device.get("device_name").getAsString());
        assertEquals(Utilities.getDeviceId(screen), device.get("device_id").getAsString());
        // the link answered with the QR issuer's session
        assertEquals(manager, App.getInstance().getConfigManager().getUser().getEmail());
    }

    @Test
    public void checkDevicesFindsTheRegisteredDevice() {
        // Reaching login registers the device, so a code is stored to compare against.
        AppFlows.toLogin(host);
        String code = Utilities.getDeviceCode();
        // the app's data is gone, the server still knows this hardware
        App.getInstance().getPreferences().putString("DEVICE_CODE", "");

        // The launch starts on registration because the stored code is empty, then moves to login
        // with no input.
        RegisterDeviceActivity screen = AppFlows.launch(host);
        LoginActivity login = AppFlows.next(host, LoginActivity.class, "device found on start");
        assertNotNull(login);
        assertEquals(code, Utilities.getDeviceCode());
    }
}
