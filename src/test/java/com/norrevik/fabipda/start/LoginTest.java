/*
 * Each test reaches the login screen through AppFlows, with the waiter account that
 * AppFlows.waiter() returns as user at index 0 and password at index 1. Outcomes are read from the
 * toast a step leads to, from whether the screen is finishing, and from the Session that
 * getConfigManager() returns. The permission test denies two permissions on the shadow application
 * before the screen starts. It then answers each recorded request with a result intent and expects
 * the next request to follow. The offline test logs in once so the account is cached, logs out,
 * points API_BASE_URL at a loopback port and logs in again against the cache.
 */
package com.norrevik.fabipda.start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.norrevik.fabipda.AppFlows;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.LoginActivity;
import com.norrevik.fabipda.activities.MainActivity;
import com.norrevik.fabipda.app.App;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.session.Session;

/**
 * Login with user and password: a wrong password is refused, a login stores the account for
 * the picker, with the server out of reach the cached account logs in offline, and the screen asks
 * for its permissions one after another.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends StartTestBase {

    @Test
    public void wrongPasswordIsRefusedAndRightOneOpensHome() {
        LoginActivity screen = AppFlows.toLogin(host);
        String[] waiter = AppFlows.waiter();
        assertEquals(AppFlows.deviceCode(), ((TextView) screen.findViewById(R.id.my_id)).getText().toString());

        // Prefixing "not-" yields a password that cannot equal the right one; the toast only has
        // to start with the error text, as more may follow it.
        String toast = toastAfter("wrong password refused", () -> AppFlows.submitLogin(screen, waiter[0], "not-" + waiter[1]));
        assertTrue(toast.startsWith(App.getInstance().getString(R.string.mess_error_login)));
        // A refused login leaves the screen open and stores no session.
        assertFalse(screen.isFinishing());
        assertFalse(App.getInstance().getConfigManager().isLoggedIn());

        // The same screen then logs in with the right password and leads to MainActivity.
        MainActivity home = AppFlows.login(host, screen, waiter);
        assertNotNull(home);
        Session session = App.getInstance().getConfigManager();
        assertTrue(session.isLoggedIn());
        assertEquals(waiter[0], session.getUser().getEmail());
        // the waiter's role forbids payment
        assertFalse(session.isPermitted("POS_PAYMENT.PMT"));
    }

    @Test
    public void permissionsAreAskedOneAfterAnother() {
        // The denials are set before the screen starts, as its requests are read right after
        // start.
        shadowOf(App.getInstance()).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS);
        LoginActivity screen = host.start(new Intent(App.getInstance(), LoginActivity.class));
        // The expected requests in order, paired by index with the request codes 1, 3 and 6.
        List<String> asked = new ArrayList<>(Arrays.asList(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS));
        List<Integer> codes = new ArrayList<>(Arrays.asList(1, 3, 6));
        // a permission the platform already holds is skipped
        if (ContextCompat.checkSelfPermission(screen, asked.get(1)) == PackageManager.PERMISSION_GRANTED) {
            asked.remove(1);
            codes.remove(1);
        }
        for (int i = 0; i < asked.size(); i++) {
            // Only the latest request is read each round, so the screen must ask for one
            // permission per request; two at once would fail assertArrayEquals.
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            assertEquals((int) codes.get(i), request.requestCode);
            assertArrayEquals(new String[]{asked.get(i)}, request.requestedPermissions);
            // the system's answer, refused or granted: the next one is asked
            Intent answer = new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                            new int[]{i == 0 ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED});
            // The answer goes back as the result of the permission intent the shadow recorded; the
            // first answer is a refusal and the rest are grants, and each must still lead to the
            // next request.
            shadowOf(screen).receiveResult(shadowOf(screen).peekNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
        }
    }

    @Test
    public void savedAccountPickerAndOfflineFallback() {
        LoginActivity screen = AppFlows.toLogin(host);
        String[] waiter = AppFlows.waiter();
        // The first login caches the account; after the logout the account is expected to stay in
        // the picker.
        AppFlows.login(host, screen, waiter);
        Session.logout(App.getInstance());

        // the server is out of reach: the account cached at the last login is checked locally
        App.getInstance().getPreferences().putString("API_BASE_URL", "http://127.0.0.1:1/");
        // The device stays registered and no session is left, so the launch ends on the login
        // screen.
        screen = AppFlows.launch(host);
        AppFlows.click(screen.findViewById(R.id.show_mail));
        // Only the one account that logged in before appears in the picker.
        assertEquals(Collections.singletonList(waiter[0]), popupItems());
        choosePopupItem(waiter[0]);
        assertEquals(waiter[0], ((TextView) screen.findViewById(R.id.login_phonenumber)).getText().toString());

        // The lambda below needs an effectively final variable, and screen was reassigned above.
        LoginActivity offline = screen;
        AppFlows.type(screen, R.id.login_password, "wrong");
        // Offline, the toast must equal the error text exactly, unlike the prefix check on the
        // online refusal.
        assertEquals(App.getInstance().getString(R.string.mess_error_login),
                toastAfter("offline wrong password refused", () -> AppFlows.click(offline.findViewById(R.id.submit_button))));
        assertFalse(screen.isFinishing());

        AppFlows.type(screen, R.id.login_password, waiter[1]);
        AppFlows.click(screen.findViewById(R.id.submit_button));
        MainActivity home = AppFlows.next(host, MainActivity.class, "offline login");
        assertNotNull(home);
        Session session = App.getInstance().getConfigManager();
        assertTrue(session.isLoggedIn());
        assertEquals(waiter[0], session.getUser().getEmail());
        // offline: no server token is sent
        assertEquals("", session.getToken());
        // The role cached with the account still forbids payment.
        assertFalse(session.isPermitted("POS_PAYMENT.PMT"));
    }
}
