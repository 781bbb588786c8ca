/*
 * Shows a dialog for choosing the toppings of one order line, group by group, and returns the
 * result through ToppingCallback. onCreate resolves the line's menu item or package and its
 * current toppings. onViewCreated then loads the customization groups, builds one SaleItem per
 * choice and shows them in a sectioned grid. A tap on a plain choice goes to onToppingClicked; a
 * tap on a choice with its own customizations opens a nested ToppingEditDialogFragment, whose
 * result returns through onSubToppingSaved. After each change the save button is enabled only
 * while every group's total is valid, and saving builds a fresh DmSaleDetail from the chosen items
 * and dismisses.
 */
package com.norrevik.fabipda.fragment.order;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.adapter.SaleItemAdapter;
import com.norrevik.fabipda.adapter.SectionedGridAdapter;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.database.ItemDatabase;
import com.norrevik.fabipda.fragment.dialog.BaseDialog;
import com.norrevik.fabipda.holder.ToppingViewHolder;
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

import app.device.DeviceConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Create instances with newInstance. It sets the detail, order id and callback as plain fields,
 * not in the argument Bundle, so these values are not kept in the fragment's saved arguments.
 */
public class ToppingFragment extends BaseDialog {
    protected static final String LOG_TAG = "com.norrevik.fabipda.fragment.order.s1";
    private RecyclerView toppingList;
    private TextView headerText;
    private ImageView closeButton;
    private View contentView;

    /**
     * The menu item or package of the line being edited, looked up in onCreate. It stays null when
     * no sale detail was given.
     */
    private MenuItem2 sale;
    private DmSaleDetail saleDetail;
    private String orderId;
    private DeviceConfig userSession;

    private ArrayList<CustomizationOption> selectedGroups = new ArrayList<>();
    private ItemDatabase saleRepository;
    private SaleItemAdapter adapter;
    // Menu items keyed by item id plus the hash of their customization group
    private Map<String, MenuItem2> itemsByKey = new HashMap<>();
    /**
     * Maps each SaleItem's hashCode to the CustomizationChoice it was added to, so a tapped item
     * can find its group's limits and selection.
     */
    private Map<Integer, CustomizationChoice> groupByItemHash = new HashMap<>();
    /**
     * One CustomizationChoice per entry of selectedGroups, in the same order. These hold the live
     * quantities that allGroupsSelected checks.
     */
    private ArrayList<CustomizationChoice> groups = new ArrayList<>();
    /**
     * Every choice of every group in display order. This flat list is what the adapter shows and
     * what saveToppings reads.
     */
    private ArrayList<SaleItem> saleItems = new ArrayList<>();
    /**
     * onCreate sets this to 3 before onCreateView builds the GridLayoutManager, so the grid keeps
     * 2 columns only when there is no sale detail.
     */
    private int columnCount = 2;

    private ToppingCallback callback;

    public static ToppingFragment newInstance(DmSaleDetail detail, String orderId, ToppingCallback callback) {
        ToppingFragment fragment = new ToppingFragment();
        fragment.saleDetail = detail;
        fragment.orderId = orderId;
        fragment.callback = callback;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so no container layout params apply. The views found below are
        // used by the bind steps in onViewCreated.
        contentView = inflater.inflate(getLayoutResId(), null);
        headerText = contentView.findViewById(R.id.header_text);
        closeButton = contentView.findViewById(R.id.btn_icon1);
        moreButton = contentView.findViewById(R.id.add_item);
        toppingList = contentView.findViewById(R.id.list_topping);
        toppingList.setLayoutManager(new GridLayoutManager(activity, columnCount));
        moreButton.setOnClickListener(view -> onSaveClicked(view));
        rootView = contentView.findViewById(R.id.parent);
        attachTouchListeners(rootView);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a detail, onCreate returns before setting sale, so the dialog closes here before
        // loadData could use a null sale.
        if (saleDetail == null) {
            dismiss();
            return;
        }
        loadData();
        bindHeader();
        bindCloseButton();
        buildToppingList();
        updateSaveButton();
    }

