/*
 * Shows a full-screen topping picker for one menu item, lets the user set the item's quantity and
 * note, and hands the finished sale detail to a callback. initData turns the item's customization
 * options into the customizations list and the itemLookup map, and buildToppingSections turns them
 * into one CustomizationChoice group per option plus a flat list of grid SaleItems. Taps change
 * quantities on those grid items and keep the separate cartItems list of copies in step. The Add
 * button is enabled only while every group reports itself satisfied, and submitSelection packages
 * the cart rows into a DmSaleDetail. Opening the dialog sends a DIALOG_SINGLE_EDIT intent and then
 * listens for that action, dismissing itself when it arrives.
 */
package com.norrevik.fabipda.fragment.order;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.adapter.item.HeaderSectionAdapter;
import com.norrevik.fabipda.adapter.item.SaleListAdapter;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.customview.NumberKeyboard;
import com.norrevik.fabipda.database.ItemDatabase;
import com.norrevik.fabipda.dialog.InputNoteDialog;
import com.norrevik.fabipda.fragment.dialog.BaseDialog;
import com.norrevik.fabipda.holder.sale.CartToppingQuantityHolder;
import com.norrevik.fabipda.model.customization.CustomizationChoice;
import com.norrevik.fabipda.model.customization.CustomizationOption;
import com.norrevik.fabipda.model.item.MenuItem2;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.model.sale.SaleItem;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.MoneyFormat;
import com.norrevik.fabipda.util.SaleHelper;
import com.norrevik.fabipda.util.Utilities;

import app.device.DeviceConfig;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// topping popup
public class ToppingDescDialog extends BaseDialog {

    /**
     * Used both as the debug log tag and as the fragment tag for the sub-dialogs opened from the
     * grid.
     */
    protected static final String TAG = "com.norrevik.fabipda.fragment.order.s3";

    private View contentView;
    private TextView headerText;
    private ImageView backButton;
    private RecyclerView toppingList;
    private EditText quantityInput;
    private View upButton;
    private View downButton;
    private EditText noteInput;
    private View keyboardLayout;
    private EditText searchInput;
    private View closeSearch;
    private ImageView showMoreIcon;
    private View descriptionLayout;
    private View descriptionLine;
    private LinearLayout cartLayout;
    private TextView descriptionView;
    /**
     * Set only through newInstance and not saved into arguments, so it is null after the system
     * recreates the fragment; onViewCreated dismisses in that case.
     */
    private MenuItem2 menuItem;
    /**
     * Options that get a section on screen. The non-combo path skips options whose items the
     * repository returns as null; the combo path adds every option.
     */
    private ArrayList<CustomizationOption> customizations = new ArrayList<>();
    /**
     * Keyed by item id followed by the option's hashCode as decimal text, for example "A12" and
     * 987 give "A12987". The SaleItems built for that option carry the same hashCode text as
     * groupKey, so itemId + groupKey finds the source MenuItem2 again.
     */
    private Map<String, MenuItem2> itemLookup = new HashMap<>();
    /**
     * Maps each grid SaleItem's hashCode to the group it was built in. Lookups pass items taken
     * from allSaleItems or filteredItems, which hold the same objects.
     */
    private Map<Integer, CustomizationChoice> groupByItem = new HashMap<>();
    /**
     * One group per rendered option, in display order; allGroupsValid checks all of them.
     */
    private ArrayList<CustomizationChoice> customizationGroups = new ArrayList<>();
    /**
     * Every selectable topping across all groups, in section order. Its quantities are what the
     * grid shows and what decreaseSaleItem lowers.
     */
    private ArrayList<SaleItem> allSaleItems = new ArrayList<>();
    /**
     * Copies of selected toppings that are shown in the cart strip and submitted. Several rows can
     * share an item id when their notes or sub-items differ.
     */
    private ArrayList<SaleItem> cartItems = new ArrayList<>();
    /**
     * Header positions are indexes into allSaleItems, counted while the groups are built.
     */
    private ArrayList<HeaderSectionAdapter.Section> sections;
    private SimpleDraweeView itemImage;
    private SaleListAdapter itemAdapter;
    private DetailCallback listener;
    private ItemDatabase itemRepository;
    private DialogEditReceiver receiver;
    /**
     * Replaced with 3 in onCreate, before any grid is created.
     */
    private int spanCount = 2;
    /**
     * Chooses which price the header and the SaleHelper conversions use.
     */
    private String orderType = "";
    private DeviceConfig session;
    private Handler handler;
    /**
     * Stays null until the first non-empty search runs, which is why every refresh checks it for
     * null.
     */
    private SaleListAdapter searchAdapter;
    /**
     * Starts as the full item list on each search and is narrowed by the adapter's filter.
     */
    private ArrayList<SaleItem> filteredItems = new ArrayList<>();
    private LayoutInflater layoutInflater;
    private boolean descriptionExpanded = false;
    /**
     * Holds the latest search text; searchRunnable reads it when it fires, not when it is posted.
     */
    public String searchText = "";

