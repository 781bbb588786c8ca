package com.norrevik.fabipda.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norrevik.fabipda.AppFlows;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.LoginActivity;
import com.norrevik.fabipda.activities.MainActivity;
import com.norrevik.fabipda.activities.OrderActivity;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.database.ItemDatabase;
import com.norrevik.fabipda.dialog.fragment.ContextMenuDialogFragment;
import com.norrevik.fabipda.fragment.dialog.AddShipFeeDialog;
import com.norrevik.fabipda.fragment.dialog.CustomSaleDialog;
import com.norrevik.fabipda.fragment.dialog.InputUnitDialog;
import com.norrevik.fabipda.fragment.dialog.PaymentDiscountDialog;
import com.norrevik.fabipda.fragment.order.AddSaleDetailFragment;
import com.norrevik.fabipda.fragment.order.ChoiceBuffetDialog;
import com.norrevik.fabipda.fragment.order.ItemDetailFragment;
import com.norrevik.fabipda.fragment.order.SaleDetailEditDialog;
import com.norrevik.fabipda.fragment.order.SaleDetailEditDialog2;
import com.norrevik.fabipda.fragment.order.ToppingDescDialog;
import com.norrevik.fabipda.fragment.order.ToppingFragment;
import com.norrevik.fabipda.fragment.order.ToppingSelectFragment;
import com.norrevik.fabipda.fragment.order.ToppingSelectionFragment;
import com.norrevik.fabipda.fragment.posclient.orderaction.RequestDeleteFragment;
import com.norrevik.fabipda.order.OrderTestBase;

