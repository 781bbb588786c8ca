/*
 * Opens the help page from registration and from login, and reads the URL the page loaded from the
 * WebView's shadow. To test the back key, it pushes three entries onto the shadow's history. It
 * then calls the WebView's key listener directly with a down and an up event, taking the listener
 * from View's private fields with ReflectionHelpers; one goBack must result from the pair.
 */
package com.norrevik.fabipda.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.norrevik.fabipda.AppFlows;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.LoginActivity;
import com.norrevik.fabipda.activities.RegisterDeviceActivity;
import com.norrevik.fabipda.activities.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The help links of registration and login open the guide in the app's web page, which
 * closes with its close button.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest extends StartTestBase {

    /**
     * The URL the page's WebView last loaded, read from its Robolectric shadow.
     */
    private static String openedUrl(WebViewActivity page) {
        return shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void helpLinksOpenTheWebPage() {
        RegisterDeviceActivity register = AppFlows.toRegistration(host);
        // The help link is clicked while the QR layout is shown.
        AppFlows.click(register.findViewById(R.id.scan_qr_code));
        AppFlows.click(register.findViewById(R.id.view_hd));
        WebViewActivity page = host.follow();
        assertTrue(openedUrl(page).startsWith("https://") && openedUrl(page).endsWith("image_hd.png"));
        // three pages deep, one press of back goes back one page
        WebView web = page.findViewById(R.id.webview);
        for (String url : new String[]{openedUrl(page), "https://help.example/2", "https://help.example/3"}) {
            shadowOf(web).pushEntryToHistory(url);
        }
        // the page's key listener, as the WebView hands it each event of the key
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
        // Down and up together make one press, which must give exactly one goBack.
        keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        AppFlows.click(page.findViewById(R.id.btn_close));
        assertTrue(page.isFinishing());

        // Registration leads to login, whose help link opens the same guide image.
        LoginActivity login = AppFlows.registerByCode(host, register, AppFlows.deviceCode());
        AppFlows.click(login.findViewById(R.id.view_hd));
        page = host.follow();
        assertTrue(openedUrl(page).endsWith("image_hd.png"));
    }
}
