/*
 * Lets the user pick toppings, or the parts of a combo, for one sale line and hands back a rebuilt
 * line when they save. onCreate loads the menu item and the line's current toppings, then
 * onViewCreated loads the option groups from the database, builds one selectable grid entry per
 * option, and rebuilds the cart strip from the saved toppings. Clicks on the grid either add an
 * entry straight to the cart or open a detail dialog first, and each change re-checks the group
 * limits that decide whether Save is enabled. On save, cart quantities are scaled by the line
 * quantity and passed to the DetailCallback.
 */
package com.norrevik.fabipda.fragment.order;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.adapter.item.HeaderSectionAdapter;
import com.norrevik.fabipda.adapter.item.SaleListAdapter;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.database.ItemDatabase;
import com.norrevik.fabipda.dialog.InputNoteDialog;
import com.norrevik.fabipda.fragment.dialog.BaseDialog;
import com.norrevik.fabipda.holder.sale.CartToppingHolder;
import com.norrevik.fabipda.model.customization.CustomizationChoice;
import com.norrevik.fabipda.model.customization.CustomizationOption;
import com.norrevik.fabipda.model.item.MenuItem2;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.model.sale.SaleItem;
import com.norrevik.fabipda.model.sale.SaleLine;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.MoneyFormat;
import com.norrevik.fabipda.util.SaleHelper;
import com.norrevik.fabipda.util.Utilities;

import app.adapter.ToppingViewHolder;
import app.device.DeviceConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Dialog chọn topping (hoặc thành phần combo) cho một món.
 */
public class ToppingSelectionFragment extends BaseDialog {
    /**
     * Used both as the log tag and as the fragment tag for the child dialogs opened from here.
     */
    protected static final String TAG = "com.norrevik.fabipda.fragment.order.x1";

    /**
     * Receives the newly built sale line when the user saves; it is never called when the dialog
     * is closed by the back icon.
     */
    public interface DetailCallback {
        void onDetailSelected(DmSaleDetail selectedItem);
    }

    private View dialogView;

    private DeviceConfig session;

    /**
     * Option groups shown as sections, in display order; filled by loadToppings and read by
     * buildToppingList.
     */
    private ArrayList<CustomizationOption> categories = new ArrayList<CustomizationOption>();
    /**
     * Lookup from item id followed by the decimal group hash code to the menu item; for id "T01"
     * in a group whose hash code is 12345 the key is "T0112345", and the same key is rebuilt from
     * a SaleItem as getItemId() + getHashGroup().
     */
    private Map<String, MenuItem2> itemsByKey = new HashMap<>();
    /**
     * Maps each grid entry's hashCode to the selection group it belongs to, so click handlers can
     * find the group's limits and current choice.
     */
    private Map<Integer, CustomizationChoice> groupsByItemHash = new HashMap<>();
    /**
     * One selection group per shown category, rebuilt by buildToppingList; Save stays disabled
     * until every group passes isTotalValid.
     */
    private ArrayList<CustomizationChoice> customizationGroups = new ArrayList<>();

    /**
     * Grid entries backing the topping adapter; their quantities show how many of each option are
     * currently chosen.
     */
    private ArrayList<SaleItem> saleItems = new ArrayList<>();
    private RecyclerView toppingList;
    private LayoutInflater layoutInflater;

    private int spanCount = 2;
    private String orderKey = "";
    /**
     * Toppings already on the line being edited, as returned by its ensureToppings; used to
     * prefill the cart.
     */
    private ArrayList<SaleItem> selectedToppings = new ArrayList<>();
    private TextView headerText;
    private ImageView iconButton;
    private LinearLayout cartContainer;
    /**
     * Lines shown in the cart strip and the source of the toppings written out on save; entries
     * are copies, not the grid entries themselves.
     */
    private ArrayList<SaleItem> cartItems = new ArrayList<>();
    private MenuItem2 menuItem;
    private SaleListAdapter toppingAdapter;
    private ItemDatabase database;
    private DmSaleDetail saleDetail;
    private DetailCallback listener;