    /**
     * Stores the arguments directly on fields rather than in a Bundle, so they live only as long
     * as this instance.
     */
    public static ToppingDescDialog newInstance(MenuItem2 itemModel, String orderType, DetailCallback listener) {
        ToppingDescDialog dialog = new ToppingDescDialog();
        dialog.menuItem = itemModel;
        dialog.orderType = orderType;
        dialog.listener = listener;
        return dialog;
    }

    protected int getLayoutId() {
        return R.layout.fragment_topping_des_new;
    }

    /**
     * Inflates without a parent and binds every view. moreButton, rootView and keyboard are
     * inherited fields assigned here. They must be set before onViewCreated, because
     * bindItemHeader and updateSubmitButton use them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(getLayoutId(), null);
        headerText = contentView.findViewById(R.id.header_text);
        backButton = contentView.findViewById(R.id.btn_icon1);
        moreButton = contentView.findViewById(R.id.add_item);
        toppingList = contentView.findViewById(R.id.list_topping);
        toppingList.setLayoutManager(new GridLayoutManager(activity, spanCount));
        upButton = contentView.findViewById(R.id.up);
        downButton = contentView.findViewById(R.id.down);
        cartLayout = contentView.findViewById(R.id.cart);
        quantityInput = contentView.findViewById(R.id.quantity);
        // Posting defers the hide until the view is attached, so the system keyboard does not open
        // for the quantity field.
        quantityInput.post(() -> {
            hideKeyboard();
        });
        moreButton.setOnClickListener(this::onAddItemClick);
        rootView = contentView.findViewById(R.id.parent);
        noteInput = contentView.findViewById(R.id.note);
        noteInput.clearFocus();
        keyboardLayout = contentView.findViewById(R.id.layout_keybroad);
        keyboard = new NumberKeyboard(contentView.findViewById(R.id.number_keyboard));
        searchInput = contentView.findViewById(R.id.text_search);
        closeSearch = contentView.findViewById(R.id.close);
        itemImage = contentView.findViewById(R.id.image);
        showMoreIcon = contentView.findViewById(R.id.showmore_des);
        descriptionView = contentView.findViewById(R.id.des);
        descriptionLayout = contentView.findViewById(R.id.layout_des);
        descriptionLine = contentView.findViewById(R.id.line_des);
        attachTouchListeners(rootView);
        return contentView;
    }

    /**
     * The window exists by onStart, so stretching it to match the parent here makes the dialog
     * cover the whole screen.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * The order matters. initData fills customizations and itemLookup, which buildToppingSections
     * reads. buildToppingSections fills sections and allSaleItems, which setupToppingAdapter
     * reads. Because applyQuantityRules can rebuild the cart, the views from onCreateView must
     * already be bound.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (menuItem == null) {
            dismiss();
            return;
        }
        initData();
        bindItemHeader();
        setupListeners();
        buildToppingSections();
        setupToppingAdapter();
        updateSubmitButton();
        // The intent goes out before this instance registers its own receiver for the same action.
        broadcastDialogAction();
        registerBroadcastReceiver();
    }

    /**
     * The no-title feature has to be requested before the dialog's content is set, which is why it
     * is done while the dialog is created.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.translucent_dark)));
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /* Function */
    protected Runnable searchRunnable = new Runnable() {
        // With text, it builds a fresh search adapter over a copy of all items and filters it,
        // which replaces the sectioned grid. With empty text, it hides the clear button and
        // restores the sectioned adapter.
        public void run() {
            if (searchText.length() > 0) {
                closeSearch.setVisibility(View.VISIBLE);
                setupSearchAdapter();
                searchAdapter.getFilter(new ArrayList<>(allSaleItems)).filter(searchText);
                searchAdapter.notifyDataSetChanged();
            } else {
                closeSearch.setVisibility(View.GONE);
                filteredItems.clear();
                setupToppingAdapter();
            }
        }
    };

    /**
     * Debounces typing by 700 ms. Each keystroke cancels the pending run, so typing "abc" quickly
     * filters once, 700 ms after the "c".
     */
    protected void onSearchTextChanged(String newText) {
        handler.removeCallbacks(searchRunnable);
        searchText = newText;
        handler.postDelayed(searchRunnable, 700);
    }

    /**
     * The no-argument Handler binds to the calling thread's looper, here the main thread, so
     * searchRunnable can touch views.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        itemRepository = ItemDatabase.getInstance(activity);
        session = App.getInstance().getDevice().getConfig();
        spanCount = 3;
        layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        handler = new Handler();
    }

    /**
     * Drops any pending search so the runnable does not rebuild adapters after dismissal, then
     * stops listening for the dismiss broadcast.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        Utilities.hideSoftKeyboard(contentView, activity);
        handler.removeCallbacks(searchRunnable);
        unregisterBroadcastReceiver();
    }

    /* Event func */

    private void onBackClick(View view) {
        dismiss();
    }

    private void onDecreaseClick(View view) {
        changeQuantity(false);
    }

    private void onIncreaseClick(View view) {
        changeQuantity(true);
    }

    /**
     * stepQuantity is inherited. A null result leaves the field unchanged.
     */
    private void changeQuantity(boolean increase) {
        BigDecimal quantity = stepQuantity(quantityInput.getText().toString(), increase);
        if (quantity == null) {
            return;
        }
        quantityInput.setText(quantity.toPlainString());
    }