    protected int getLayoutResId() {
        // Uses the fragment_edit_topping layout when App reports enabled, otherwise the phone
        // variant.
        return App.getInstance().isEnabled() ? R.layout.fragment_edit_topping : R.layout.fragment_edit_topping_phone;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to run before the dialog gets its content, which is why the window is
        // configured here rather than once the view exists.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.translucent_dark)));
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        saleRepository = ItemDatabase.getInstance(activity);
        if (saleDetail == null) return;
        // Packages and plain items are read through different repository lookups that use the same
        // item id.
        sale = saleDetail.isPackage() ? saleRepository.getPackageById(saleDetail.getItemId()) : saleRepository.getItemByCode(saleDetail.getItemId());
        // The line's existing toppings. buildToppingList passes them to SaleHelper.buildEntry for
        // each choice it creates.
        details = saleDetail.ensureToppings();
        DebugLog.logWarning(LOG_TAG, "Topping: " + App.getInstance().getGson().toJson(details));
        userSession = App.getInstance().getDevice().getConfig();
        columnCount = 3;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Utilities.hideKeyboard(contentView, activity);
    }

    private ArrayList<SaleItem> details = new ArrayList<>();

    private void loadData() {
        selectedGroups.clear();
        itemsByKey.clear();
        // Combo groups already carry their MenuItem2 choices, which are indexed and refreshed in
        // place. Other items only carry ids, and loadGroups fetches their choices from the
        // repository.
        if (sale.isCombo()) {
            indexItems();
            restoreSelections();
            selectedGroups.addAll(sale.getCustomizations().getOptions());
        } else {
            loadGroups();
        }
    }

    private void indexItems() {
        for (CustomizationOption group : sale.getCustomizations().getOptions()) {
            long groupHash = group.hashCode();
            for (MenuItem2 menuItem : group.getItems()) {
                // The key is the item id followed by the group's hashCode digits. buildToppingList
                // stores the same digits as each SaleItem's hashGroup, so itemId + hashGroup finds
                // the same entry later.
                String key = menuItem.getItemId() + groupHash;
                itemsByKey.put(key, menuItem);
            }
        }
    }

    // When a group requires an exact count, spread that count over its items automatically
    private void applyAutoChoice(CustomizationChoice group) {
        int size = group.getItems().size();
        if (size == 0) {
            return;
        }
        if (group.getMaxPermitted() != 0 && group.getMinPermitted() != 0 && group.getMinPermitted() == group.getMaxPermitted()) {
            if (group.getMaxPermitted() >= size) {
                DebugLog.logDebug(LOG_TAG, "Auto choice accept");
                if (size == group.getMaxPermitted()) {
                    for (SaleItem item : group.getItems()) {
                        if (hasSubItems(item)) {
                            continue;
                        }
                        item.setQuantity(1);
                        item.setRawQuantity(item.getQuantity());
                    }
                } else if (size < group.getMaxPermitted()) {
                    if (group.getMaxPermitted() % size == 0) {
                        int qty = group.getMaxPermitted() / size;
                        for (SaleItem item : group.getItems()) {
                            if (hasSubItems(item)) {
                                continue;
                            }
                            item.setQuantity(qty);
                            item.setRawQuantity(item.getQuantity());
                        }
                    } else {
                        // Uneven split: the floor share goes to each item and the remainder goes
                        // to the last index. For example, a required count of 7 over 3 items gives
                        // 2, 2 and 3.
                        int qty = group.getMaxPermitted() / size;
                        int last = group.getMaxPermitted() % size;
                        for (int i = 0; i < size; i++) {
                            SaleItem item = group.getItems().get(i);
                            if (hasSubItems(item)) {
                                continue;
                            }
                            item.setQuantity(qty);
                            item.setRawQuantity(item.getQuantity());
                            if (i == size - 1) {
                                item.setQuantity(qty + last);
                                item.setRawQuantity(item.getQuantity());
                            }
                        }
                    }
                }
            }
        }
    }

    private void selectFirstAvailable(CustomizationChoice group) {
        // This is called after each item is appended, so the first item with a positive quantity
        // becomes the selection of a single-choice group. Later calls rescan and pick that same
        // item again.
        if (group.isSingleChoiceRequired()) {
            for (SaleItem temp : group.getItems()) {
                if (temp.getQuantity() > 0) {
                    group.setSelectedItem(temp);
                    break;
                }
            }
        }
    }

    private boolean hasSubItems(SaleItem saleItem) {
        // The same key format as indexItems and loadGroups. An item counts as having sub-items
        // only when its indexed MenuItem2 has a non-null options list.
        String uniqueKey = saleItem.getItemId() + saleItem.getHashGroup();
        MenuItem2 menuItem = itemsByKey.get(uniqueKey);
        return menuItem != null && menuItem.getCustomizations() != null && menuItem.getCustomizations().getOptions() != null;
    }