import app.device.DeviceConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Items go into the cart of a table's order screen through the menu dialogs,
 * cart lines are edited or removed, and the order is adjusted; the cart total follows each step.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderItemsTest extends OrderTestBase {

    @Test
    public void addItemsFromTheMenu() {
        OrderActivity order = openTable(home(), "Table 2");
        addItem(order, "Espresso");
        addItem(order, "Espresso");
        assertEquals("70,000 \u20ab", total(order));

        // an item with add-ons opens the customization dialog; one add-on is picked
        addItem(order, "Iced latte");
        ToppingSelectFragment options = fragment(order, ToppingSelectFragment.class);
        assertNotNull(options);
        View dialog = options.getView();
        RecyclerView addOns = dialog.findViewById(R.id.list_topping);
        AppFlows.click(row(addOns, R.id.name, "Extra shot"));
        AppFlows.click(dialog.findViewById(R.id.add_item));
        assertEquals("125,000 \u20ab", total(order));

        // the line's toppings edited from its edit dialog: a second add-on
        ListView cart = screen(order).findViewById(R.id.listview);
        AppFlows.click(row(cart, R.id.name, "Iced latte"));
        AppFlows.click(fragment(order, SaleDetailEditDialog.class).getView().findViewById(R.id.edit_topping));
        View toppings = fragment(order, ToppingFragment.class).getView();
        AppFlows.click(row((RecyclerView) toppings.findViewById(R.id.list_topping), R.id.name, "Coffee jelly"));
        AppFlows.click(toppings.findViewById(R.id.add_item));
        AppFlows.click(fragment(order, SaleDetailEditDialog.class).getView().findViewById(R.id.add_item));
        View latte = row(cart, R.id.name, "Iced latte");
        assertEquals("Extra shot (1), Coffee jelly (1), ", text(latte, R.id.note));
        assertEquals("63,000 \u20ab", text(latte, R.id.price));
        assertEquals("133,000 \u20ab", total(order));

        // a long press on an item with a description opens its detail; it is added from there
        RecyclerView grid = screen(order).findViewById(R.id.listRecyle);
        row(grid, R.id.name, "Beef noodle soup").findViewById(R.id.value).performLongClick();
        AppFlows.idle();
        View detail = fragment(order, ItemDetailFragment.class).getView();
        assertEquals("Slow-cooked beef broth with rice noodles", text(detail, R.id.des));
        AppFlows.click(detail.findViewById(R.id.add_item));
        assertEquals("198,000 \u20ab", total(order));

        // an item sold in two units asks for the quantity first
        addItem(order, "Craft beer");
        View unit = fragment(order, InputUnitDialog.class).getView();
        AppFlows.click(unit.findViewById(R.id.add));
        AppFlows.click(unit.findViewById(R.id.add_item));
        assertEquals("278,000 \u20ab", total(order));
    }

    @Test
    public void buffetIsChosenWhenTheTableOpens() {
        host.server.state().setStoreSetting("is_run_buffet", 1);
        // the buffet tickets are read from the synced menu when the home screen starts
        LoginActivity login = AppFlows.toLogin(host);
        host.await("menu synced", () -> ItemDatabase.getInstance(login).getItemByCode("BUF") != null);
        OrderActivity order = openTable(AppFlows.login(host, login, AppFlows.manager()), "Table 2");
        View choice = fragment(order, ChoiceBuffetDialog.class).getView();
        RecyclerView tickets = choice.findViewById(R.id.recycler);
        AppFlows.click(row(tickets, R.id.name, "Hotpot buffet").findViewById(R.id.value));
        AppFlows.click(choice.findViewById(R.id.save));
        assertEquals("199,000 \u20ab", total(order));
    }

    @Test
    public void addAndEditToppingsWithDescriptions() {
        MainActivity home = home();
        // the settings screen's "order configuration" switch: the topping dialogs with descriptions
        DeviceConfig.getInstance().setConfigOrder(true);
        OrderActivity order = openTable(home, "Table 2");
        addItem(order, "Iced latte");
        View dialog = fragment(order, ToppingDescDialog.class).getView();
        // an add-on asks for its own quantity and note first
        AppFlows.click(row((RecyclerView) dialog.findViewById(R.id.list_topping), R.id.name, "Extra shot"));
        AppFlows.click(fragment(order, AddSaleDetailFragment.class).getView().findViewById(R.id.add_item));
        AppFlows.click(dialog.findViewById(R.id.add_item));
        ListView cart = screen(order).findViewById(R.id.listview);
        assertEquals("Extra shot (1), ", text(row(cart, R.id.name, "Iced latte"), R.id.note));

        // edited: a second add-on; a third one is over the group's maximum of two
        AppFlows.click(row(cart, R.id.name, "Iced latte"));
        AppFlows.click(fragment(order, SaleDetailEditDialog.class).getView().findViewById(R.id.edit_topping));
        View toppings = fragment(order, ToppingSelectionFragment.class).getView();
        RecyclerView addOns = toppings.findViewById(R.id.list_topping);
        AppFlows.click(row(addOns, R.id.name, "Coffee jelly"));
        AppFlows.click(row(addOns, R.id.name, "Coffee jelly"));
        AppFlows.click(toppings.findViewById(R.id.add_item));
        AppFlows.click(fragment(order, SaleDetailEditDialog.class).getView().findViewById(R.id.add_item));
        View latte = row(cart, R.id.name, "Iced latte");
        assertEquals("Extra shot (1), Coffee jelly (1), ", text(latte, R.id.note));
        assertEquals("63,000 \u20ab", text(latte, R.id.price));
    }

    @Test
    public void addCustomItemAndImportByToken() {
        OrderActivity order = openTable(home(), "Table 2");

        // a free item: name typed, price on the dialog's number pad
        AppFlows.click(screen(order).findViewById(R.id.create_custome_sale));
        CustomSaleDialog custom = fragment(order, CustomSaleDialog.class);
        View dialog = custom.getView();
        AppFlows.click(dialog.findViewById(R.id.add_item));
        assertEquals("Item name must not be empty", toast());
        ((TextView) dialog.findViewById(R.id.name)).setText("Birthday cake");
        keys(dialog, "20000");
        assertEquals("20000", text(dialog, R.id.price));
        AppFlows.click(dialog.findViewById(R.id.add_item));
        assertEquals("20,000 \u20ab", total(order));

        // a customer's order fetched by its code (an unknown code adds nothing)
        JsonArray lines = new JsonArray();
        JsonObject line = new JsonObject();
        line.addProperty("item_id", "PHO");
        line.addProperty("quantity", 2);
        lines.add(line);
        String token = host.server.state().customerTokenOrder(lines, null);
        AppFlows.click(screen(order).findViewById(R.id.order_token));
        Dialog unknown = ShadowDialog.getLatestDialog();
        ((TextView) unknown.findViewById(R.id.add_sale)).setText("000000");
        AppFlows.click(unknown.findViewById(R.id.add_item));
        host.await("unknown code refused", () -> !unknown.isShowing());
        assertEquals("Network connection error", toast());
        assertEquals("20,000 \u20ab", total(order));
        AppFlows.click(screen(order).findViewById(R.id.order_token));
        Dialog tokenDialog = ShadowDialog.getLatestDialog();
        ((TextView) tokenDialog.findViewById(R.id.add_sale)).setText(token);
        AppFlows.click(tokenDialog.findViewById(R.id.add_item));
        host.await("imported order", () -> total(order).equals("150,000 \u20ab"));
        assertTrue(text(screen(order), R.id.new_id).contains("(3)"));

        // the free item reaches the POS under the custom-sale type
        confirm(order);
        String type = null;
        for (JsonElement e : openSale("T12").getAsJsonArray("sale_detail")) {
            if ("Birthday cake".equals(e.getAsJsonObject().get("item_name").getAsString())) {
                type = e.getAsJsonObject().get("item_type_name").getAsString();
            }
        }
        assertEquals(App.getInstance().getResourceText(R.string.custome_sale), type);
    }

    @Test
    public void editAndRemoveCartLines() {
        MainActivity home = home();
        OrderActivity order = openTable(home, "Table 2");
        addItem(order, "Espresso");
        addItem(order, "Banh mi");

        // a new line: one more cup in the edit dialog, saved
        ListView cart = screen(order).findViewById(R.id.listview);
        AppFlows.click(row(cart, R.id.name, "Espresso"));
        View edit = fragment(order, SaleDetailEditDialog.class).getView();
        // a line without a discount still shows its note field
        assertTrue(edit.findViewById(R.id.note).isShown());
        AppFlows.click(edit.findViewById(R.id.add));
        assertEquals("2", text(edit, R.id.quantity));
        AppFlows.click(edit.findViewById(R.id.add_item));
        assertEquals("100,000 \u20ab", total(order));

        // a long press removes a new line after the confirmation
        row(cart, R.id.name, "Banh mi").performLongClick();
        answer(R.id.btn_ok);
        assertEquals("70,000 \u20ab", total(order));

        // an ordered line: one more cup in its edit dialog; then the context menu copies it into a
        // new line and deletes the ordered one
        confirm(order);
        order = openTable(home, "Table 2");
        AppFlows.click(screen(order).findViewById(R.id.all));
        ListView ordered = screen(order).findViewById(R.id.listview);
        awaitInTime("ordered lines", () -> row(ordered, R.id.name, "Espresso") != null);
        AppFlows.click(row(ordered, R.id.name, "Espresso"));
        View edit2 = fragment(order, SaleDetailEditDialog2.class).getView();
        assertTrue(edit2.findViewById(R.id.note).isShown());
        AppFlows.click(edit2.findViewById(R.id.add));
        AppFlows.click(edit2.findViewById(R.id.add_item));
        assertEquals("105,000 \u20ab", total(order));
        orderedLineMenu(order, "Espresso", "Copy");
        Dialog copy = ShadowDialog.getLatestDialog();
        ((TextView) copy.findViewById(R.id.content)).setText("1");
        AppFlows.click(copy.findViewById(R.id.add_item));
        assertEquals("140,000 \u20ab", total(order));
        // the ordered cups go; the added cup and the copy stay as new lines
        orderedLineMenu(order, "Espresso", "Delete");
        assertTrue(text(screen(order), R.id.all).contains("(0)"));
        assertEquals("70,000 \u20ab", total(order));
    }

    @Test
    public void removingAnOrderedLineNeedsThePermission() {
        // a role without SALE_ITEM.DROP
        MainActivity home = AppFlows.toHome(host, AppFlows.user("TRAINEE"));
        placeOrder(home, "Table 3", "T13", "Espresso");
        OrderActivity order = openTable(home, "Table 3");
        orderedLineMenu(order, "Espresso", "Delete");
        assertEquals("You do not have permission to remove items", toast());
        assertEquals("35,000 \u20ab", total(order));
    }

    @Test
    public void adjustTheOrder() {
        OrderActivity order = openTable(home(), "Table 2");
        addItem(order, "Espresso");
        addItem(order, "Espresso");
        View root = screen(order);

        // guests, on the number pad of the count dialog
        AppFlows.click(root.findViewById(R.id.count_people));
        Dialog people = ShadowDialog.getLatestDialog();
        keys(people.getWindow().getDecorView(), "4");
        AppFlows.click(people.findViewById(R.id.add_item));
        assertEquals("Guests: 4", text(root, R.id.number_person));

        // 10 % VAT on the bill
        AppFlows.click(root.findViewById(R.id.layout_vat));
        Dialog vat = ShadowDialog.getLatestDialog();
        keys(vat.getWindow().getDecorView(), "10");
        AppFlows.click(vat.findViewById(R.id.add_item));

        // the store's bill discount picked from the discount dialog's list
        AppFlows.click(root.findViewById(R.id.layout_discount_payment));
        RecyclerView coupons = fragment(order, PaymentDiscountDialog.class).getView().findViewById(R.id.list_payment_discount);
        AppFlows.click(row(coupons, R.id.name, "Happy hour"));
        assertEquals("-7,000 \u20ab", text(root, R.id.amount_discountpayment_values));
        assertEquals("6,300 \u20ab", text(root, R.id.amount_vat_label));

        // ship fee and note
        AppFlows.click(root.findViewById(R.id.layout_ship_fee));
        View ship = fragment(order, AddShipFeeDialog.class).getView();
        ((TextView) ship.findViewById(R.id.input_ship_fee_value)).setText("15000");
        AppFlows.click(ship.findViewById(R.id.page_header_more));
        assertEquals("15,000 \u20ab", text(root, R.id.amount_ship_fee_label));
        AppFlows.click(root.findViewById(R.id.layout_note_sale));
        Dialog note = ShadowDialog.getLatestDialog();
        ((TextView) note.findViewById(R.id.content)).setText("No sugar");
        AppFlows.click(note.findViewById(R.id.add_item));
        assertEquals("Note: No sugar", text(root, R.id.note_sale));

        // the saved bill: 70,000 - 7,000 discount + 6,300 VAT + 15,000 ship fee
        confirm(order);
        JsonObject sale = openSale("T12");
        assertEquals(84300, sale.get("total_amount").getAsDouble(), 0.001);
        assertEquals("No sugar", sale.get("sale_note").getAsString());
    }

    /** A VAT rate with decimals is typed on the VAT dialog's number pad. */
    @Test
    public void vatWithDecimalsIsTyped() {
        OrderActivity order = openTable(home(), "Table 2");
        addItem(order, "Espresso");
        View root = screen(order);
        AppFlows.click(root.findViewById(R.id.layout_vat));
        Dialog vat = ShadowDialog.getLatestDialog();
        keys(vat.getWindow().getDecorView(), "5.5");
        AppFlows.click(vat.findViewById(R.id.add_item));
        assertEquals("1,925 \u20ab", text(root, R.id.amount_vat_label));
    }

    /** The kitchen request, ship fee and discount dialogs left open are closed when the screen is brought back. */
    @Test
    public void openDialogsCloseWhenTheScreenIsRestored() {
        MainActivity home = home();
        placeOrder(home, "Table 2", "T12", "Espresso");
        OrderActivity order = openTable(home, "Table 2");
        AppFlows.click(screen(order).findViewById(R.id.request_delete));
        assertNotNull(fragment(order, RequestDeleteFragment.class));
        AppFlows.click(screen(order).findViewById(R.id.layout_discount_payment));
        AppFlows.click(screen(order).findViewById(R.id.layout_ship_fee));
        assertNotNull(fragment(order, AddShipFeeDialog.class));
        Bundle saved = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(order, saved);
        OrderActivity restored = Robolectric.buildActivity(OrderActivity.class, order.getIntent()).setup(saved).get();
        AppFlows.idle();
        assertNull(fragment(restored, AddShipFeeDialog.class));
        assertNull(fragment(restored, PaymentDiscountDialog.class));
        assertNull(fragment(restored, RequestDeleteFragment.class));
    }

    private static String total(OrderActivity order) {
        return text(screen(order), R.id.cart_price);
    }

    /** On the ordered tab: picks the entry of the line's context menu. */
    private void orderedLineMenu(OrderActivity order, String name, String entry) {
        AppFlows.click(screen(order).findViewById(R.id.all));
        ListView ordered = screen(order).findViewById(R.id.listview);
        awaitInTime("ordered line " + name, () -> row(ordered, R.id.name, name) != null);
        row(ordered, R.id.name, name).performLongClick();
        AppFlows.idle();
        chooseContextMenu(order, entry);
    }

    /** Picks the entry of the context menu the screen shows. */
    private static void chooseContextMenu(OrderActivity order, String title) {
        ListView menu = fragment(order, ContextMenuDialogFragment.class).getView().findViewById(R.id.context_menu_listview);
        View entry = row(menu, R.id.item_context_menu_text, title);
        int position = menu.getPositionForView(entry);
        menu.performItemClick(entry, position, position);
        AppFlows.idle();
    }

    /** Presses the keys of the on-screen pad in the view, one per character of the text. */
    private static void keys(View dialog, String text) {
        View pad = dialog.findViewById(R.id.number_keyboard);
        for (char c : text.toCharArray()) {
            AppFlows.click(pad.findViewWithTag(String.valueOf(c)));
        }
    }
}