    /**
     * The slide-in animation starts before the panel is made visible.
     */
    private void onQuantityClick(View view) {
        showKeyboardPanel();
        keyboardLayout.setVisibility(View.VISIBLE);
    }

    private void onKeyboardHideClick(View view) {
        hideKeyboardPanel();
        keyboardLayout.setVisibility(View.GONE);
    }

    /**
     * Clearing the text goes through the TextWatcher, so the sectioned grid returns only after the
     * 700 ms debounce.
     */
    private void onClearSearchClick(View view) {
        searchInput.setText("");
    }

    private void onToggleDescription(View view) {
        descriptionExpanded = !descriptionExpanded;
        toggleDescriptionSize(descriptionExpanded);
    }

    /**
     * Result path of AddSaleDetailFragment. Both adapters are refreshed because the search list
     * holds the same SaleItem objects as the full list.
     */
    private void onCustomizedAdded(CustomizationChoice group, SaleItem saleItem, DmSaleDetail selected) {

        applyCustomization(group, saleItem, selected);
        itemAdapter.notifyDataSetChanged();
        if (searchAdapter != null) searchAdapter.notifyDataSetChanged();
        updateSubmitButton();
        refreshCart();
    }

    private void onAddItemClick(View view) {
        submitSelection();
    }

    /**
     * Result path of ToppingDetailDialog, handled the same way as an added customization.
     */
    private void onCustomizedUpdated(CustomizationChoice group, SaleItem updated, DmSaleDetail detail) {
        applyCustomization(group, updated, detail);
        itemAdapter.notifyDataSetChanged();
        if (searchAdapter != null) searchAdapter.notifyDataSetChanged();
        updateSubmitButton();
        refreshCart();
    }

    /**
     * Scales the image from its current laid-out size, for example 100 px to 200 px and back to
     * 100 px. Returning to the original size relies on expand and collapse alternating.
     */
    private void toggleDescriptionSize(boolean expanded) {
        if (expanded) {
            descriptionView.setSingleLine(false);
            showMoreIcon.setImageResource(R.drawable.up_des_topping);
            itemImage.getLayoutParams().height = itemImage.getHeight() * 2;
            itemImage.getLayoutParams().width = itemImage.getWidth() * 2;
        } else {
            descriptionView.setSingleLine(true);
            showMoreIcon.setImageResource(R.drawable.down_des_topping);
            itemImage.getLayoutParams().height = itemImage.getHeight() / 2;
            itemImage.getLayoutParams().width = itemImage.getWidth() / 2;
        }
        itemImage.requestLayout();
    }


    /**
     * A tapped item whose hashCode is not in groupByItem only refreshes the adapters and the
     * button. In a single-choice group, the group's selection is cleared, the item gains one, the
     * cart rows of the last selected item id are removed, and a cart row is added or bumped. In a
     * multi-choice group, the group's current total plus one is tested first. For example, two
     * items at 1 each make 3, and only if the group accepts or needs 3 is the tap counted.
     */
    private void onSingleItemClick(SaleItem saleItem) {
        CustomizationChoice group = groupByItem.get(saleItem.hashCode());
        if (group != null) {
            double selectedQty = 0;
            for (SaleItem selectedItem : group.getSaleItems()) {
                selectedQty += selectedItem.getQuantity();
            }
            if (group.isSingleChoice()) {// trương hợp chọn 1;
                group.clearSelection();
                saleItem.setQuantity(saleItem.getQuantity() + 1);
                saleItem.setBaseQuantity(saleItem.getQuantity());
                group.select(saleItem);

                SaleItem previousItem = group.getLastSelected();
                if (previousItem != null) removeCartItem(previousItem);

                group.setLastSelected(saleItem);
                addSelectedItem(saleItem);

            } else {// trường hợp chọn nhiều
                selectedQty++;

                if (group.acceptsQuantity(selectedQty) || group.needsQuantity(selectedQty)) {
                    saleItem.setQuantity(saleItem.getQuantity() + 1);
                    saleItem.setBaseQuantity(saleItem.getQuantity());
                    addSelectedItem(saleItem);
                }
            }
            refreshCart();
        }
        itemAdapter.notifyDataSetChanged();
        if (searchAdapter != null) searchAdapter.notifyDataSetChanged();
        updateSubmitButton();
    }

    /**
     * Single choice forces the quantity to 1 and clears the selection only when a different index
     * is picked. It then drops the previous pick's cart rows before adding this one. Multi choice
     * adds to the cart first, then raises the grid quantity by the detail's quantity.
     */
    private void applyCustomization(CustomizationChoice customisation, SaleItem item, DmSaleDetail newDetail) {
        if (customisation.isSingleChoice()) {
            item.setQuantity(1);
            if (customisation.getSaleItems().indexOf(item) != customisation.getSelectedIndex()) {
                customisation.clearSelection();
            }
            SaleItem previous = customisation.getLastSelected();
            if (previous != null) removeCartItem(previous);
            customisation.select(item);
            customisation.setLastSelected(item);
            addOrUpdateCart(item, newDetail);
        } else {
            addOrUpdateCart(item, newDetail);
            item.setQuantity(item.getQuantity() + newDetail.getQuantity());
        }
    }