    private void restoreSelections() {
        for (CustomizationOption group : sale.getCustomizations().getOptions()) {
            ArrayList<String> keys = new ArrayList<>();
            for (MenuItem2 menuItem : group.getItems()) {
                keys.add(menuItem.getItemId());
            }
            long groupHash = group.hashCode();
            // The repository rows supply current names, types, customizations and extra data,
            // which are copied onto the already indexed combo items. Rows with no indexed match
            // are ignored.
            ArrayList<MenuItem2> items = saleRepository.getItemsByIds(userSession.isConfigOrderTimeframe(), keys);
            if (items != null) {
                for (MenuItem2 temp : items) {
                    String key = temp.getItemId() + groupHash;
                    MenuItem2 item = itemsByKey.get(key);
                    if (item != null) {
                        item.setItemTypeId(temp.getItemTypeId());
                        item.setCustomizations(temp.getCustomizations());
                        item.setItemName(temp.getItemName());
                        item.setItemTypeName(temp.getItemTypeName());
                        item.setExtraData(temp.getExtraData());
                        // For items in STATE_CHANGE_SECOND, both prices are overwritten with the
                        // fetched takeaway price.
                        if (item.getStateChangePrice() == MenuItem2.STATE_CHANGE_SECOND) {
                            item.setOtsPrice(temp.getTaPrice());
                            item.setTaPrice(temp.getTaPrice());
                        }
                    }
                }
            }
        }
    }

    private void loadGroups() {
        ArrayList<CustomizationOption> customizationOptions = sale.getCustomizations().getOptions();
        CustomizationOption customizationOption;
        for (int i = 0; i < customizationOptions.size(); i++) {
            customizationOption = customizationOptions.get(i);
            ArrayList<String> keys = customizationOption.getItemIds();
            ArrayList<MenuItem2> items = saleRepository.getItemsByIds(userSession.isConfigOrderTimeframe(), keys);
            long groupHash = customizationOption.hashCode();
            // A group whose lookup returns null is dropped entirely, so it gets no section and no
            // CustomizationChoice.
            if (items != null) {
                for (MenuItem2 item : items) {
                    String key = item.getItemId() + groupHash;
                    itemsByKey.put(key, item);
                }
                customizationOption.setItems(items);
                selectedGroups.add(customizationOption);
            }
        }
    }

    private void bindHeader() {
        // The header shows the item name and its price for this order's source. moreButton is the
        // save button.
        headerText.setText(sale.getItemName() + " - " + MoneyFormat.formatCurrency(sale.getPriceForSource(orderId)));
        moreButton.setText(App.getInstance().getResourceText(R.string.save));
    }

    private void bindCloseButton() {
        closeButton.setOnClickListener(v -> onCloseClicked(v));
    }

    private String buildSelectionText(int min, int max) {
        String range = "";
        // Both limits zero means no hint. min 0 with max 3 reads as a maximum, 2 and 2 as an exact
        // count, 1 and 3 as a range, and min 2 with max 0 as a minimum. Any other combination,
        // such as min greater than a nonzero max, returns an empty string.
        if (min == 0 && max == 0) {
            return range;
        }
        if (min == 0 && max > 0) {
            range = App.getInstance().getResourceText(R.string.choose) + " " + App.getInstance().getResourceText(R.string.max) + " " + max + " " + App.getInstance().getResourceText(R.string.item);
        } else if (min > 0 && min == max) {
            range = App.getInstance().getResourceText(R.string.must_choose) + " " + min + " " + App.getInstance().getResourceText(R.string.item);
        } else if (min > 0 && min < max) {
            range = App.getInstance().getResourceText(R.string.choose) + " " + App.getInstance().getResourceText(R.string.from) + " " + min + " " + App.getInstance().getResourceText(R.string.to) + " " + max + " " + App.getInstance().getResourceText(R.string.item);
        } else if (min > 0 && max == 0) {
            range = App.getInstance().getResourceText(R.string.choose) + " " + App.getInstance().getResourceText(R.string.min) + " " + min + " " + App.getInstance().getResourceText(R.string.item);
        }
        return range;
    }

    private void onCloseClicked(View v) {
        dismiss();
    }

    private void onSaveClicked(View v) {
        saveToppings();
    }

    private void onSubToppingSaved(SaleItem item, CustomizationChoice group, DmSaleDetail saleDetail) {
        // Takes the nested dialog's toppings and quantity as this choice's own, then lets the item
        // redistribute its raw quantity before updating the group's single selection and the save
        // button.
        item.setSubToppings(saleDetail.ensureToppings());
        item.setQuantity(saleDetail.getQuantity());
        item.setRawQuantity(saleDetail.getQuantity());
        item.distributeRawQuantity();
        updateGroupSelection(group, item);
        adapter.refresh();
        updateSaveButton();
        DebugLog.logDebug(LOG_TAG, "Saldetail top " + saleDetail.getQuantity() + " " + saleDetail.ensureToppings().size());
    }

