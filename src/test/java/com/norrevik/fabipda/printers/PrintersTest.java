/*
 * Exercises the printer settings screens and the area list against the test host's POS server.
 * Most tests go through printers(), which opens the printer list from the profile tab and stores
 * the opened settings activity in a field. openDetail and the later steps then start from that
 * field. Changes are checked both on screen and by reading the server's printer list over HTTP.
 * Server-side data, an extra printer or a device setting, is put in place before home() is called.
 */
package com.norrevik.fabipda.printers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norrevik.fabipda.AppFlows;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.CateActivity;
import com.norrevik.fabipda.activities.MainActivity;
import com.norrevik.fabipda.activities.tablet.ManagementTabletActivity;
import com.norrevik.fabipda.database.AreaDataSource;
import com.norrevik.fabipda.fragment.ManagementFragment2;
import com.norrevik.fabipda.fragment.printer.AddPrinterFragment;
import com.norrevik.fabipda.fragment.printer.PrinterManageFragment;
import com.norrevik.fabipda.fragment.printer.ProvisionalPrinterFragment;
import com.norrevik.fabipda.profile.ProfileTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import app.ui.area.AreaManageFragment;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Printers (list, add, edit, test print, delete, the provisional-bill printer) from the
 * PROFILE tab's printer row, and the area list.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintersTest extends ProfileTestBase {

    /**
     * The printer settings activity opened by the last printers() call, null until then, so
     * openDetail and the tests that read it must run after printers().
     */
    private ManagementTabletActivity settings;

    /** PROFILE tab, printer row: the tablet printer screen; returns its printer list once the row shows. */
    private PrinterManageFragment printers(MainActivity home, String printerName) {
        ManagementFragment2 profile = profile(home, ManagementFragment2.class);
        // Waits until the app's local printer table holds at least one printer, so the list opened
        // next has rows to show rather than racing the sync.
        host.await("printers synced", () -> com.norrevik.fabipda.database.PrinterDao.getInstance(home)
                .getPrinters().size() > 0);
        click(profile, R.id.cau_hinh_mayin);
        // Kept in the field rather than returned, because the caller gets the list fragment but
        // later needs this activity to start the detail screen from.
        settings = nextScreen(home, "printer settings");
        AppFlows.idle();
        PrinterManageFragment list = fragment(settings, PrinterManageFragment.class);
        assertNotNull(printerRow(list, printerName));
        return list;
    }

    private static View printerRow(PrinterManageFragment list, String name) {
        return row((ViewGroup) list.getView().findViewById(R.id.list_printer), R.id.name, name);
    }

    /** The server's printer with this name, or null. */
    private JsonObject serverPrinter(String name) {
        // Asks the server on its cloud port with a new client, apart from the app's own state, so
        // the check sees what was really saved; the first entry whose printer_name matches wins.
        Request request = new Request.Builder().url("http://127.0.0.1:" + host.server.cloudPort() + "/pos/printers").build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            for (JsonElement e : JsonParser.parseString(response.body().string()).getAsJsonObject().getAsJsonArray("data")) {
                if (name.equals(e.getAsJsonObject().get("printer_name").getAsString())) {
                    return e.getAsJsonObject();
                }
            }
            return null;
        } catch (IOException e) {
            // An I/O failure becomes an assertion failure, so the test stops without every test
            // having to declare a checked exception.
            throw new AssertionError(e);
        }
    }

    /** Opens the printer detail from the list (the row, or add when row is null); returns its form. */
    private AddPrinterFragment openDetail(PrinterManageFragment list, View row) {
        // A null row means a new printer, reached through the list's add button.
        AppFlows.click(row != null ? row : list.getView().findViewById(R.id.add_item));
        CateActivity detail = nextScreen(settings, "printer detail");
        AppFlows.idle();
        return fragment(detail, AddPrinterFragment.class);
    }

    private void save(AddPrinterFragment form) {
        click(form, R.id.add_item);
        // The detail activity finishing is taken as the sign that the save went through.
        host.await("printer saved", () -> form.getActivity().isFinishing());
    }

    @Test
    public void managerAddsAnOrderPrinterForTheBar() {
        PrinterManageFragment list = printers(home(), "Kitchen printer");
        AddPrinterFragment form = openDetail(list, null);
        type(form, R.id.ip_config, "10.0.0.9");
        click(form, R.id.printer_position);
        chooseMenu("Bar");
        save(form);

        // No name was typed into the form; the saved printer is looked up as "Order printer Bar",
        // the name the server holds after the Bar position is picked.
        JsonObject saved = serverPrinter("Order printer Bar");
        assertNotNull(saved);
        assertEquals("10.0.0.9", saved.get("ip").getAsString());
        assertEquals("Wifi", saved.get("type_printer").getAsString());
        assertTrue(saved.get("print_order").getAsBoolean());
        assertEquals("POS-BAR", saved.getAsJsonObject("extra_data").get("printer_position").getAsString());
    }

    @Test
    public void managerEditsTheKitchenPrinter() {
        PrinterManageFragment list = printers(home(), "Kitchen printer");
        AddPrinterFragment form = openDetail(list, printerRow(list, "Kitchen printer"));
        assertEquals("127.0.0.1", text(form.getView(), R.id.ip_config));
        assertEquals("Kitchen", text(form.getView(), R.id.printer_position));
        type(form, R.id.ip_config, "10.0.0.7");
        // an emptied port keeps the printer's port
        type(form, R.id.port_config, "");
        save(form);

        // Editing renames the printer: the same device id PRN-KITCHEN now carries "Order printer
        // Kitchen", and no printer named "Kitchen printer" is left.
        JsonObject saved = serverPrinter("Order printer Kitchen");
        assertEquals("PRN-KITCHEN", saved.get("printer_device_id").getAsString());
        assertEquals("10.0.0.7", saved.get("ip").getAsString());
        assertEquals(9100, saved.get("port").getAsInt());
        assertNull(serverPrinter("Kitchen printer"));
    }

    /** A network invoice printer on a device of local type 2 test-prints through the POS server. */
    @Test
    public void managerTestPrintsAndDeletesTheCashierPrinter() {
        // A second printer, Cashier, is put into the server's master data under its device id
        // before home() is called, as a Wifi printer with print_order false.
        JsonObject cashier = JsonParser.parseString("{\"printer_device_id\":\"PRN-CASH\",\"printer_name\":\"Cashier\","
                + "\"type_printer\":\"Wifi\",\"ip\":\"127.0.0.1\",\"port\":9100,\"print_order\":false,"
                + "\"extra_data\":{\"sheet_number\":1}}").getAsJsonObject();
        host.server.state().putMasterRow("printer", "printer_device_id", cashier);
        deviceSetting("device_type_local", 2);
        PrinterManageFragment list = printers(home(), "Cashier");

        assertEquals("Test print sent", toastAfter("test print",
                () -> AppFlows.click(printerRow(list, "Cashier").findViewById(R.id.test_print))));
        // The server's print log must hold a PRINT_TEST line naming Cashier, which shows the test
        // print went through the POS server.
        assertTrue(host.server.state().printLog().stream().anyMatch(l -> l.contains("PRINT_TEST") && l.contains("Cashier")));

        AppFlows.click(printerRow(list, "Cashier").findViewById(R.id.delete));
        assertEquals("Do you want to delete this printer?", dialogMessage());
        answer(R.id.btn_ok);
        // The row vanishes only once the list reloads, hence the wait; the server must then lack
        // Cashier yet still hold Kitchen printer, so only the chosen printer is gone.
        host.await("printer deleted", () -> printerRow(list, "Cashier") == null);
        assertNull(serverPrinter("Cashier"));
        assertNotNull(serverPrinter("Kitchen printer"));
    }

    @Test
    public void waiterWithoutPrinterRightsCannotAddOrDelete() {
        MainActivity home = AppFlows.toHomeAsWaiter(host);
        PrinterManageFragment list = printers(home, "Kitchen printer");
        click(list, R.id.add_item);
        // For a waiter, the add button must not start the detail screen.
        assertFalse(AppFlows.nextScreenStarted(settings));

        AppFlows.click(printerRow(list, "Kitchen printer").findViewById(R.id.delete));
        // The delete confirmation still appears and is accepted; the refusal comes after it as a
        // toast, and the printer stays both in the list and on the server.
        answer(R.id.btn_ok);
        assertEquals("You do not have permission to do this", toast());
        assertNotNull(printerRow(list, "Kitchen printer"));
        assertNotNull(serverPrinter("Kitchen printer"));
    }

    @Test
    public void provisionalBillPrinterIsSavedOnTheDevice() {
        printers(home(), "Kitchen printer");
        AppFlows.click(settings.findViewById(R.id.position_printer));
        ProvisionalPrinterFragment choice = fragment(settings, ProvisionalPrinterFragment.class);
        ViewGroup rows = choice.getView().findViewById(R.id.list_printer);
        host.await("server printers", () -> row(rows, R.id.name, "Kitchen printer") != null);
        AppFlows.click(row(rows, R.id.name, "Kitchen printer").findViewById(R.id.check));
        // The chosen provisional-bill printer is saved in this device's server settings under
        // printer_check_food, holding the printer's device id rather than its name.
        host.await("device saved", () -> serverSettings().has("printer_check_food"));
        assertEquals("PRN-KITCHEN", serverSettings().get("printer_check_food").getAsString());
    }

    /** No view opens the area list; CateActivity's own launcher for it (type 3) does. */
    @Test
    public void areaListShowsTheStoreAreas() {
        MainActivity home = home();
        // The area table must be filled before the list opens, or its rows would not appear.
        host.await("areas synced", () -> AreaDataSource.getInstance(home).getAllAreas().size() > 0);
        CateActivity.launchType3(home);
        CateActivity screen = nextScreen(home, "area list");
        AppFlows.idle();
        ViewGroup rows = fragment(screen, AreaManageFragment.class).getView().findViewById(R.id.listRecyle);
        assertNotNull(row(rows, R.id.name, "Main hall"));
        assertNotNull(row(rows, R.id.name, "Terrace"));
    }

    /** The back office changes one setting of this device before it starts. */
    private void deviceSetting(String key, int value) {
        // All of the device's current settings are sent back with only this key changed, so the
        // others go back as they were; the server must answer 200.
        JsonObject settings = serverSettings();
        settings.addProperty(key, value);
        JsonObject device = new JsonObject();
        device.addProperty("device_code", DEVICE);
        device.add("extra_data", settings);
        assertEquals(200, cloud("PUT", "pos/devices", null, device.toString()));
    }
}