    /**
     * Both lists are cleared first so the call can rebuild the maps from scratch. For a combo, the
     * index must be built before applyExistingSelections, which updates items by looking them up
     * in itemsByKey.
     */
    private void loadToppings() {
        categories.clear();
        itemsByKey.clear();
        if (menuItem.isCombo()) {
            indexCustomizationItems();
            applyExistingSelections();
            categories.addAll(menuItem.getCustomizations().getItems());
        } else {
            loadCustomizations();
        }
    }

    /**
     * Values are stored in fields rather than in an arguments Bundle, so the dialog must be
     * created through this method and shown before onCreate reads saleDetail.
     */
    public static ToppingSelectionFragment newInstance(DmSaleDetail item, String number, DetailCallback listen) {
        ToppingSelectionFragment dialog = new ToppingSelectionFragment();
        dialog.saleDetail = item;
        dialog.orderKey = number;
        dialog.listener = listen;

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // -- Khởi tạo View
        dialogView = inflater.inflate(getLayoutId(), null);
        headerText = (TextView) dialogView.findViewById(R.id.header_text);
        iconButton = (ImageView) dialogView.findViewById(R.id.btn_icon1);
        moreButton = (TextView) dialogView.findViewById(R.id.add_item);
        toppingList = (RecyclerView) dialogView.findViewById(R.id.list_topping);
        toppingList.setLayoutManager(new GridLayoutManager(activity, spanCount));
        moreButton.setOnClickListener(this::onSaveClick);
        rootView = dialogView.findViewById(R.id.parent);
        cartContainer = (LinearLayout) dialogView.findViewById(R.id.cart);
        attachTouchListeners(rootView);
        return dialogView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Stretches the dialog window to fill the screen in both directions, since it is only
            // available after the dialog exists.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Builds a new line for the same menu item instead of editing saleDetail, copying its
     * quantity. For a combo, the line and every kept topping share a package id made from the item
     * id and the new line's hash code, and the line's unit becomes "CB".
     */
    private void confirmSelection() {
        if (listener != null) {
            DmSaleDetail detail = SaleHelper.createDetailForItem(menuItem, orderKey);
            detail.setQuantity(saleDetail.getQuantity());
            ArrayList<SaleItem> list = new ArrayList<>();
            String packageId = menuItem.isCombo() ? Utilities.joinWithAsterisk(menuItem.getItemId(), String.valueOf(detail.hashCode())) : "";
            if (menuItem.isCombo()) {
                detail.setPackageId(packageId);
                detail.setUnitId("CB");
                detail.setPromotionId(menuItem.getPromotionId());
            }
            for (SaleItem entry : cartItems) {
                // Cart lines with zero quantity are dropped. Kept quantities become totals for the
                // whole line: 2 of a topping on a line of 3 becomes 6.
                if (entry.getQuantity() > 0) {
                    entry.setQuantity(entry.getQuantity() * saleDetail.getQuantity());
                    entry.setPackageId(packageId);
                    entry.setPromotionId(menuItem.getPromotionId());
                    entry.setHashGroup(null);
                    list.add(entry);
                    for (SaleItem subTopping : entry.getSubToppings()) {
                        subTopping.setPackageId(packageId);
                        subTopping.setPromotionId(menuItem.getPromotionId());
                    }
                }
                // Restores the per-unit quantity when it is missing, so 6 on a line of 3 gives 2;
                // rebuildCart later reads this value back when the line is edited again.
                if (entry.getRawQuantity() == 0) {
                    entry.setRawQuantity(entry.getQuantity() / detail.getQuantity());
                }
            }
            detail.ensureToppings().clear();
            detail.ensureToppings().addAll(list);
            // Amounts are recalculated after the topping list is replaced so the line's total
            // includes the new toppings.
            detail.updateItemAmounts();
            listener.onDetailSelected(detail);
        }

        // Runs whether or not a listener exists, so Save always closes the dialog.
        dismiss();
    }

    @Override
    public void onViewCreated(View v4, Bundle savedInstanceState) {
        super.onViewCreated(v4, savedInstanceState);
        // Order matters: groups must be loaded before the grid is built, and the Save button state
        // needs the groups that buildToppingList creates.
        loadToppings();
        bindHeader();
        setupListeners();
        buildToppingList();
        updateSaveButton();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature has to be requested before content is added to the window, which is
        // why it is done here and not in onStart.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.translucent_dark)));
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    protected int getLayoutId() {
        return R.layout.fragment_edit_topping_new;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = ItemDatabase.getInstance(activity);
        // A line with a package id is looked up as a package, any other line as an item by code,
        // and both use the line's item id.
        menuItem = saleDetail.hasPackageId() ? database.getPackageById(saleDetail.getItemId()) : database.getItemByCode(saleDetail.getItemId());
        selectedToppings = saleDetail.ensureToppings();
        DebugLog.logWarning(TAG, "Topping: " + App.getInstance().getGson().toJson(selectedToppings));
        session = App.getInstance().getDevice().getDeviceConfig();
        // Set before onCreateView builds the grid layout, so the grid uses three columns, not the
        // field default of two.
        spanCount = 3;
        layoutInflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Used for options that are added directly without a detail dialog. An entry that belongs to
     * no group only triggers a grid refresh and a Save button update.
     */
    private void increaseQuantity(SaleItem entry) {
        CustomizationChoice group = groupsByItemHash.get(entry.hashCode());

        if (group != null) {
            // -- Tính tổng số lượng tất cả các item trong nhóm
            double sum = 0;
            for (SaleItem item : group.getItems()) {
                sum += item.getQuantity();
            }
            // In a single-choice group the new entry replaces the previous choice: the group
            // selection is cleared and the old choice's cart lines are removed before this one is
            // added.
            if (group.isSingleChoiceRequired()) {
                group.clearSelection();
                entry.setQuantity(entry.getQuantity() + 1.0);
                entry.setRawQuantity(entry.getQuantity());
                group.setSelectedItem(entry);
                SaleItem chosen = group.getChoice();
                if (chosen != null) {
                    removeCartItemsMatching(chosen);
                }
                group.setChoice(entry);
                addOrIncrementCartItem(entry);
            } else {
                // Adds one more only if the new group total passes either limit check; with 2
                // chosen in the group, the value tested is 3, and when neither passes nothing
                // changes.
                if (group.isInRange(sum + 1.0) || group.isCountAllowed(sum + 1)) {
                    entry.setQuantity(entry.getQuantity() + 1.0);
                    entry.setRawQuantity(entry.getQuantity());
                    addOrIncrementCartItem(entry);
                }
            }
            refreshCart();
        }
        toppingAdapter.refreshItems();
        updateSaveButton();
    }

    private void onCustomizationSelected(CustomizationChoice choice, SaleItem entry, DmSaleDetail detail) {
        applyCustomizationSelection(choice, entry, detail);
        toppingAdapter.refreshItems();
        updateSaveButton();
        refreshCart();
    }

    /**
     * Single-choice groups pin the entry's grid quantity to 1 and swap out the previous choice's
     * cart lines. Other groups add the detail's quantity to the grid count, so picking 2 of an
     * option that shows 1 makes it 3.
     */
    private void applyCustomizationSelection(CustomizationChoice choice, SaleItem entry, DmSaleDetail detail) {
        if (choice.isSingleChoiceRequired()) {
            entry.setQuantity(1.0);

            // The selection is only cleared when a different entry than the current one is picked.
            if (choice.getItems().indexOf(entry) != choice.getSelectedIndex()) {
                choice.clearSelection();
            }

            SaleItem previous = choice.getChoice();
            if (previous != null) {
                removeCartItemsMatching(previous);
            }

            choice.setSelectedItem(entry);
            choice.setChoice(entry);
            addItemToCart(entry, detail);
        } else {
            addItemToCart(entry, detail);
            entry.setQuantity(entry.getQuantity() + detail.getQuantity());
        }
    }

    /**
     * Cart matches go by item id only; a new cart line is a copy that starts at one.
     */
    private void addOrIncrementCartItem(SaleItem entry) {
        if (containsCartItem(entry)) {
            incrementMatchingCartItem(entry);
        } else {
            SaleItem copy = SaleHelper.deepCopyEntry(entry);
            copy.setQuantity(1.0);
            copy.setRawQuantity(1.0);
            cartItems.add(copy);
        }
    }

    /**
     * Same effect as onCustomizationSelected; kept separate as the callback of the two-step
     * dialog.
     */
    private void onTwoStepCustomizationSelected(CustomizationChoice choice, SaleItem entry, DmSaleDetail detail) {
        applyCustomizationSelection(choice, entry, detail);
        toppingAdapter.refreshItems();
        updateSaveButton();
        refreshCart();
    }

    /**
     * Opens the single-step detail dialog for an option; entries with no known group are ignored.
     */
    private void showCustomizationDialog(MenuItem2 menuItem, SaleItem entry) {
        // -- Tìm xem SaleItem cài đặt combo nào
        CustomizationChoice group = groupsByItemHash.get(entry.hashCode());
        if (group == null) {
            return;
        }

        AddSaleDetailFragment.newInstance(menuItem, group, orderKey, (DmSaleDetail detail) -> {
            onCustomizationSelected(group, entry, detail);
        }).show(activity.getSupportFragmentManager(), TAG);
    }

    private void showNoteDialog(SaleItem item, String hint) {
        new InputNoteDialog(activity) {
            @Override
            public void onIconClick() {
                dismiss();
            }

            // Stores the typed note on the cart line and redraws the cart so the note shows.
            @Override
            public void onSubmit(String str) {
                // -- ghi chú
                item.setNote(str);
                refreshCart();
                dismiss();
            }
        }.show();
    }

    /**
     * Opens the two-step dialog used for options that carry their own customizations; entries with
     * no known group are ignored.
     */
    private void showTwoStepCustomizationDialog(MenuItem2 menuItem, SaleItem entry) {
        // -- Tìm xem SaleItem cài đặt combo nào
        CustomizationChoice group = groupsByItemHash.get(entry.hashCode());

        if (group == null) {
            return;
        }
        ToppingDetailDialog.newInstance(menuItem, group, orderKey, (DmSaleDetail detail) -> {
            onTwoStepCustomizationSelected(group, entry, detail);
        }).show(activity.getSupportFragmentManager(), TAG);
    }

    /**
     * Tạo dòng mô tả số lượng được chọn cho header của mỗi nhóm Customization.
     */
    private String buildRequirementText(int min, int max) {
        String out = "";
        // Examples: min 0 and max 3 gives the "choose max 3" text, 2 and 2 the "must choose 2"
        // text, 1 and 3 "from 1 to 3", 2 and 0 "min 2". Both zero, or a min larger than a nonzero
        // max, gives an empty string.
        if (min != 0 || max != 0) {
            if (min == 0 && max > 0) {
                out = App.getInstance().getResourceText(R.string.choose) + " " + App.getInstance().getResourceText(R.string.max) + " " + max + " " + App.getInstance().getResourceText(R.string.item);
            } else if (min > 0 && min == max) {
                out = App.getInstance().getResourceText(R.string.must_choose) + " " + min + " " + App.getInstance().getResourceText(R.string.item);
            } else if (min > 0 && min < max) {
                out = App.getInstance().getResourceText(R.string.choose) + " " + App.getInstance().getResourceText(R.string.from) + " " + min + " " + App.getInstance().getResourceText(R.string.to) + " " + max + " " + App.getInstance().getResourceText(R.string.item);
            } else if (min > 0 && max == 0) {
                out = App.getInstance().getResourceText(R.string.choose) + " " + App.getInstance().getResourceText(R.string.min) + " " + min + " " + App.getInstance().getResourceText(R.string.item);
            }
        }
        return out;
    }

    /**
     * Kiểm tra 1.2 xem menuItem đã đủ loại topping chưa.
     */
    private boolean isAllRequirementsMet() {
        // With no groups the loop does not run and the result is true, so Save is enabled.
        for (CustomizationChoice group : customizationGroups) {
            if (!group.isTotalValid()) {
                return false;
            }
        }
        DebugLog.logDebug(TAG, "Check 1.2 Done True");
        return true;
    }

    private void addItemToCart(SaleItem entry, DmSaleDetail detail) {
        // Merges into an existing cart line only when the new pick has no note, the option has no
        // customizations of its own and a same-id line without a note exists; anything else gets
        // its own line so notes and sub-toppings stay separate.
        if (TextUtils.isEmpty(detail.getNote()) && !hasCustomization(entry) && hasEmptyNoteMatch(entry)) {
            mergeIntoEmptyNote(entry, detail);
        } else {
            addNewCartItem(entry, detail);
        }
    }

    private void indexCustomizationItems() {
        // Indexes every combo part under its id plus its group's hash code, so the same item in
        // two groups gets two keys.
        for (CustomizationOption categories : menuItem.getCustomizations().getItems()) {
            long groupsHash = categories.hashCode();
            for (MenuItem2 item : categories.getItems()) {
                String customizationKey = item.getItemId() + groupsHash;
                itemsByKey.put(customizationKey, item);
            }
        }
    }

    /**
     * The copy takes the detail's toppings as its sub-toppings, and its quantity, per-unit
     * quantity and note all come from the detail.
     */
    private void addNewCartItem(SaleItem entry, DmSaleDetail detail) {
        SaleItem copy = SaleHelper.deepCopyEntry(entry);
        copy.setSubToppings(detail.ensureToppings());
        copy.setQuantity(detail.getQuantity());
        copy.setRawQuantity(detail.getQuantity());
        copy.setNote(detail.getNote());
        cartItems.add(copy);
    }

    private void incrementMatchingCartItem(SaleItem entry) {
        // Every cart line with the same id is incremented, including lines that carry different
        // notes.
        for (SaleItem item : cartItems) {
            if (item.getItemId().equals(entry.getItemId())) {
                item.setQuantity(item.getQuantity() + 1.0);
                item.setRawQuantity(item.getQuantity());
            }
        }
    }

    /**
     * Prefills the cart from the saved toppings, restoring each total back to its per-unit
     * quantity, for the line and for its sub-toppings, so totals are not multiplied twice on the
     * next save.
     */
    private void rebuildCart() {
        cartItems.clear();
        for (SaleItem entry : selectedToppings) {
            SaleItem copy = SaleHelper.deepCopyEntry(entry);
            copy.setQuantity(copy.getRawQuantity());
            for (SaleItem subTopping : copy.getSubToppings()) {
                subTopping.setQuantity(subTopping.getRawQuantity());
            }
            cartItems.add(copy);
        }

        refreshCart();
        updateSaveButton();
    }

    private boolean hasEmptyNoteMatch(SaleItem entry) {
        for (SaleItem item : cartItems) {
            // True only if a same-id line without a note exists, which is the line
            // mergeIntoEmptyNote will add to.
            if (item.getItemId().equals(entry.getItemId()) && TextUtils.isEmpty(item.getNote())) {
                return true;
            }
        }
        return false;
    }

    private void selectFirstAvailable(CustomizationChoice choice) {
        // Marks the first entry with a positive quantity as the group's choice, so a prefilled
        // single-choice group starts with its saved option selected.
        if (choice.isSingleChoiceRequired()) {
            for (SaleItem item : choice.getItems()) {
                if (item.getQuantity() > 0) {
                    choice.setSelectedItem(item);
                    choice.setChoice(item);
                    break;
                }
            }
        }
    }

    private boolean hasCustomization(SaleItem entry) {
        // Uses the same key format as itemsByKey, so it only finds items indexed under this
        // entry's group.
        String customizationKey = entry.getItemId() + entry.getHashGroup();
        MenuItem2 item = itemsByKey.get(customizationKey);
        return item != null && item.getCustomizations() != null && item.getCustomizations().getItems() != null;
    }

    private boolean containsCartItem(SaleItem entry) {
        for (SaleItem item : cartItems) {
            if (item.getItemId().equals(entry.getItemId())) {
                return true;
            }
        }
        return false;
    }

    private void updateSaveButton() {
        // Disabled Save is also dimmed to half opacity.
        if (isAllRequirementsMet()) {
            moreButton.setAlpha(1.0f);
            moreButton.setEnabled(true);
        } else {
            moreButton.setAlpha(0.5f);
            moreButton.setEnabled(false);
        }
    }

    private void mergeIntoEmptyNote(SaleItem entry, DmSaleDetail detail) {
        for (SaleItem item : cartItems) {
            // Adds the detail's quantity to every same-id line that has no note.
            if (item.getItemId().equals(entry.getItemId()) && TextUtils.isEmpty(item.getNote())) {
                item.setQuantity(item.getQuantity() + detail.getQuantity());
                item.setRawQuantity(item.getQuantity());
            }
        }
    }

    private void removeCartItemsMatching(SaleItem entry) {
        for (int index = 0; index < cartItems.size(); index++) {
            SaleItem item = cartItems.get(index);
            // Stepping the index back after a removal keeps the next element, which shifts into
            // this slot, from being skipped.
            if (item.getItemId().equals(entry.getItemId())) {
                cartItems.remove(index);
                index--;
            }
        }
    }

    private void decrementAvailableQuantity(SaleItem entry) {
        for (SaleLine item : saleItems) {
            if (entry.getItemId().equals(item.getItemId())) {
                // Takes a deleted cart line's quantity back off the matching grid entries, never
                // going below zero: a grid count of 2 minus a cart line of 3 gives 0.
                double updated = item.getQuantity() - entry.getQuantity();
                if (updated < 0) {
                    updated = 0;
                }
                item.setQuantity(updated);
            }
        }

        updateSaveButton();
        toppingAdapter.refreshItems();
    }

    private void buildToppingList() {
        ArrayList<HeaderSectionAdapter.Section> sections = new ArrayList<>();
        // Groups are rebuilt on each call, but saleItems and groupsByItemHash are only added to.
        customizationGroups.clear();

        int globalIndex = 0;
        for (CustomizationOption category : categories) {
            sections.add(new HeaderSectionAdapter.Section(globalIndex, category.getName(),
                    buildRequirementText(category.getMinPermitted(), category.getMaxPermitted())));

            CustomizationChoice group = new CustomizationChoice();
            group.setMinPermitted(category.getMinPermitted());
            group.setMaxPermitted(category.getMaxPermitted());
            group.setName(category.getName());

            ArrayList<MenuItem2> itemList = category.getItems();
            int groupHash = category.hashCode();
            customizationGroups.add(group);

            for (MenuItem2 item : itemList) {
                // Each entry is built against the saved toppings and tagged with its category's
                // hash code as text, which links it back to itemsByKey keys.
                SaleItem entry = SaleHelper.buildEntry(item, orderKey, selectedToppings, activity);
                entry.setHashGroup(String.valueOf(groupHash));
                saleItems.add(entry);
                group.getItems().add(entry);
                globalIndex++;

                // Called once per added entry, so the group's choice settles on the first entry
                // with a positive quantity.
                selectFirstAvailable(group);
                groupsByItemHash.put(entry.hashCode(), group);
            }
        }

        toppingAdapter = new SaleListAdapter(activity, saleItems, new ToppingViewHolder.OnToppingClickListener() {
            @Override
            public void onToppingClick(SaleItem item) {
                // Options with their own customizations open the two-step dialog. Options whose
                // eat-with value is 1 are added directly, and any other option opens the
                // single-step dialog.
                String key = item.getItemId() + item.getHashGroup();
                MenuItem2 menuItem = itemsByKey.get(key);
                if (menuItem != null && menuItem.getCustomizations() != null && menuItem.getCustomizations().getItems() != null) {
                    showTwoStepCustomizationDialog(menuItem, item);
                } else if (menuItem.getEatWithValue() == 1) {
                    increaseQuantity(item);
                } else {
                    showCustomizationDialog(menuItem, item);
                }
            }
        });

        // The empty array only sets the element type for toArray; the list is copied into it
        // because the sizes match.
        HeaderSectionAdapter.Section[] dummy = new HeaderSectionAdapter.Section[sections.size()];
        HeaderSectionAdapter headerAdapter =
                new HeaderSectionAdapter(getContext(), R.layout.section_header_topping, R.id.name, toppingList, toppingAdapter);
        headerAdapter.setSections(sections.toArray(dummy));
        toppingList.setAdapter(headerAdapter);
        toppingAdapter.refreshItems();
        // The cart is rebuilt only after the grid adapter exists, because rebuildCart updates the
        // Save button.
        rebuildCart();
    }

    private void refreshCart() {
        // The strip is fully redrawn on each call, with one holder per cart line.
        cartContainer.removeAllViews();

        for (int index = 0; index < cartItems.size(); index++) {
            CartToppingHolder holder = new CartToppingHolder(activity, new CartToppingHolder.CartToppingListener() {
                @Override
                public void onDelete(SaleItem item) {
                    // Deleting a line first lowers the matching grid counts, then removes the line
                    // and redraws the strip.
                    decrementAvailableQuantity(item);
                    cartItems.remove(item);
                    refreshCart();
                }

                @Override
                public void onSelect(SaleItem item) {
                    showNoteDialog(item, item.getNote());
                }
            });
            holder.inflate(index, null, null, layoutInflater);
            holder.bind(cartItems.get(index));
            cartContainer.addView(holder.getView());
        }
    }

    private void setupListeners() {
        iconButton.setOnClickListener(this::onBackClick);
    }

    /**
     * Cập nhật thông tin các món trong combo từ database (đặt lại giá nếu cần).
     */
    private void applyExistingSelections() {
        // Refreshes each combo part from the database: type, customizations, names and extra data
        // are copied onto the indexed item. Parts the database does not return, or that are not in
        // the index, are left unchanged.
        for (CustomizationOption task : menuItem.getCustomizations().getItems()) {
            ArrayList<String> itemIds = new ArrayList<>();
            ArrayList<MenuItem2> selectedItems;
            for (MenuItem2 item : task.getItems()) {
                itemIds.add(item.getItemId());
            }

            long hashGroup = task.hashCode();
            selectedItems = database.getItemsByIds(session.isConfigOrderTimeframe(), itemIds);

            if (selectedItems != null) {
                for (MenuItem2 item : selectedItems) {
                    String hashItem = item.getItemId() + hashGroup;
                    MenuItem2 customization = itemsByKey.get(hashItem);
                    if (customization != null) {
                        customization.setItemTypeId(item.getItemTypeId());
                        customization.setCustomizations(item.getCustomizations());
                        customization.setItemName(item.getItemName());
                        customization.setItemTypeName(item.getItemTypeName());
                        customization.setExtraData(item.getExtraData());

                        // Only for this price-change state, both stored prices are replaced by the
                        // database item's TA price.
                        if (customization.getStateChangePrice() == MenuItem2.STATE_CHANGE_SECOND) {
                            customization.setOtsPrice(item.getTaPrice());
                            customization.setTaPrice(item.getTaPrice());
                        }
                    }
                }
            }
        }
    }

    private void loadCustomizations() {
        // For a regular item, each category's items are replaced by the database results. A
        // category whose lookup returns null is left out of the shown groups.
        ArrayList<CustomizationOption> loadCustomization = menuItem.getCustomizations().getItems();
        for (int index = 0; index < loadCustomization.size(); index++) {
            CustomizationOption category = loadCustomization.get(index);
            ArrayList<String> itemIds = category.getItemIds();
            ArrayList<MenuItem2> loadedItems = database.getItemsByIds(session.isConfigOrderTimeframe(), itemIds);
            long groupHash = category.hashCode();

            if (loadedItems != null) {
                for (MenuItem2 loaded : loadedItems) {
                    String customizationKey = loaded.getItemId() + groupHash;
                    itemsByKey.put(customizationKey, loaded);
                }
                category.setItems(loadedItems);
                categories.add(category);
            }
        }
    }

    private void bindHeader() {
        // The header price is the item's price for this dialog's order key.
        headerText.setText(menuItem.getItemName() + " - " + MoneyFormat.format(menuItem.getPriceForSource(orderKey)));
        moreButton.setText(App.getInstance().getResourceText(R.string.save));
    }

    private void onBackClick(View v) {
        dismiss();
    }

    private void onSaveClick(View v) {
        confirmSelection();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Hides the keyboard that the note dialog may have left open once this dialog closes.
        Utilities.hideKeyboard(dialogView, activity);
    }

}
