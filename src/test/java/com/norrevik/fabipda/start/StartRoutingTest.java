package com.norrevik.fabipda.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.norrevik.fabipda.AppFlows;
import com.norrevik.fabipda.activities.LoginActivity;
import com.norrevik.fabipda.activities.MainActivity;
import com.norrevik.fabipda.activities.RegisterDeviceActivity;
import com.norrevik.fabipda.activities.SplashActivity;
import com.norrevik.fabipda.service.SynService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The launcher's splash routes by the device's state: no device code to registration, a
 * device code without a session to login, a session to home.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRoutingTest extends StartTestBase {

    @Test
    public void splashRoutesByDeviceAndSession() {
        Activity splash = host.launch();
        assertTrue(splash instanceof SplashActivity);
        // the splash asks the sync service for a full sync while it shows
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(SynService.class.getName(), sync.getComponent().getClassName());
        Activity first = AppFlows.passSplash(host);
        assertTrue(first instanceof RegisterDeviceActivity);
        assertTrue(splash.isFinishing());

        LoginActivity login = AppFlows.registerByCode(host, (RegisterDeviceActivity) first, AppFlows.deviceCode());
        assertTrue(AppFlows.launch(host) instanceof LoginActivity);

        AppFlows.login(host, login, AppFlows.waiter());
        assertTrue(AppFlows.launch(host) instanceof MainActivity);
    }
}