    //update
    private void addOrUpdateCart(SaleItem saleItem, DmSaleDetail selected) {
        // A separate cart row is created when the detail has a note, when the item has its own
        // customization options, or when no note-less row with that id exists. Otherwise the
        // quantity merges into the note-less rows. For example, a plain row at 2 plus a plain
        // detail of 1 becomes 3.
        if (!TextUtils.isEmpty(selected.getNote()) || isCustomized(saleItem) || !hasUnnamedMatch(saleItem)) {
            addDetailToCart(saleItem, selected);
        } else {
            mergeCartItem(saleItem, selected);
        }
    }

    private void bindItemHeader() {
        // The header reads "name - price", with the virtual-item label appended to the price for
        // virtual items.
        String price = MoneyFormat.format(menuItem.getPriceFor(orderType));
        if (menuItem.isVirtual()) {
            price += " " + activity.getString(R.string.virtual_item);
        }
        headerText.setText(menuItem.getName() + " - " + price);
        descriptionView.setText(menuItem.getDescription());
        if(!TextUtils.isEmpty(menuItem.getImageUrl())){
            itemImage.setImageURI(menuItem.getImageUrl());
        }
        else{
            itemImage.setActualImageResource(R.drawable.default_square);
        }
        // Without a description, the expand icon, the description block and its divider are all
        // hidden.
        if (!TextUtils.isEmpty(menuItem.getDescription()))
            showMoreIcon.setVisibility(View.VISIBLE);
        else {
            showMoreIcon.setVisibility(View.GONE);
            descriptionLayout.setVisibility(View.GONE);
            descriptionLine.setVisibility(View.GONE);
        }
        moreButton.setText(App.getInstance().getResourceText(R.string.add));
        setupInputField( quantityInput);
        descriptionView.setText(menuItem.getDescription());
        // The on-screen keys feed the quantity field through showKeyboardFor. The device config
        // decides whether the keyboard is enabled.
        keyboard.setOnKeyListener(position -> showKeyboardFor(position));
        if (App.getInstance().getDevice().getConfig().isEnableKeyboardDecimal()) {
            keyboard.setKeyboardEnabled(true);
        }
        else {
            keyboard.setKeyboardEnabled(false);
        }
    }

    private void showKeyboardFor(int position) {
        // Keys are applied only while the quantity field is focusable.
        if (quantityInput.isFocusable()) {
            keyboard.applyKey(quantityInput, position);
        }
    }

    private void hideKeyboard() {
        Utilities.hideSoftKeyboard(quantityInput, activity);
    }

    /**
     * Non-combo path, where options carry only item ids. Items are resolved through the repository
     * using the order-timeframe setting, and each resolved item is indexed under itemId + option
     * hashCode. The options then receive those items.
     */
    private void loadCustomizations() {
        ArrayList<CustomizationOption> customizationOptions = menuItem.getCustomization().getOptions();
        for (int i = 0; i < customizationOptions.size(); i++) {
            CustomizationOption customization = customizationOptions.get(i);
            ArrayList<String> itemIds = customization.getItemIds();
            ArrayList<MenuItem2> items = itemRepository.getItemsByIds(session.isConfigOrderTimeframe(), itemIds);
            long customizationKey = customization.hashCode();
            if (items != null) {
                for (MenuItem2 item : items) {
                    String keyItem = item.getItemId() + customizationKey;
                    itemLookup.put(keyItem, item);
                }
                customization.setItems(items);
                customizations.add(customization);
            }
        }
    }

    //combo topping
    private void loadCustomizationsFromDb() {
        // Combo path, where options already hold item objects indexed by indexCustomizationItems.
        // Fresh rows fetched by id copy their select mode and a link onto the indexed objects.
        // Their base price fills in only where the price is still PRICE_UNSET.
        ArrayList<CustomizationOption> comboChoices = menuItem.getCustomization().getOptions();
        for (CustomizationOption comboChoice : comboChoices) {
            ArrayList<String> itemIds = new ArrayList<>();
            for (MenuItem2 item : comboChoice.getItems()) {
                itemIds.add(item.getItemId());
            }
            long customizationKey = comboChoice.hashCode();
            ArrayList<MenuItem2> items = itemRepository.getItemsByIds(session.isConfigOrderTimeframe(), itemIds);
            if (items != null) {
                for (MenuItem2 item : items) {
                    String key = item.getItemId() + customizationKey;
                    MenuItem2 model = itemLookup.get(key);
                    if (model != null) {
                        model.setSelectMode(item.getSelectMode());
                        model.setLinkedItem(item);
                        if (model.getPrice() == MenuItem2.PRICE_UNSET) {
                            model.setPrice(item.getBasePrice());
                            model.setBasePrice(item.getBasePrice());
                        }
                    }
                }
            }
        }
        // Unlike the non-combo path, every option is added here, whether or not the repository
        // returned anything.
        customizations.addAll(comboChoices);
    }


