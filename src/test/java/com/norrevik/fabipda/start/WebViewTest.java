package com.norrevik.fabipda.start;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.norrevik.fabipda.AppFlows;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.LoginActivity;
import com.norrevik.fabipda.activities.RegisterDeviceActivity;
import com.norrevik.fabipda.activities.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The help links of registration and login open the guide in the app's web page, which
 * closes with its close button.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest extends StartTestBase {

    private static String openedUrl(WebViewActivity page) {
        return shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void helpLinksOpenTheWebPage() {
        RegisterDeviceActivity register = AppFlows.toRegistration(host);
        AppFlows.click(register.findViewById(R.id.scan_qr_code));
        AppFlows.click(register.findViewById(R.id.view_hd));
        WebViewActivity page = host.follow();
        assertTrue(openedUrl(page).startsWith("https://") && openedUrl(page).endsWith("image_hd.png"));
        AppFlows.click(page.findViewById(R.id.btn_close));
        assertTrue(page.isFinishing());

        LoginActivity login = AppFlows.registerByCode(host, register, AppFlows.deviceCode());
        AppFlows.click(login.findViewById(R.id.view_hd));
        page = host.follow();
        assertTrue(openedUrl(page).endsWith("image_hd.png"));
    }
}