    private void buildToppingList() {
        ArrayList<SectionedGridAdapter.Section> sections = new ArrayList<>();
        groups.clear();
        // i counts the items added so far, so each section is created with the position of its
        // first item. Groups of 3 and 2 items give sections at 0 and 3.
        int i = 0;
        for (CustomizationOption customizationOption : selectedGroups) {
            SectionedGridAdapter.Section section = new SectionedGridAdapter.Section(i, customizationOption.getName(), buildSelectionText(customizationOption.getMinPermitted(), customizationOption.getMaxPermitted()));
            sections.add(section);
            CustomizationChoice group = new CustomizationChoice();
            group.setMinPermitted(customizationOption.getMinPermitted());
            group.setMaxPermitted(customizationOption.getMaxPermitted());
            group.setName(customizationOption.getName());
            ArrayList<MenuItem2> menuItems = customizationOption.getItems();
            // Stored as a String so that itemId + hashGroup matches the keys built from the long
            // hash in indexItems and loadGroups.
            String groupHash = customizationOption.hashCode() + "";
            groups.add(group);
            for (MenuItem2 menuItem : menuItems) {
                SaleItem toppingItem = SaleHelper.buildEntry(menuItem, orderId, details, activity);
                toppingItem.setHashGroup(groupHash);
                saleItems.add(toppingItem);
                group.getItems().add(toppingItem);
                i++;
                selectFirstAvailable(group);
                groupByItemHash.put(toppingItem.hashCode(), group);
            }
            // Runs after all of the group's items exist, so an exact-count group can be pre-filled
            // across its whole item list.
            applyAutoChoice(group);
        }

        adapter = new SaleItemAdapter(activity, saleItems, new ToppingViewHolder.ToppingListener() {
            @Override
            public void onRemove(SaleItem saleItem) {
                // Only the quantity is reset here; the raw quantity is left unchanged.
                saleItem.setQuantity(0);
                adapter.refresh();
                updateSaveButton();
            }

            @Override
            public void onSelect(SaleItem saleItem) {
                String uniqueKey = saleItem.getItemId() + saleItem.getHashGroup();
                MenuItem2 menuItem = itemsByKey.get(uniqueKey);
                DebugLog.logDebug(LOG_TAG, "map item " + menuItem + "/ " + uniqueKey);
                // Choices without their own customization options take a simple quantity step. The
                // others open a nested editor for their sub-toppings.
                if (menuItem == null || menuItem.getCustomizations() == null || menuItem.getCustomizations().getOptions() == null) {
                    onToppingClicked(saleItem);
                } else {
                    openSubTopping(menuItem, saleItem);
                }
            }
        });
        SectionedGridAdapter sectionedGridAdapter = new SectionedGridAdapter(getContext(), R.layout.section_header_topping, R.id.name, toppingList, adapter);

        // Sections
        SectionedGridAdapter.Section[] dummy = new SectionedGridAdapter.Section[sections.size()];
        sectionedGridAdapter.setSections(sections.toArray(dummy));
        toppingList.setAdapter(sectionedGridAdapter);
        adapter.refresh();
    }

    private boolean allGroupsSelected() {
        // An empty group list counts as complete, so a line with no groups can be saved at once.
        for (CustomizationChoice group : groups) {
            if (!group.isTotalValid()) {
                return false;
            }
        }
        DebugLog.logDebug(LOG_TAG, "Check 1.2 Done True");
        return true;
    }

    private void updateSaveButton() {
        boolean allSelected = allGroupsSelected();
        if (allSelected) {
            moreButton.setAlpha(1.0f);
            moreButton.setEnabled(true);
        } else {
            moreButton.setAlpha(0.5f);
            moreButton.setEnabled(false);
        }
    }

