/*
 * Drives the account actions of the profile page under Robolectric and checks both the device and
 * the cloud server the test host runs. Each test starts from home(), opens the profile page
 * through profile(), clicks its rows and answers the confirmation dialogs with answer(). It then
 * checks the result on the device (dialog text, toast, next activity, stored preferences) or on
 * the server through cloud() and host.server.state(). The password test sets the manager password
 * back at its end. The exit test swaps in a SecurityManager that turns System.exit into an
 * exception, and restores the old manager in finally.
 */
package com.norrevik.fabipda.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.norrevik.fabipda.AppFlows;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.CateActivity;
import com.norrevik.fabipda.activities.MainActivity;
import com.norrevik.fabipda.activities.SplashActivity;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.fragment.ManagementFragment2;
import com.norrevik.fabipda.fragment.SettingFragment;
import com.norrevik.fabipda.fragment.login.DeviceInfoFragment;
import com.norrevik.fabipda.service.SynService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;

/**
 * Log out, change password, exit, device info and deleting the device code: from the
 * PROFILE tab of the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ProfileTestBase {

    @Test
    public void logOutEndsTheSessionAndReturnsToTheSplash() {
        MainActivity home = home();
        // The token is kept from before the logout so the server can be asked afterwards about
        // that same session; the 200 shows it is live to begin with.
        String token = App.getInstance().getConfigManager().getToken();
        assertEquals(200, cloud("GET", "pos/session", token, null));
        ManagementFragment2 profile = profile(home, ManagementFragment2.class);

        click(profile, R.id.sign_out);
        assertEquals(home.getString(R.string.mess_logout), dialogMessage());
        answer(R.id.btn_ok);
        assertTrue(nextScreen(home, "splash after logout") instanceof SplashActivity);
        assertFalse(App.getInstance().getConfigManager().isLoggedIn());
        // The server is polled with host.await rather than checked once; the test takes 521 as the
        // answer for a session that has ended.
        host.await("server session ended", () -> cloud("GET", "pos/session", token, null) == 521);
    }

    @Test
    public void changePasswordRefusesAWrongOldPassword() {
        MainActivity home = home();
        ManagementFragment2 profile = profile(home, ManagementFragment2.class);
        // manager holds the login email at index 0 and the password at index 1, as
        // login(manager[0], manager[1]) uses them.
        String[] manager = AppFlows.manager();

        // a new password under 6 characters is refused on the device; the dialog stays open
        Dialog dialog = passwordDialog(profile, manager[1], "abc12");
        assertEquals(App.getInstance().getString(R.string.mess_new_pass), toast());
        assertTrue(dialog.isShowing());

        // a wrong old password is refused by the server and the password stays as it was
        assertEquals(home.getString(R.string.error_pass),
                toastAfter("wrong old password", () -> passwordDialog(profile, "wrong-old", "secret77")));
        // A 200 login with the unchanged password shows the refused change left the server
        // password as it was.
        assertEquals(200, login(manager[0], manager[1]));

        assertEquals(home.getString(R.string.success),
                toastAfter("password changed", () -> passwordDialog(profile, manager[1], "secret77")));
        // The new password now logs in and the old one gets 521, so the server stored the change.
        assertEquals(200, login(manager[0], "secret77"));
        assertEquals(521, login(manager[0], manager[1]));

        // the answer still shows when the profile has left the screen before it came
        assertEquals(home.getString(R.string.success), toastAfter("answer after leaving", () -> {
            // The password is set back to the manager's own, and the profile is removed
            // synchronously with commitNow right after confirming, so the await only passes if the
            // toast shows without the fragment on screen.
            passwordDialog(profile, "secret77", manager[1]);
            profile.getParentFragmentManager().beginTransaction().remove(profile).commitNow();
        }));
        // The account ends the test with the password it started with.
        assertEquals(200, login(manager[0], manager[1]));
    }

    @Test
    public void exitStopsTheSyncServiceAndEndsTheProcess() {
        MainActivity home = home();
        ManagementFragment2 profile = profile(home, ManagementFragment2.class);
        click(profile, R.id.exit_app);
        assertEquals(home.getString(R.string.mess_exit), dialogMessage());

        // The current manager is kept so finally can put it back whatever happens in between.
        SecurityManager before = System.getSecurityManager();
        // System.exit asks the security manager through checkExit before ending the JVM, so
        // throwing there stops the exit and carries the status to the test.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new ExitCalled(status);
            }

            // The empty override lets every other permission check pass, including the one
            // System.setSecurityManager makes when finally restores the old manager.
            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            answer(R.id.btn_ok);
            // Reached only when answering returns normally, meaning System.exit was never called.
            throw new AssertionError("the app did not exit");
        } catch (ExitCalled exit) {
            assertEquals(1, exit.status);
        } finally {
            System.setSecurityManager(before);
        }
        // Because checkExit threw, nothing the app does after System.exit ran, so a recorded stop
        // of SynService shows the exit path stopped the service before exiting.
        Intent stopped = shadowOf(home.getApplication()).getNextStoppedService();
        assertEquals(SynService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void deviceInfoDeletesTheDeviceCodeOfItsOwnStoreOnly() {
        MainActivity home = home();
        // Device info is reached from the settings pane's menu and opens in a new CateActivity
        // holding DeviceInfoFragment.
        SettingFragment settings = openPane(profile(home, ManagementFragment2.class), R.id.setting, SettingFragment.class);
        click(settings, R.id.add_item);
        chooseMenu(home.getString(R.string.delete_device_code));
        CateActivity screen = nextScreen(home, "device info");
        DeviceInfoFragment info = fragment(screen, DeviceInfoFragment.class);
        assertNotNull(info);
        assertEquals(DEVICE, text(info.getView(), R.id.device_code));
        assertEquals("Norrevik Cafe Central", text(info.getView(), R.id.store_name));

        // the store id of another store is refused by the server; the device stays registered
        type(info, R.id.store_id, "9999");
        click(info, R.id.delete);
        assertEquals(App.getInstance().getString(R.string.mess_delete_device_code), dialogMessage());
        String refused = toastAfter("other store refused", () -> answer(R.id.btn_ok));
        // The refusal toast names the store id that was typed.
        assertTrue(refused, refused.contains("9999"));
        // The server's device record gets no _deleted mark when the store id is refused.
        assertFalse(host.server.state().device(DEVICE).has("_deleted"));

        // 3001 is the store this device belongs to on the test server, so this delete goes
        // through.
        type(info, R.id.store_id, "3001");
        click(info, R.id.delete);
        answer(R.id.btn_ok);
        Activity splash = nextScreen(home, "splash after the device code was deleted");
        assertTrue(splash instanceof SplashActivity);
        // After the deletion the server has no record for DEVICE, the saved DEVICE_CODE preference
        // is empty and the device is logged out.
        assertNull(host.server.state().device(DEVICE));
        assertEquals("", App.getInstance().getPreferences().getString("DEVICE_CODE", ""));
        assertFalse(App.getInstance().getConfigManager().isLoggedIn());
    }

    /** Opens the change-password dialog from the profile, fills it and confirms. */
    private static Dialog passwordDialog(ManagementFragment2 profile, String oldPassword, String newPassword) {
        click(profile, R.id.password);
        // The dialog the password row opens is taken as the latest one Robolectric recorded.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.widget.TextView) dialog.findViewById(R.id.pass)).setText(oldPassword);
        ((android.widget.TextView) dialog.findViewById(R.id.new_pass)).setText(newPassword);
        ((android.widget.TextView) dialog.findViewById(R.id.confirm_new_pass)).setText(newPassword);
        // The new password goes into both fields so the confirmation always matches; the dialog is
        // returned so a caller can check it stayed open after a refusal.
        AppFlows.click(dialog.findViewById(R.id.btn_ok));
        return dialog;
    }

    /** Logs in to the server with this password as another device would; the status code. */
    private int login(String email, String password) {
        // No token is sent, and only the status code comes back, as cloud() returns it.
        return cloud("POST", "pos/auth/login", null, "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}");
    }

    /**
     * Being an unchecked SecurityException, it leaves checkExit and System.exit and reaches the
     * test's catch; status keeps the code the app passed to exit.
     */
    private static final class ExitCalled extends SecurityException {
        final int status;

        ExitCalled(int status) {
            this.status = status;
        }
    }
}
