package com.norrevik.fabipda.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.norrevik.fabipda.AppFlows;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.LoadingDunmyActivity;
import com.norrevik.fabipda.activities.LoadingDunmyPhoneActivity;
import com.norrevik.fabipda.activities.LoginActivity;
import com.norrevik.fabipda.activities.RegisterDeviceActivity;
import com.norrevik.fabipda.activities.SplashActivity;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.util.LanguageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The language menus of registration and login save the language and restart the app
 * through the loading screen and the splash, which comes back with its texts in the chosen
 * language; a fresh install shows Vietnamese.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest extends StartTestBase {

    /** Follows the loading screen the menu opened and waits out its delay: the new splash. */
    private SplashActivity reload() {
        Activity loading = host.follow();
        assertTrue(loading instanceof LoadingDunmyActivity || loading instanceof LoadingDunmyPhoneActivity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return AppFlows.next(host, SplashActivity.class, "loading screen");
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Picks the language in the screen's menu and returns the screen the app restarts to. */
    private <T extends Activity> T switchTo(Activity screen, String language) {
        AppFlows.click(screen.findViewById(R.id.ln_lang));
        choosePopupItem(language);
        reload();
        return AppFlows.passSplash(host);
    }

    @Test
    public void languageMenusRestartInTheChosenLanguage() {
        // a fresh install: no language chosen yet when the app starts
        App.getInstance().getPreferences().remove("KEYLANG");
        App.getInstance().applyLocaleTo(App.getInstance());
        RegisterDeviceActivity register = AppFlows.toRegistration(host);
        assertEquals("Tiếp tục", text(register, R.id.next));

        register = switchTo(register, "Korean");
        assertEquals(2, LanguageUtils.getSavedLanguageIndex());
        assertEquals("다음", text(register, R.id.next));
        register = switchTo(register, "China");
        assertEquals("下一步", text(register, R.id.next));
        register = switchTo(register, "English");
        assertEquals("Next", text(register, R.id.next));

        LoginActivity login = AppFlows.registerByCode(host, register, AppFlows.deviceCode());
        login = switchTo(login, "Vietnamese");
        assertEquals(0, LanguageUtils.getSavedLanguageIndex());
        assertEquals("Đăng nhập", text(login, R.id.submit_button));
        login = switchTo(login, "Korean");
        assertEquals("로그인", text(login, R.id.submit_button));
    }
}