    private void onToppingClicked(SaleItem saleItem) {
        DebugLog.logDebug(LOG_TAG, "Start action");
        // If no group is found, the quantity stays as it was, but the list and button are still
        // refreshed.
        CustomizationChoice group = groupByItemHash.get(saleItem.hashCode());
        DebugLog.logDebug(LOG_TAG, "Group ==> " + group);
        if (group != null) {
            double prevTotal = 0;
            for (SaleItem temp : group.getItems()) {
                prevTotal += temp.getQuantity();
            }
            DebugLog.logDebug(LOG_TAG, "Prev totlal " + prevTotal + "/ " + group.getMinPermitted() + "/ " + group.getMaxPermitted());
            // In a single-choice group, the group's selection is cleared before the tapped item is
            // incremented and marked as the selection.
            if (group.isSingleChoiceRequired()) {
                group.clearSelection();
                saleItem.setQuantity(saleItem.getQuantity() + 1);
                saleItem.setRawQuantity(saleItem.getQuantity());
                group.setSelectedItem(saleItem);
            } else {
                double currentTotal = prevTotal + 1;
                // In other groups, the tap adds one only when the new total passes isInRange or
                // isCountAllowed; otherwise the tap does nothing. For example, with max 3 and a
                // current total of 3, the candidate total 4 must be accepted by one of these
                // checks.
                if (group.isInRange(currentTotal) || group.isCountAllowed(currentTotal)) {
                    saleItem.setQuantity(saleItem.getQuantity() + 1);
                    saleItem.setRawQuantity(saleItem.getQuantity());
                }
            }
        }
        adapter.refresh();
        updateSaveButton();
        DebugLog.logDebug(LOG_TAG, "Start finish");
    }

    private void updateGroupSelection(CustomizationChoice group, SaleItem clicked) {
        if (group.isSingleChoiceRequired()) {
            int oldIndex = group.getItems().indexOf(clicked);
            // The selection is cleared only when the saved item is not already the selected one,
            // so re-editing the current choice keeps it.
            if (oldIndex != group.getSelectedIndex()) {
                group.clearSelection();
            }
            group.setSelectedItem(clicked);
        }
        DebugLog.logDebug(LOG_TAG, "Start finish");
    }

    private void saveToppings() {
        // Without a callback, nothing is built and the dialog just closes.
        if (callback != null) {
            DmSaleDetail detail = SaleHelper.createDetailForItem(sale, orderId);
            detail.setQuantity(saleDetail.getQuantity());
            DebugLog.logWarning(LOG_TAG, " topping: " + saleDetail.getQuantity());
            ArrayList<SaleItem> toppingItems = new ArrayList<>();
            String packId = "";
            if (sale.isCombo()) {
                // Combo lines get a package id made from the item id and this new detail's hash,
                // and that id is also stamped on each chosen topping and sub-topping.
                packId = Utilities.joinWithAsterisk(sale.getItemId(), detail.hashCode() + "");
                detail.setPackageId(packId);
                detail.setSaleType("CB");
                detail.setPromotionId(sale.getPromotionId());
            }
            DebugLog.logWarning(LOG_TAG, "JSON topping: " + App.getInstance().getGson().toJson(saleItems));

            for (SaleItem item : saleItems) {
                if (item.getQuantity() > 0) {
                    // Per-unit quantities become line totals. A topping at 2 on a line of 3 is
                    // saved as 6. These are the same objects the list shows, changed in place.
                    item.setQuantity(item.getQuantity() * saleDetail.getQuantity());
                    item.setPackageId(packId);
                    item.setPromotionId(sale.getPromotionId());
                    item.setHashGroup(null);
                    toppingItems.add(item);
                    for (SaleLine sub : item.getSubToppings()) {
                        sub.setPackageId(packId);
                        sub.setPromotionId(sale.getPromotionId());
                    }
                }
                // This runs for every item, chosen or not. A zero raw quantity is derived back
                // from the total, so 6 on a line of 3 gives 2.
                if (item.getRawQuantity() == 0) {
                    item.setRawQuantity(item.getQuantity() / detail.getQuantity());
                }
            }

            // The new detail's toppings are replaced by the chosen items before its amounts are
            // recomputed.
            detail.ensureToppings().clear();
            detail.ensureToppings().addAll(toppingItems);
            detail.updateItemAmounts();
            callback.onSaved(detail);
        }
        dismiss();
    }

    private void openSubTopping(MenuItem2 item, SaleItem saleItem) {
        DebugLog.logWarning(LOG_TAG, "Sub topping: " + App.getInstance().getGson().toJson(saleItem.getSubToppings()));
        // The group is looked up by the item's hashCode. When none is found, no nested editor
        // opens.
        CustomizationChoice group = groupByItemHash.get(saleItem.hashCode());
        if (group == null) {
            return;
        }
        ToppingEditDialogFragment.newInstance(item, group, orderId, saleItem, saleDetail -> onSubToppingSaved(saleItem, group, saleDetail)).show(activity.getSupportFragmentManager(), LOG_TAG);
    }

    /**
     * Receives the rebuilt detail once when save is pressed. Closing the dialog any other way does
     * not call it.
     */
    public interface ToppingCallback {
        void onSaved(DmSaleDetail detail);
    }
}
