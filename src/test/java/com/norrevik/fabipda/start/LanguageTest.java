package com.norrevik.fabipda.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.norrevik.fabipda.AppFlows;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.LoadingDunmyActivity;
import com.norrevik.fabipda.activities.LoadingDunmyPhoneActivity;
import com.norrevik.fabipda.activities.LoginActivity;
import com.norrevik.fabipda.activities.RegisterDeviceActivity;
import com.norrevik.fabipda.activities.SplashActivity;
import com.norrevik.fabipda.util.LanguageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Locale;

/**
 * J6: the language menus of registration and login save the language and restart the app
 * through the loading screen and the splash, which comes back in the chosen language.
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

    @Test
    public void languageMenusRestartInTheChosenLanguage() {
        RegisterDeviceActivity register = AppFlows.toRegistration(host);
        AppFlows.click(register.findViewById(R.id.ln_lang));
        choosePopupItem("Korean");
        assertEquals(2, LanguageUtils.getSavedLanguageIndex());

        reload();
        register = AppFlows.passSplash(host);
        assertEquals("ko", register.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("ko", Locale.getDefault().getLanguage());

        LoginActivity login = AppFlows.registerByCode(host, register, AppFlows.deviceCode());
        AppFlows.click(login.findViewById(R.id.ln_lang));
        choosePopupItem("English");
        assertEquals(1, LanguageUtils.getSavedLanguageIndex());
        reload();
        assertTrue(AppFlows.passSplash(host) instanceof LoginActivity);
        assertEquals("en", Locale.getDefault().getLanguage());
    }
}
