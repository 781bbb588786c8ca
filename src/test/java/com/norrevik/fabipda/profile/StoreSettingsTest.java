/*
 * Checks the store information pane, the manager settings screen and the sales-screen look pane,
 * and that changes made there reach the cloud server the test host runs. Settings are read back
 * from the server's device record through serverSettings() and from the device's own copy through
 * App.getInstance().getDevice(). Each save is awaited with host.await or toastAfter. The manager
 * test calls managerMode() before home(), so the PROFILE tab shows ManagementFragment and its
 * settings open in a separate CateActivity. The other tests use ManagementFragment2 with panes
 * beside its menu, and the language change ends on a new MainActivity.
 */
package com.norrevik.fabipda.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.AppFlows;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.CateActivity;
import com.norrevik.fabipda.activities.LoadingDunmyActivity;
import com.norrevik.fabipda.activities.MainActivity;
import com.norrevik.fabipda.activities.SplashActivity;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.fragment.InfoFragment;
import com.norrevik.fabipda.fragment.ManagementFragment;
import com.norrevik.fabipda.fragment.ManagementFragment2;
import com.norrevik.fabipda.fragment.SettingFragment;
import com.norrevik.fabipda.fragment.dialog.CheckConnectionDialog;
import com.norrevik.fabipda.fragment.dialog.VersionDialog;
import com.norrevik.fabipda.fragment.salesinterface.SalesInterfaceFragment;
import com.norrevik.fabipda.service.SynService;
import com.norrevik.fabipda.util.LanguageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Store information, device settings (manager profile), the sales-screen look: from
 * the PROFILE tab of the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreSettingsTest extends ProfileTestBase {

    @Test
    public void storeInfoReloadsAllDataAndListsVersions() {
        MainActivity home = home();
        // the tablet profile opens with the store information
        InfoFragment info = pane(profile(home, ManagementFragment2.class), InfoFragment.class);
        assertNotNull(info);
        assertTrue(text(info.getView(), R.id.name_res).contains("Norrevik Cafe Central"));
        assertTrue(text(info.getView(), R.id.address).contains("1 Harbour Street"));
        assertTrue(text(info.getView(), R.id.deviceid).contains(DEVICE));
        // Only the start of the version text is checked, so what follows 1.0.0 may vary.
        assertTrue(text(info.getView(), R.id.version).startsWith("Version: 1.0.0"));

        // reload all asks the sync service for a full reload, then waits a minute
        shadowOf(home.getApplication()).clearStartedServices();
        click(info, R.id.btn_reload_all);
        Intent reload = shadowOf(home.getApplication()).getNextStartedService();
        assertEquals(SynService.class.getName(), reload.getComponent().getClassName());
        // The reload is told apart by its ACTION_SERVICE_SYN extra; the default 0 makes a missing
        // extra fail the check.
        assertEquals(20, reload.getIntExtra("ACTION_SERVICE_SYN", 0));
        // The button stays disabled during that wait, which is checked straight after the click.
        assertFalse(info.getView().findViewById(R.id.btn_reload_all).isEnabled());

        click(info, R.id.btn_version);
        VersionDialog versions = fragment(home, VersionDialog.class);
        assertNotNull(versions);
        RecyclerView list = versions.getView().findViewById(R.id.recyclerView);
        // The versions arrive after the dialog opens, so the row named Waiter PDA is awaited.
        host.await("versions", () -> row(list, R.id.name, "Waiter PDA") != null);

        // the error report attaches its screenshot as this app's content URI, which a mail app can read
        click(info, R.id.btn_report);
        // The report starts a chooser; the mail intent sits inside it as EXTRA_INTENT, and the
        // screenshot is that intent's EXTRA_STREAM.
        Intent chooser = shadowOf(home.getApplication()).getNextStartedActivity();
        Uri shot = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.norrevik.fabipda.fileprovider", shot.getScheme() + "://" + shot.getAuthority());
        // Querying the URI through the content resolver shows the provider serves a non-empty
        // file; try-with-resources closes the cursor.
        try (Cursor attached = home.getContentResolver().query(shot, null, null, null, null)) {
            assertTrue(attached.moveToFirst());
            assertTrue(attached.getLong(attached.getColumnIndexOrThrow(OpenableColumns.SIZE)) > 0);
        }
    }

    @Test
    public void managerSettingsAreSavedOnTheServer() {
        // Manager mode is set on the server before home(), so the first load of the device
        // settings already has it.
        managerMode();
        MainActivity home = home();
        click(profile(home, ManagementFragment.class), R.id.setting);
        CateActivity screen = nextScreen(home, "settings");
        SettingFragment settings = fragment(screen, SettingFragment.class);
        assertNotNull(settings);
        // the store's VAT rate, as the server sends it
        assertEquals("0 %", text(settings.getView(), R.id.value_vat));

        // radio_5 picks five table columns, which the server then holds as column_table 5.
        click(settings, R.id.radio_5);
        // each save answers with a toast; the next step waits for it, so it cannot show late
        toastAfter("table columns saved", () -> click(settings, R.id.save_table_config));
        // The server value is awaited first, then the device's own copy is checked to match it.
        host.await("table columns saved", () -> serverSettings().get("column_table").getAsInt() == 5);
        assertEquals(5, App.getInstance().getDevice().getExtraData().getColumnTable());

        // One click on the switch turns O2O off, which the server records as is_enable_o2o 0.
        toastAfter("O2O saved", () -> click(settings, R.id.switch_o2o));
        host.await("O2O turned off", () -> serverSettings().get("is_enable_o2o").getAsInt() == 0);

        // an empty server IP is not saved
        type(settings, R.id.ip_server, "");
        // The refusal text is the IP label and the not-empty message joined by a space.
        String refused = toastAfter("empty IP", () -> click(settings, R.id.save_ip_server));
        assertEquals(App.getInstance().getResourceText(R.string.ip_server) + " "
                + App.getInstance().getResourceText(R.string.not_empty), refused);

        // The settings menu's connection check opens CheckConnectionDialog within the settings
        // screen.
        click(settings, R.id.add_item);
        chooseMenu(App.getInstance().getString(R.string.checking_connection));
        assertNotNull(fragment(screen, CheckConnectionDialog.class));

        // From the settings: the language is saved and the app restarts through the loading
        // screen to home, in Korean
        click(settings, R.id.ln_lang);
        chooseMenu("Korean");
        // Korean is saved as language index 2.
        assertEquals(2, LanguageUtils.getSavedLanguageIndex());
        assertTrue(nextScreen(screen, "loading screen") instanceof LoadingDunmyActivity);
        // The main looper is advanced 200 ms so the loading screen can move on before the splash
        // is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        AppFlows.next(host, SplashActivity.class, "splash");
        MainActivity korean = AppFlows.passSplash(host);
        // The tab label is read from the new MainActivity to show that the Korean resources are in
        // use.
        assertEquals("테이블", ((TextView) korean.findViewById(R.id.text_tabArea)).getText().toString());
        // the Account tab's words come from the strings too
        assertEquals("로그아웃", text(profile(korean, ManagementFragment.class).getView(), R.id.sign_out));
    }

    @Test
    public void salesScreenLookIsSavedOnTheServer() {
        MainActivity home = home();
        SalesInterfaceFragment look = openPane(profile(home, ManagementFragment2.class), R.id.sales_interface,
                SalesInterfaceFragment.class);
        // Picking sample 2 saves interface_sample as SAMPLE_2 on the server.
        click(look, R.id.interface_sample_number_2);
        host.await("sample 2 saved", () -> "SAMPLE_2".equals(serverSettings().get("interface_sample").getAsString()));

        SeekBar opacity = look.getView().findViewById(R.id.setting_sample_2).findViewById(R.id.seekbar_text_background_opacity);
        opacity.setProgress(40);
        // setProgress does not call onStopTrackingTouch, so the listener is called by hand to
        // trigger the save that happens on release.
        shadowOf(opacity).getOnSeekBarChangeListener().onStopTrackingTouch(opacity);
        // has() is checked first because Gson's get() returns null for an absent key; 40 on the
        // bar is kept as 0.4.
        host.await("opacity saved", () -> serverSettings().has("opancity_background_2")
                && serverSettings().get("opancity_background_2").getAsDouble() == 0.4);
        // Pending main-thread work is run so the device's copy of the settings is updated before
        // it is read.
        AppFlows.idle();
        assertEquals("SAMPLE_2", App.getInstance().getDevice().getExtraData().getInterfaceSample());

        // 29 is kept as 0.29 and shows as 29 again when the sample is shown again
        opacity.setProgress(29);
        shadowOf(opacity).getOnSeekBarChangeListener().onStopTrackingTouch(opacity);
        // Switching to sample 1 and back reloads sample 2's controls from the saved value, so 29
        // shows only if it was kept.
        click(look, R.id.interface_sample_number_1);
        click(look, R.id.interface_sample_number_2);
        assertEquals(29, opacity.getProgress());
    }
}