    private void registerBroadcastReceiver() {
        receiver = new DialogEditReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("DIALOG_SINGLE_EDIT");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, intentFilter);
    }

    /**
     * Used for items without their own customization options and whose select mode is not 1. A
     * missing group means nothing opens.
     */
    private void openCustomizeDialog(MenuItem2 model, SaleItem saleItem) {
        CustomizationChoice group = groupByItem.get(saleItem.hashCode());
        if (group == null) return;
        AddSaleDetailFragment.newInstance(model, group, this.orderType, selected -> {
            onCustomizedAdded(group, saleItem, selected);
        }).show(activity.getSupportFragmentManager(), TAG);
    }

    private void broadcastDialogAction() {
        Intent intent = new Intent();
        intent.setAction("DIALOG_SINGLE_EDIT");
        App.getInstance().dispatchLocalIntent(intent);
    }

    /**
     * Any exception from unregistering is swallowed, so a failure here does not stop onDismiss.
     */
    private void unregisterBroadcastReceiver() {
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
            DebugLog.logDebug(TAG, "unRegistMainBroadCast");
        } catch (Exception ignored) {
        }
    }

    /**
     * Called with the finished detail on submit. For a virtual item it is called once per selected
     * topping instead of once for the main item.
     */
    public interface DetailCallback {
        void onDetailCreated(DmSaleDetail dmSaleDetail);
    }

    /**
     * Each section's position is the count of items already added, so options with 2 and 3 items
     * give headers at 0 and 2. Each option becomes a CustomizationChoice that copies its min, max
     * and name. Each item becomes a SaleItem tagged with the option's hashCode text, which matches
     * the itemLookup key. groupByItem is not cleared here, only added to.
     */
    private void buildToppingSections() {
        sections = new ArrayList<>();
        allSaleItems.clear();
        customizationGroups.clear();
        int position = 0;
        for (CustomizationOption customization : customizations) {
            sections.add(new HeaderSectionAdapter.Section(
                    position,
                    customization.getName(),
                    buildSelectionHint(customization.getMinQuantity(), customization.getMaxQuantity())
            ));

            CustomizationChoice customisation = new CustomizationChoice();
            customisation.setMinQuantity(customization.getMinQuantity());
            customisation.setMaxQuantity(customization.getMaxQuantity());
            customisation.setName(customization.getName());
            ArrayList<MenuItem2> items = customization.getItems();
            String code = customization.hashCode() + "";
            customizationGroups.add(customisation);
            for (MenuItem2 item : items) {
                SaleItem saleItem = SaleHelper.toSaleItem(item, this.orderType, activity);
                saleItem.setGroupKey(code);
                allSaleItems.add(saleItem);
                customisation.getSaleItems().add(saleItem);
                position++;
                groupByItem.put(saleItem.hashCode(), customisation);

            }
            // Runs per group, after all of that group's items exist, because the quantity rules
            // depend on the group size.
            applyQuantityRules(customisation);
        }
    }

    private void initData() {
        // Both containers are cleared so that a second call does not duplicate options or keep
        // stale keys.
        customizations.clear();
        itemLookup.clear();
        if (menuItem.isCombo()) {
            indexCustomizationItems();
            loadCustomizationsFromDb();
        } else {
            loadCustomizations();
        }

    }

    /**
     * Indexes the combo options' own item objects, which loadCustomizationsFromDb then updates in
     * place.
     */
    private void indexCustomizationItems() {
        ArrayList<CustomizationOption> customizationOptions = menuItem.getCustomization().getOptions();
        for (CustomizationOption customization : customizationOptions) {
            long customizationKey = customization.hashCode();
            ArrayList<MenuItem2> items = customization.getItems();
            for (MenuItem2 item : items) {
                String key = item.getItemId() + customizationKey;
                itemLookup.put(key, item);
            }
        }
    }

    private void setupListeners() {
        backButton.setOnClickListener(v -> onBackClick(v));
        downButton.setOnClickListener(v -> onDecreaseClick(v));
        upButton.setOnClickListener(v -> onIncreaseClick(v));
        quantityInput.setOnClickListener(v -> onQuantityClick(v));
        keyboardLayout.setOnClickListener(v -> onKeyboardHideClick(v));
        searchInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(final Editable s) {
                onSearchTextChanged(s.toString());
            }

            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }
        });
        closeSearch.setOnClickListener(v -> onClearSearchClick(v));
        showMoreIcon.setOnClickListener(v -> onToggleDescription(v));
    }

    private void setupToppingAdapter() {
        // Rebuilt on every call. Taps go to ToppingDetailDialog when the item has its own
        // customization options, are counted directly when its select mode is 1, and otherwise
        // open AddSaleDetailFragment.
        itemAdapter = new SaleListAdapter(activity, allSaleItems, saleItem -> {
            String searchKey = saleItem.getItemId() + saleItem.getGroupKey();
            MenuItem2 model = itemLookup.get(searchKey);
            DebugLog.logDebug(TAG, "map item " + model + "/ " + searchKey);
            if (model != null && model.getCustomization() != null && model.getCustomization().getOptions() != null) {
                openEditDialog(model, saleItem);
            } else {
                if(model.getSelectMode() == 1){
                    onSingleItemClick(saleItem);
                }
                else {
                    openCustomizeDialog(model, saleItem);
                }
            }
        });
        HeaderSectionAdapter.Section[] sectionArray = new HeaderSectionAdapter.Section[sections.size()];
        // Wraps itemAdapter and inserts the section headers at their recorded positions.
        HeaderSectionAdapter adapter = new HeaderSectionAdapter(getActivity(),
                R.layout.section_header_topping, R.id.name, toppingList, itemAdapter);
        adapter.setSections(sections.toArray(sectionArray));
        toppingList.setAdapter(adapter);
        itemAdapter.notifyDataSetChanged();
    }

    private void setupSearchAdapter() {
        // Restarts from every item on each run. The filter below narrows the list, and the same
        // tap routing as the sectioned grid applies.
        filteredItems.clear();
        filteredItems.addAll(allSaleItems);
        // A plain grid replaces the sectioned layout while searching, since the search list has no
        // headers.
        toppingList.setLayoutManager(new GridLayoutManager(activity, spanCount));
        searchAdapter = new SaleListAdapter(activity, filteredItems, saleItem -> {
            String searchKey = saleItem.getItemId() + saleItem.getGroupKey();
            MenuItem2 model = itemLookup.get(searchKey);
            DebugLog.logDebug(TAG, "map item " + model + "/ " + searchKey);
            if (model != null && model.getCustomization() != null && model.getCustomization().getOptions() != null) {
                openEditDialog(model, saleItem);
            } else {
                if(model.getSelectMode() == 1){
                    onSingleItemClick(saleItem);
                }
                else {
                    openCustomizeDialog(model, saleItem);
                }
            }
        });
        toppingList.setAdapter(searchAdapter);
        searchAdapter.notifyDataSetChanged();
    }


    /**
     * The first argument is the group minimum. For example, 0 and 0 give an empty hint, 0 and 4
     * give "at most 4", 2 and 2 give "must choose 2", 1 and 3 give "from 1 to 3", and 2 and 0 give
     * "at least 2". A minimum above a non-zero maximum, such as 3 and 2, matches no branch and
     * gives an empty string.
     */
    private String buildSelectionHint(int defaultQuantity, int maxQuantity) {
        String placeholder = "";
        if (defaultQuantity == 0 && maxQuantity == 0) {
        } else if (defaultQuantity == 0 && maxQuantity > 0) {
            placeholder = App.getInstance().getResourceText(R.string.choose) + " " + App.getInstance().getResourceText(R.string.max) + " " + maxQuantity + " " + App.getInstance().getResourceText(R.string.item);

        } else if (defaultQuantity > 0 && defaultQuantity == maxQuantity) {
            placeholder = App.getInstance().getResourceText(R.string.must_choose) + " " + defaultQuantity + " " + App.getInstance().getResourceText(R.string.item);
        } else if (defaultQuantity > 0 && defaultQuantity < maxQuantity) {
            placeholder = App.getInstance().getResourceText(R.string.choose) + " " + App.getInstance().getResourceText(R.string.from) + " " + defaultQuantity + " " + App.getInstance().getResourceText(R.string.to) + " " + maxQuantity + " " + App.getInstance().getResourceText(R.string.item);
        } else if (defaultQuantity > 0 && maxQuantity == 0) {
            placeholder = App.getInstance().getResourceText(R.string.choose) + " " + App.getInstance().getResourceText(R.string.min) + " " + defaultQuantity + " " + App.getInstance().getResourceText(R.string.item);
        }
        return placeholder;
    }

    
    /**
     * Redraws every row from cartItems. Deleting a row first lowers the grid quantity, then
     * removes the row and redraws. Selecting a row opens the note editor for it.
     */
    private void refreshCart() {
        cartLayout.removeAllViews();
        for (int i = 0; i < cartItems.size(); i++) {
            CartToppingQuantityHolder holder = new CartToppingQuantityHolder(activity, new CartToppingQuantityHolder.CartToppingQuantityListener() {
                @Override
                public void onDelete(SaleItem saleItem) {
                    decreaseSaleItem(saleItem);
                    cartItems.remove(saleItem);
                    refreshCart();
                }

                @Override
                public void onSelect(SaleItem saleItem) {
                    editNote(saleItem, saleItem.getNote());
                }
            });

            holder.inflate(i, null, null, layoutInflater);
            holder.bind(cartItems.get(i));
            cartLayout.addView(holder.getView());
        }
    }

    private void decreaseSaleItem(SaleItem saleItem) {
        // Every grid item with the row's id is lowered, since one id can appear in several groups.
        // The result is clamped at 0, so a grid 3 minus a row 2 gives 1, and a grid 3 minus a row
        // 5 gives 0.
        for (SaleItem item : allSaleItems) {
            if (saleItem.getItemId().equals(item.getItemId())) {
                double newQuantity = item.getQuantity() - saleItem.getQuantity();
                if (newQuantity < 0) newQuantity = 0;
                item.setQuantity(newQuantity);
            }
        }
        updateSubmitButton();
        itemAdapter.notifyDataSetChanged();
        if (searchAdapter != null) searchAdapter.notifyDataSetChanged();
    }

    //edit do combo
    private void openEditDialog(MenuItem2 model, SaleItem saleItem) {
        // Used for items that have their own customization options. A missing group means nothing
        // opens.
        CustomizationChoice group = groupByItem.get(saleItem.hashCode());
        if (group == null) return;
        ToppingDetailDialog.newInstance(model, group, this.orderType, selected -> {
            onCustomizedUpdated(group, saleItem, selected);
        }).show(activity.getSupportFragmentManager(), TAG);
    }

    /**
     * Derives the cart from grid quantities, making one copy per item above 0. It replaces any
     * existing rows, including their notes. applyQuantityRules calls it so that preset quantities
     * show up in the cart.
     */
    private void rebuildCart() {
        cartItems.clear();
        for (SaleItem saleItem : allSaleItems) {
            if (saleItem.getQuantity() > 0) {
                SaleItem item = SaleHelper.copySaleItem(saleItem);
                cartItems.add(item);
            }
        }
        refreshCart();
        updateSubmitButton();
    }

    private void removeCartItem(SaleItem saleItem) {
        int index = 0;
        // Removes every row with the id. Stepping the index back after a removal re-checks the row
        // that shifted into the freed slot.
        for (index = 0; index < cartItems.size(); index++) {
            if (cartItems.get(index).getItemId().equals(saleItem.getItemId())) {
                cartItems.remove(index);
                index--;
            }
        }
    }

    /**
     * True when a row with the same id and no note exists, which is the row mergeCartItem can add
     * to.
     */
    private boolean hasUnnamedMatch(SaleItem item) {
        for (SaleItem saleItem : cartItems) {
            if (saleItem.getItemId().equals(item.getItemId()) && TextUtils.isEmpty(saleItem.getNote())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The new row takes the detail's sub-items, quantity and note, so it stays separate from plain
     * rows of the same item.
     */
    private void addDetailToCart(SaleItem saleItem, DmSaleDetail detail) {
        SaleItem item = SaleHelper.copySaleItem(saleItem);
        item.setChildren(detail.getSubItems());
        item.setQuantity(detail.getQuantity());
        item.setBaseQuantity(detail.getQuantity());
        item.setNote(detail.getNote());
        cartItems.add(item);
    }

    private boolean containsItemCode(SaleItem saleItem) {
        for (SaleItem item : cartItems) {
            if (item.getItemId().equals(saleItem.getItemId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Raises every row with the id by one, including rows that carry notes.
     */
    private void incrementCartItem(SaleItem saleItem) {
        for (SaleItem item : cartItems) {
            if (item.getItemId().equals(saleItem.getItemId())) {
                item.setQuantity(item.getQuantity() + 1);
                item.setBaseQuantity(item.getQuantity());
            }
        }
    }

    /**
     * True when the source item has customization options. Such items are skipped by the quantity
     * presets and always get their own cart row.
     */
    private boolean isCustomized(SaleItem item) {
        String key = item.getItemId() + item.getGroupKey();
        MenuItem2 mapped = itemLookup.get(key);
        return mapped != null && mapped.getCustomization() != null && mapped.getCustomization().getOptions() != null;
    }

    /**
     * A new row starts at quantity 1, whatever the grid quantity is.
     */
    private void addSelectedItem(SaleItem saleItem) {
        if (containsItemCode(saleItem)) {
            incrementCartItem(saleItem);
        } else {
            SaleItem item = SaleHelper.copySaleItem(saleItem);
            item.setQuantity(1);
            item.setBaseQuantity(1);
            cartItems.add(item);
        }
    }

    private void updateSubmitButton() {
        // Dimmed and disabled together, so a half-filled selection cannot be submitted.
        if (allGroupsValid()) {
            moreButton.setAlpha(1.0f);
            moreButton.setEnabled(true);
        } else {
            moreButton.setAlpha(0.5f);
            moreButton.setEnabled(false);
        }
    }

    private boolean allGroupsValid() {
        // With no groups, the loop is skipped and the selection counts as valid.
        for (CustomizationChoice group : customizationGroups) {
            if (!group.isSatisfied()) return false;
        }
        DebugLog.logDebug(TAG, "Check 1.2 Done True");
        return true;
    }

    /**
     * Presets quantities only when min equals max, both are non-zero, and the group has no more
     * items than min. Equal counts set each item to 1. Fewer items share min evenly, with the
     * remainder on the last item; for example, min 7 over 3 items gives 2, 2, 3, and min 6 gives 2
     * each. Customized items are skipped.
     */
    private void applyQuantityRules(CustomizationChoice group) {
        int size = group.getSaleItems().size();
        if (size == 0) return;// quan trọng là size

        // Empty groups and groups with either bound at 0 return before rebuildCart.
        if (group.getMinQuantity() == 0 || group.getMaxQuantity() == 0) return;
        // preselect quantities when the group requires an exact count
        if (group.getMaxQuantity() == group.getMinQuantity() && group.getMinQuantity() >= size) {
            if (size == group.getMinQuantity()) {
                for (SaleItem saleItem : group.getSaleItems()) {
                    if (isCustomized(saleItem)) continue;
                    saleItem.setQuantity(1);
                    saleItem.setBaseQuantity(saleItem.getQuantity());
                }

            } else if (size < group.getMinQuantity()) {
                if (group.getMinQuantity() % size == 0) {
                    int maxQty = group.getMinQuantity() / size;
                    for (SaleItem saleItem : group.getSaleItems()) {
                        if (isCustomized(saleItem)) continue;
                        saleItem.setQuantity(maxQty);
                        saleItem.setBaseQuantity(saleItem.getQuantity());
                    }
                } else {
                    int maxQty = group.getMinQuantity() / size;
                    int mod = group.getMinQuantity() % size;
                    // the remainder goes to the last item
                    for (int i = 0; i < size; i++) {
                        SaleItem saleItem = group.getSaleItems().get(i);
                        if (isCustomized(saleItem)) continue;
                        saleItem.setQuantity(maxQty);
                        saleItem.setBaseQuantity(saleItem.getQuantity());
                        if (i == size - 1) {
                            saleItem.setQuantity(maxQty + mod);
                            saleItem.setBaseQuantity(saleItem.getQuantity());
                        }
                    }
                }
            }
        }
        // Also reached when min is below the group size, so the cart is rebuilt even when no
        // preset was applied.
        rebuildCart();
    }

    private void submitSelection() {
        String quantityStr = quantityInput.getText().toString();
        // An empty quantity field or a missing listener closes the dialog without producing a
        // detail.
        if (listener == null || TextUtils.isEmpty(quantityStr)) {
            dismiss();
            return;
        }
        DmSaleDetail mainDetail = SaleHelper.createSaleDetail(menuItem, orderType);
        mainDetail.setQuantity(Double.parseDouble(quantityStr));
        mainDetail.setNote(noteInput.getText().toString().trim());
        ArrayList<SaleItem> toppings = mainDetail.getSubItems();
        String comboKey = "";
        if (menuItem.isCombo()) {
            // The key is built from the item id and the detail's hashCode. It is stamped on the
            // detail, each topping and each topping's children, so combo parts can be tied back
            // together.
            comboKey = Utilities.buildKey(menuItem.getItemId(), mainDetail.hashCode() + "");
            mainDetail.setComboKey(comboKey);
            mainDetail.setItemType("CB"); // Combo
            mainDetail.setPromotionId(menuItem.getPromotionId());
        }
        for (SaleItem saleItem : cartItems) {
            if (saleItem.getQuantity() > 0) {
                saleItem.setQuantity(saleItem.getQuantity());
                saleItem.setComboKey(comboKey);
                saleItem.setPromotionId(menuItem.getPromotionId());
                // The group tag only connects grid items to itemLookup, so it is cleared before
                // the row leaves this dialog.
                saleItem.setGroupKey(null);//khong phu thuoc vao nua
                toppings.add(saleItem);
                for (SaleItem child : saleItem.getChildren()) {
                    child.setComboKey(comboKey);
                    child.setPromotionId(menuItem.getPromotionId());
                }
            }
        }
        // Totals are recomputed after the toppings are attached, so they include them.
        mainDetail.updateTotals();
        // A virtual item is not sent itself. Each topping becomes its own detail carrying that
        // topping's children.
        if (menuItem.isVirtual()) {
            for (SaleItem topping : mainDetail.getSubItems()) {
                DmSaleDetail detail = SaleHelper.toSaleDetail(topping);
                detail.getSubItems().addAll(topping.getChildren());
                listener.onDetailCreated(detail);
            }
        } else {
            listener.onDetailCreated(mainDetail);
        }
        dismiss();
    }

    private void showKeyboardPanel() {
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.slide_in_bottom);
        keyboardLayout.startAnimation(animation);
    }

    private void hideKeyboardPanel() {
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.slide_out_top);
        keyboardLayout.startAnimation(animation);
    }

    private class DialogEditReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Any exception from dismiss is ignored.
                dismiss();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Adds the detail's quantity to every note-less row with the id. For example, a row at 1 plus
     * a detail of 2 becomes 3.
     */
    private void mergeCartItem(SaleItem saleItem, DmSaleDetail detail) {
        for (SaleItem item : cartItems) {
            if (item.getItemId().equals(saleItem.getItemId()) && TextUtils.isEmpty(item.getNote())) {
                item.setQuantity(item.getQuantity() + detail.getQuantity());
                item.setBaseQuantity( item.getQuantity());
            }
        }
    }

    private void editNote(SaleItem saleItem, String currentNote) {
        InputNoteDialog dialog = new InputNoteDialog(activity) {
            @Override
            public void onIconClick() {
                dismiss();
            }

            @Override
            public void onSubmit(String note) {
                // The note is written onto the cart row, which is the object submitSelection later
                // sends, and the cart is redrawn to show it.
                saleItem.setNote(note);
                refreshCart();
                dismiss();
            }
        };
        dialog.show();
    }

}
