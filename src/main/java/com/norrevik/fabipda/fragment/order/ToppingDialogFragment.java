/*
 * Shows a dialog where the user picks customization entries (toppings or combo parts) for one menu
 * item, sets a quantity and a note, and hands a finished DmSaleDetail to a callback. The factory
 * sets the item, parent choice group, sale id and callback. Then onCreate loads the repository and
 * config, onCreateView binds the views, and onViewCreated runs loading, header binding, listener
 * setup, group building and adapter setup in that order, each step reading what the one before
 * filled. Every option becomes a header section with one SaleItem per member item. Those entries
 * sit in one list shared by the sectioned adapter and the search adapter, and a map from each
 * entry's hash code to its per-group choice lets taps enforce that group's limits. Tapping or
 * removing an entry re-checks every group to enable or dim the Add button, which builds the detail
 * from all entries with a positive quantity.
 */
package com.norrevik.fabipda.fragment.order;

import android.app.Dialog;
import android.content.DialogInterface;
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
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.adapter.SaleItemAdapter;
import com.norrevik.fabipda.adapter.item.HeaderSectionAdapter;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.customview.NumberKeyboard;
import com.norrevik.fabipda.database.ItemDatabase;
import com.norrevik.fabipda.fragment.dialog.BaseDialog;
import com.norrevik.fabipda.holder.ToppingViewHolder;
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
import java.util.Iterator;
import java.util.Map;

public class ToppingDialogFragment extends BaseDialog {

    /**
     * Log tag passed to every DebugLog call in this class.
     */
    protected static final String TAG = "com.norrevik.fabipda.fragment.order.i2";

    private View rootView;
    private TextView headerText10;
    private ImageView backButton;
    private RecyclerView toppingList;
    private SaleItemAdapter saleAdapter;
    private View upButton;
    private View downButton;
    private EditText quantityInput;
    /**
     * Receives the built detail; when null, Add only dismisses the dialog.
     */
    private ToppingSelectListener listener;
    /**
     * Menu item being customized; a null item makes onViewCreated dismiss at once.
     */
    private MenuItem2 item;
    /**
     * Parent choice group supplied by the caller; its current quantities and max feed
     * initQuantities, checkParentQuantity and updateUpButton.
     */
    private CustomizationChoice group;

    private ItemDatabase repository;
    private EditText searchInput;
    private View closeButton12;
    /**
     * Options filled by loadSelections and turned into sections and entries by buildGroups.
     */
    private ArrayList toppingGroups;
    private Handler handler;
    /**
     * Keyed by a SaleItem's hashCode (boxed), valued by the CustomizationChoice built for that
     * entry's option, so a tapped entry can find its group's limits.
     */
    private Map itemGroupMap;
    /**
     * One CustomizationChoice per option, in option order; checkAllGroups requires every one of
     * them to be valid.
     */
    private ArrayList groupSelections;
    /**
     * Section headers, each starting at the flat position of its option's first entry.
     */
    private ArrayList sectionItems;
    /**
     * Stays null until the first non-empty search, which is why onItemClicked checks it before
     * refreshing.
     */
    private SaleItemAdapter searchAdapter;
    private DeviceConfig settings;
    private EditText noteInput;
    private SimpleDraweeView image;
    private ImageView showMoreButton;
    private View keyboardLayout;
    private TextView descText;
    /**
     * Flat list of every entry across all options; the same objects also sit in their group's
     * choice, so a quantity set through either is seen by both.
     */
    private ArrayList saleItems;
    private View descLayout;
    private View descLine;
    /**
     * Grid columns; the constructor's 2 is raised to 3 in onCreate before any grid is built.
     */
    private int spanCount;
    private int minimumCount;
    /**
     * Room left in the parent group: its max minus the quantity already there, e.g. max 5 with 2
     * already chosen gives 3.
     */
    private int maximumCount;
    /**
     * Passed to price lookup and to entry and detail creation so both use the same sale source.
     */
    private String saleId;
    /**
     * Copy of saleItems holding the same entry objects, handed to the search adapter and filtered
     * in place.
     */
    private ArrayList filteredItems;
    private boolean descExpanded;
    /**
     * Last search text, read by searchRunnable when the debounce delay ends.
     */
    public String searchText;
    private View searchContainer;

    /**
     * Values go into fields, not an arguments Bundle; an instance the framework builds through the
     * no-argument constructor has a null item and dismisses itself in onViewCreated.
     */
    public static ToppingDialogFragment newInstance(MenuItem2 item, CustomizationChoice group, String id, ToppingSelectListener listener) {
        ToppingDialogFragment fragment = new ToppingDialogFragment();
        fragment.item = item;
        fragment.group = group;
        fragment.saleId = id;
        fragment.listener = listener;
        return fragment;
    }

    /**
     * A parent group max of 0 means the parent quantity has no upper limit, as updateUpButton reads
     * it.
     */
    public ToppingDialogFragment() {
        // Defaults hold until newInstance and onCreate run: empty sale id, a min of 1, and
        // maximumCount 0 until initQuantities computes it.
        toppingGroups = new ArrayList();
        itemGroupMap = new HashMap();
        groupSelections = new ArrayList();
        saleItems = new ArrayList();
        spanCount = 2;
        minimumCount = 1;
        maximumCount = 0;
        saleId = "";
        filteredItems = new ArrayList();
        descExpanded = false;
        searchText = "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        repository = ItemDatabase.getInstance(activity);
        settings = App.getInstance().getDevice().getDeviceConfig();
        // Must be set before onCreateView creates the GridLayoutManager.
        spanCount = 3;
        // The no-argument Handler binds to the Looper of the thread running onCreate, so debounced
        // searches run on that thread.
        handler = new Handler();
        // Without a parent group, maximumCount stays at its default of 0.
        if (group != null) {
            initQuantities();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        // getLayoutId reads settings, so onCreate must already have run.
        rootView = inflater.inflate(getLayoutId(), null);
        headerText10 = (TextView) rootView.findViewById(R.id.header_text);
        backButton = (ImageView) rootView.findViewById(R.id.btn_icon1);
        moreButton = (TextView) rootView.findViewById(R.id.add_item);
        toppingList = (RecyclerView) rootView.findViewById(R.id.list_topping);
        toppingList.setLayoutManager(new GridLayoutManager(activity, spanCount));
        upButton = rootView.findViewById(R.id.up);
        downButton = rootView.findViewById(R.id.down);
        quantityInput = (EditText) rootView.findViewById(R.id.quantity);
        // Posted so the soft keyboard is hidden only after the view is attached.
        quantityInput.post(() -> hideKeyboard());
        moreButton.setOnClickListener(view -> onAddClicked(view));
        parentView = rootView.findViewById(R.id.parent);
        noteInput = (EditText) rootView.findViewById(R.id.note);
        noteInput.clearFocus();
        keyboardLayout = rootView.findViewById(R.id.layout_keybroad);
        // Its number listener and decimal mode are set later in bindHeader.
        keyboard = new NumberKeyboard(rootView.findViewById(R.id.number_keyboard));
        attachTouchListeners(parentView);
        rootView.findViewById(R.id.include7).setBackgroundColor(getResources().getColor(R.color.gray_3));
        searchInput = (EditText) rootView.findViewById(R.id.text_search);
        closeButton12 = rootView.findViewById(R.id.close);
        image = (SimpleDraweeView) rootView.findViewById(R.id.image);
        showMoreButton = (ImageView) rootView.findViewById(R.id.showmore_des);
        descText = (TextView) rootView.findViewById(R.id.des);
        descLayout = rootView.findViewById(R.id.layout_des);
        descLine = rootView.findViewById(R.id.line_des);
        searchContainer = rootView.findViewById(R.id.search);
        return rootView;
    }

    /**
     * Picks the full-screen phone layout or the side-panel tablet layout from the device config.
     */
    protected int getLayoutId() {
        int dialogResId;
        if (settings.isEnableUiPhone()) {
            dialogResId = R.layout.fragment_topping_des_phone;
        } else {
            dialogResId = R.layout.fragment_topping_des;
        }
        return dialogResId;
    }

    @Override
    public void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);
        if (item == null) {
            dismiss();
            return;
        }
        loadSelections();
        bindHeader();
        setupListeners();
        buildGroups();
        setupAdapter();
        updateAddButton();
    }

    @Override
    public Dialog onCreateDialog(Bundle state) {
        Dialog dialog;
        dialog = super.onCreateDialog(state);
        // Feature id 1 is Window.FEATURE_NO_TITLE; a window feature must be requested before
        // content is set, which is why this runs while the dialog is created.
        dialog.getWindow().requestFeature(1);
        dialog.getWindow().getAttributes().windowAnimations = R.style.animation_subtoping;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.translucent_dark)));
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            boolean phoneUi = settings.isEnableUiPhone();
            Window window = dialog.getWindow();
            if (phoneUi) {
                // -1 is MATCH_PARENT, so the phone UI fills the screen; otherwise width wraps
                // content (-2) and height fills.
                window.setLayout(-1, -1);
            } else {
                window.setLayout(-2, -1);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Utilities.hideKeyboard(rootView, activity);
        // Drops a pending search so it cannot rebuild adapters after the dialog is gone.
        handler.removeCallbacks(searchRunnable);
    }

    /**
     * Clearing first lets a second call rebuild without duplicates. Combo items keep their options
     * as given. Other items have each option's item ids resolved through the repository, and an
     * option whose lookup returns null is left out.
     */
    private void loadSelections() {
        toppingGroups.clear();
        ArrayList groups;
        ArrayList itemsById;

        if (item.isCombo()) {
            // combo sale
            toppingGroups.addAll(item.getCustomizations().getOptions());
            DebugLog.logDebug(TAG, "Debug message");

        } else {
            groups = item.getCustomizations().getOptions();

            for (int i = 0; i < groups.size(); i++) {
                CustomizationOption option = (CustomizationOption) groups.get(i);
                ArrayList identifiers = option.getItemIds();

                // The order time-frame flag from the config is passed to the lookup together with
                // the ids.
                itemsById = repository.getItemsByIds(settings.isConfigOrderTimeframe(), identifiers);
                if (itemsById != null) {
                    option.setItems(itemsById);
                    toppingGroups.add(option);
                }
            }

        }
        // The note field is hidden unless order config is enabled; confirmSelection still reads
        // it, as an empty string.
        if (!App.getInstance().getDevice().getDeviceConfig().isConfigOrder()) {
            noteInput.setVisibility(View.GONE);
        }
    }

    /**
     * Quantity text that does not parse as a number leaves the dialog open. Only toppings with a quantity above zero go into
     * the detail, and the dialog is dismissed even when there is no listener.
     */
    private void confirmSelection() {
        String countStr = quantityInput.getText().toString();
        if (listener != null) {
            double countValue;
            try {
                countValue = Double.parseDouble(countStr);
            } catch (NumberFormatException ex) {
                return;
            }
            // A fresh detail is built on every confirm, so repeated taps never share toppings.
            DmSaleDetail detail = SaleHelper.createDetailForItem(item, saleId);
            detail.setQuantity(countValue);
            detail.setNote(noteInput.getText().toString().trim());
            ArrayList toppings = detail.ensureToppings();

            String packageId = "";
            // For a combo, the package id joins the item id with this detail's hash code, tying
            // the detail and its toppings together; non-combo items keep the empty id.
            if (item.isCombo()) {
                packageId = Utilities.joinWithAsterisk(item.getItemId(), detail.hashCode() + "");
                detail.setPackageId(packageId);
                detail.setPromotionId(item.getPromotionId());
            }

            for (Iterator iterator1 = saleItems.iterator(); iterator1.hasNext(); ) {
                SaleItem sale = (SaleItem) iterator1.next();
                if (sale.getQuantity() > 0) {
                    sale.setQuantity(sale.getQuantity());
                    // Every chosen entry gets the package id (empty for non-combo) and the parent
                    // item's promotion id.
                    sale.setPackageId(packageId);
                    sale.setPromotionId(item.getPromotionId());
                    toppings.add(sale);
                }
            }

            // Called only after all toppings are added, so the amounts include them.
            detail.updateItemAmounts();
            listener.onSelected(detail);
        }
        dismiss();
    }

    /**
     * Fills the header as "name - price", adding the virtual-item label when it applies. It shows
     * the thumbnail or a default image and hides the description controls when there is no
     * description. It also wires the number keyboard.
     */
    private void bindHeader() {
        ToppingDialogFragment this2;
        String priceStr;
        this2 = this;
        priceStr = MoneyFormat.formatCurrency(item.getPriceForSource(saleId));
        if (item.isVirtualItem()) {
            priceStr = priceStr + " " + activity.getString(R.string.virtual_item);
        }

        headerText10.setText(item.getItemName() + " - " + priceStr);
        descText.setText(item.getDescription());
        if (!TextUtils.isEmpty(item.getThumbImagePath())) {
            image.setImageURI(item.getThumbImagePath());
        } else {
            image.setActualImageResource(R.drawable.default_square);
        }

        if (!TextUtils.isEmpty(item.getDescription())) {
            showMoreButton.setVisibility(View.VISIBLE);
        } else {
            showMoreButton.setVisibility(View.GONE);
            descLayout.setVisibility(View.GONE);
            descLine.setVisibility(View.GONE);
        }
        backButton.setImageResource(R.drawable.back);
        moreButton.setText(App.getInstance().getResourceText(R.string.add));
        // Digit presses go to showKeyboard, which writes to the quantity field only while that
        // field is focusable.
        keyboard.setOnNumberListener(value -> this2.showKeyboard(value));
        boolean enbled = App.getInstance().getDevice().getDeviceConfig().isEnableKeyboardDecimal();
        keyboard.setDecimalEnabled(enbled);
    }

    /**
     * Rebuilds sections, choices and entries from toppingGroups. For example, options A with 2
     * items and B with 3 items give headers at positions 0 and 2 and five entries in saleItems.
     */
    private void buildGroups() {
        sectionItems = new ArrayList();
        groupSelections.clear();
        saleItems.clear();
        // running item count, used as the position of each section header
        int i = 0;
        for (Iterator g = toppingGroups.iterator(); g.hasNext(); ) {
            CustomizationOption o = (CustomizationOption) g.next();
            sectionItems.add(new HeaderSectionAdapter.Section(i, o.getName(), buildLimitText(o.getMinPermitted(), o.getMaxPermitted())));
            // A fresh choice per option copies its name and limits and collects that option's
            // entries, so tap checks never touch the option itself.
            CustomizationChoice v = new CustomizationChoice();
            v.setMinPermitted(o.getMinPermitted());
            v.setMaxPermitted(o.getMaxPermitted());
            v.setName(o.getName());
            ArrayList m = o.getItems();
            groupSelections.add(v);
            MenuItem2 itemData = null;
            SaleItem sale = null;
            for (Iterator iterator = m.iterator(); iterator.hasNext(); ) {
                itemData = (MenuItem2) iterator.next();
                sale = SaleHelper.createEntryForItem(itemData, saleId, activity);
                saleItems.add(sale);
                v.getItems().add(sale);
                i++;
                // The hash-code key is what onItemClicked uses to find this entry's group again.
                itemGroupMap.put(sale.hashCode(), v);

            }
            // Runs only after all of this option's entries are added, since it divides by the
            // entry count.
            autoChoose(v);
        }
        // With no entries at all, there is nothing to search, so the search bar is hidden.
        if (saleItems.isEmpty()) {
            searchContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Sums the parent group's current quantities and stores the room left under its max, cast to
     * int. For example, max 5 with quantities 1.5 and 1 gives 5 - 2.5 = 2.5, stored as 2. A max of
     * 0 leaves maximumCount at 0.
     */
    private void initQuantities() {
        double currentQty = 0.0;
        for (Iterator iterator = group.getItems().iterator(); iterator.hasNext(); ) {
            SaleItem line = (SaleItem) iterator.next();
            currentQty += line.getQuantity();
        }
        minimumCount = group.getMinPermitted();
        DebugLog.logDebug(TAG, "Quanity " + currentQty + "/ " + group.getMinPermitted() + "/ " + group.getMaxPermitted());

        if (group.getMaxPermitted() != 0) {
            maximumCount = (int) (group.getMaxPermitted() - currentQty);
        }
    }


    /**
     * Wraps a SaleItemAdapter over saleItems in a HeaderSectionAdapter so the grid shows option
     * headers. The search runnable calls this again when the text is cleared, which replaces the
     * search adapter.
     */
    private void setupAdapter() {
        saleAdapter = new SaleItemAdapter(activity, saleItems, new ToppingViewHolder.ToppingListener() {
            @Override
            public void onRemove(SaleItem sale) {
                // Removing sets the quantity to 0 and does not take the entry off the list, so
                // confirmSelection simply skips it.
                sale.setQuantity(0.0);
                saleAdapter.notifyDataSetChanged();
                updateAddButton();
            }

            @Override
            public void onSelect(SaleItem sale) {
                onItemClicked(sale);
            }
        });
        // Sized to the list so toArray fills this array instead of allocating a new one.
        HeaderSectionAdapter.Section[] sectionsArray = new HeaderSectionAdapter.Section[sectionItems.size()];

        HeaderSectionAdapter adapter = new HeaderSectionAdapter(getContext(), R.layout.section_header_topping, R.id.name,
                toppingList, saleAdapter);
        adapter.setSections((HeaderSectionAdapter.Section[]) sectionItems.toArray(sectionsArray));
        toppingList.setAdapter(adapter);
        saleAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilt on every search. It shows all entries without section headers, and since the copy
     * holds the same objects, quantities changed here show in the sectioned list too.
     */
    private void setupSearchAdapter() {
        filteredItems.clear();
        filteredItems.addAll(saleItems);
        toppingList.setLayoutManager(new GridLayoutManager(activity, spanCount));
        searchAdapter = new SaleItemAdapter(activity, filteredItems, new ToppingViewHolder.ToppingListener() {
            @Override
            public void onRemove(SaleItem sale) {
                sale.setQuantity(0.0);
                searchAdapter.notifyDataSetChanged();
                updateAddButton();
            }

            @Override
            public void onSelect(SaleItem sale) {
                onItemClicked(sale);
            }
        });
        toppingList.setAdapter(searchAdapter);
        searchAdapter.notifyDataSetChanged();
    }

    private void setupListeners() {
        ToppingDialogFragment this2;
        this2 = this;
        backButton.setOnClickListener(view -> this2.onBackClicked(view));
        downButton.setOnClickListener(view -> this2.onDownClicked(view));
        upButton.setOnClickListener(view -> this2.onUpClicked(view));
        quantityInput.setOnClickListener(view -> this2.onQuantityClicked(view));
        keyboardLayout.setOnClickListener(view -> this2.onKeyboardLayoutClicked(view));
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the finished text matters; the other two callbacks are left empty.
                onSearchTextChanged(s.toString());
            }
        });
        closeButton12.setOnClickListener(view -> this2.onClearSearchClicked(view));
        showMoreButton.setOnClickListener(view -> this2.onShowMoreClicked(view));
    }

    private void onAddClicked(View view) {
        confirmSelection();
    }

    private void onBackClicked(View view) {
        dismiss();
    }

    private void onDownClicked(View view) {
        changeQuantity(false);
    }

    private void onUpClicked(View view) {
        changeQuantity(true);
    }

    private void onQuantityClicked(View view) {
        // The slide-in starts before the panel becomes visible, so the animation plays as it
        // appears.
        showKeyboardPanel();
        keyboardLayout.setVisibility(View.VISIBLE);
    }

    private void onKeyboardLayoutClicked(View view) {
        // Tapping the keyboard panel's own layout slides it out and hides it.
        hideKeyboardPanel();
        keyboardLayout.setVisibility(View.GONE);
    }

    private void onClearSearchClicked(View view) {
        // Setting empty text fires the watcher, so 700 ms later the runnable restores the
        // sectioned list.
        searchInput.setText("");
    }

    private void onShowMoreClicked(View view) {
        descExpanded = !descExpanded;
        setDescExpanded(descExpanded);
    }

    /**
     * Finds the tapped entry's group and sums that group's quantities. A single-choice group is
     * cleared and the tapped entry gets one more. Otherwise the entry gets one more only when
     * isInRange or isCountAllowed accepts the total plus one. For example, quantities 1 and 2 give
     * sum 3, so 4 is tested. An entry with no group, or a rejected count, changes nothing, but
     * both adapters and the Add button still refresh.
     */
    private void onItemClicked(SaleItem candidate) {
        String logMsg = TAG;
        DebugLog.logDebug(logMsg, "Start action");
        // This local group shadows the parent-group field for the rest of the method.
        CustomizationChoice group = (CustomizationChoice) itemGroupMap.get(candidate.hashCode());
        DebugLog.logDebug(logMsg, "Group ==> " + group);
        double sum = 0.0;
        double nextTotal;
        if (group != null) {
            sum = 0.0;
            Iterator iterator;
            for (iterator = group.getItems().iterator(); iterator.hasNext(); ) {
                SaleItem s = (SaleItem) iterator.next();
                sum += s.getQuantity();
            }

            logMsg = TAG;
            DebugLog.logDebug(logMsg, "Prev totlal " + sum + "/ " + group.getMinPermitted() + "/ " + group.getMaxPermitted());
            if (group.isSingleChoiceRequired()) {
                group.clearSelection();
                // Adds 1 to whatever quantity the entry holds after clearSelection; the raw
                // quantity is then kept equal to it.
                candidate.setQuantity(1f + candidate.getQuantity());
                candidate.setRawQuantity(candidate.getQuantity());
                group.setSelectedItem(candidate);
            } else {
                nextTotal = 1 + sum;
                if (group.isInRange(nextTotal)) {
                    candidate.setQuantity(1f + candidate.getQuantity());
                    candidate.setRawQuantity(candidate.getQuantity());
                } else if (group.isCountAllowed(nextTotal)) {
                    candidate.setQuantity(1f + candidate.getQuantity());
                    candidate.setRawQuantity(candidate.getQuantity());
                }
            }
        }

        saleAdapter.notifyDataSetChanged();
        if (searchAdapter != null) {
            searchAdapter.notifyDataSetChanged();
        }
        updateAddButton();
        DebugLog.logDebug(TAG, "Start finish");
    }

    // Only logs the quantity already chosen for the parent group; the check always passes.
    private boolean checkParentQuantity() {
        double totalQty;
        totalQty = 0.0;
        for (Iterator iterator = group.getItems().iterator(); iterator.hasNext(); ) {
            SaleItem theSaleItem = (SaleItem) iterator.next();
            // Entries with the same item id as this dialog's item are left out of the logged
            // total.
            if (!theSaleItem.getItemId().equals(item.getItemId()))
                totalQty += theSaleItem.getQuantity();
        }

        DebugLog.logDebug(TAG, "Quantiry parent " + totalQty + "/ " + quantityInput.getText().toString() + "/ " + group.isCountAllowed(totalQty));

        return true;
    }

    /**
     * Stops at the first group whose total is not valid; with no groups at all it returns true.
     */
    private boolean checkAllGroups() {
        Iterator iterator = groupSelections.iterator();
        CustomizationChoice theSaleItem;
        while (iterator.hasNext()) {
            theSaleItem = (CustomizationChoice) iterator.next();
            if (!theSaleItem.isTotalValid()) {
                return false;
            }
        }
        DebugLog.logDebug(TAG, "Check 1.2 Done True");

        return true;
    }

    // When a group requires an exact count, spread that count over its items in advance.
    private void autoChoose(CustomizationChoice group) {
        int maxPermitted = group.getMaxPermitted();
        int minPermitted = group.getMinPermitted();
        int count = group.getItems().size();
        if (count == 0) {
            return;
        }
        // Only an exact requirement qualifies: min and max both nonzero and equal, and at least as
        // large as the number of entries.
        if (maxPermitted == 0 || minPermitted == 0)
            return;
        if (minPermitted != maxPermitted)
            return;
        if (maxPermitted < count) {
            return;
        }
        SaleItem item;
        double i, j, start;
        DebugLog.logDebug(TAG, "Auto choice accept");
        // With N equal to the entry count, each entry gets 1; for example, 3 entries and N = 3
        // give 1, 1, 1.
        if (count == maxPermitted) {
            for (Iterator iterator = group.getItems().iterator(); iterator.hasNext(); ) {
                item = (SaleItem) iterator.next();
                item.setQuantity(1.0);
                item.setRawQuantity(item.getQuantity());
            }

        } else if (count < maxPermitted) {
            if (maxPermitted % count == 0) {
                // Exact because N divides evenly; for example, N = 6 over 3 entries gives 2 each.
                i = maxPermitted / count;
                for (Iterator iterator = group.getItems().iterator(); iterator.hasNext(); ) {
                    item = (SaleItem) iterator.next();
                    item.setQuantity(i);
                    item.setRawQuantity(i);
                }
            } else {
                // Integer division runs before widening to double. For example, N = 7 over 3
                // entries gives 2 each with remainder 1, so the last entry gets 3 and the total is
                // 2 + 2 + 3 = 7.
                j = ((maxPermitted / count));
                start = ((maxPermitted % count));
                for (int i2 = 0; i2 < count; i2++) {
                    item = (SaleItem) group.getItems().get(i2);
                    item.setQuantity(j);
                    item.setRawQuantity(j);
                    if (i2 == count - 1) {
                        item.setQuantity(j + start);
                        item.setRawQuantity(j + start);
                    }
                }
            }

        }
    }


    /**
     * Builds the section hint from string resources. Both limits 0 give an empty string. (0, 4)
     * gives "choose max 4 item", (3, 3) gives "must choose 3 item", (2, 4) gives "choose from 2 to
     * 4 item", and (2, 0) gives "choose min 2 item". A min above a nonzero max matches no branch
     * and also gives an empty string.
     */
    private String buildLimitText(int minPermit, int maxPermit) {
        String rawText;
        rawText = "";
        if (minPermit != 0 || maxPermit != 0) {
            if (minPermit == 0 && maxPermit > 0) {
                rawText = App.getInstance().getResourceText(R.string.choose) + " " + App.getInstance().getResourceText(R.string.max) + " " + maxPermit + " " + App.getInstance().getResourceText(R.string.item);
            } else if (minPermit > 0 && minPermit == maxPermit) {
                rawText = App.getInstance().getResourceText(R.string.must_choose) + " " + minPermit + " " + App.getInstance().getResourceText(R.string.item);
            } else if (minPermit > 0 && minPermit < maxPermit) {
                rawText = App.getInstance().getResourceText(R.string.choose) + " " + App.getInstance().getResourceText(R.string.from) + " " + minPermit +
                        " " + App.getInstance().getResourceText(R.string.to) + " " + maxPermit + " " + App.getInstance().getResourceText(R.string.item);
            } else if (minPermit > 0 && maxPermit == 0) {
                rawText = App.getInstance().getResourceText(R.string.choose) + " " + App.getInstance().getResourceText(R.string.min) + " " + minPermit + " " + App.getInstance().getResourceText(R.string.item);
            }
        }
        return rawText;
    }

    /**
     * When the checks pass, the button is enabled at full opacity; otherwise it is disabled and
     * shown at half opacity.
     */
    private void updateAddButton() {
        TextView buttonTop;
        boolean z;

        if (checkAllGroups() && checkParentQuantity()) {
            moreButton.setAlpha(1.0f);
            buttonTop = moreButton;
            z = true;
        } else {
            moreButton.setAlpha(0.5f);
            buttonTop = moreButton;
            z = false;
        }
        buttonTop.setEnabled(z);
    }

    /**
     * With maximumCount 3, a value of 3 or more disables and dims the up button, and 2 re-enables
     * it.
     */
    private void updateUpButton(int currentValue) {
        DebugLog.logWarning(TAG, "Log quanity: " + currentValue + " - " + maximumCount);
        // A parent group max of 0 means no upper limit.
        if (group.getMaxPermitted() != 0 && currentValue >= maximumCount) {
            upButton.setEnabled(false);
            upButton.setAlpha(0.5f);
            return;
        }
        upButton.setEnabled(true);
        upButton.setAlpha(1f);
    }

    /**
     * Decreasing stops at 1 or less. If the text does not parse, the field keeps its text.
     */
    private void changeQuantity(boolean increase) {
        // The step itself is done by stepQuantity; a null result means the field is left
        // unchanged.
        BigDecimal count = stepQuantity(quantityInput.getText().toString(), increase);
        if (count == null)
            return;
        // toPlainString avoids exponent notation in the field.
        quantityInput.setText(count.toPlainString());
        // intValue truncates, so 2.5 is checked as 2.
        updateUpButton(count.intValue());
    }

    private void showKeyboardPanel() {
        Animation aniSlide = AnimationUtils.loadAnimation(activity, R.anim.slide_in_bottom);
        keyboardLayout.startAnimation(aniSlide);
    }

    private void hideKeyboardPanel() {
        Animation aniSlide = AnimationUtils.loadAnimation(activity, R.anim.slide_out_top);
        // Only animates; the caller sets visibility to GONE right after.
        keyboardLayout.startAnimation(aniSlide);
    }

    private void showKeyboard(int value) {
        // The pressed value reaches the quantity field only while that field is focusable.
        if (quantityInput.isFocusable()) {
            keyboard.attachInput(quantityInput, value);
        }
    }

    private void hideKeyboard() {
        Utilities.hideKeyboard(quantityInput, activity);
    }

    /**
     * Resizes from the image's current on-screen size: expanding doubles it and collapsing halves
     * it, e.g. 80 to 160 and back to 80. The size only returns to its start if the calls
     * alternate. requestLayout applies the changed params.
     */
    private void setDescExpanded(boolean showMore) {
        if (showMore) {
            descText.setSingleLine(false);
            showMoreButton.setImageResource(R.drawable.up_des_topping);
            image.getLayoutParams().height = image.getHeight() * 2;
            image.getLayoutParams().width = image.getWidth() * 2;
        } else {
            descText.setSingleLine(true);
            showMoreButton.setImageResource(R.drawable.down_des_topping);
            image.getLayoutParams().height = image.getHeight() / 2;
            image.getLayoutParams().width = image.getWidth() / 2;
        }
        image.requestLayout();
    }

    // Debounces the search: the filter runs 700 ms after the last keystroke.
    protected void onSearchTextChanged(String text) {
        // Removing the pending run first keeps at most one search queued, so only the text from
        // the last keystroke is filtered.
        handler.removeCallbacks(searchRunnable);
        searchText = text;
        handler.postDelayed(searchRunnable, 700);
    }

    /**
     * Non-empty text shows the clear button, rebuilds the search adapter from all entries and
     * filters it by the text. Empty text hides the clear button and puts the sectioned adapter
     * back.
     */
    protected Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            if (searchText.length() > 0) {
                closeButton12.setVisibility(View.VISIBLE);
                setupSearchAdapter();
                searchAdapter.createFilter(filteredItems).filter(searchText);
                searchAdapter.notifyDataSetChanged();
            } else {
                closeButton12.setVisibility(View.GONE);
                filteredItems.clear();
                setupAdapter();
            }
        }
    };

    /**
     * Called only from confirmSelection, once the quantity text parses, with the newly built
     * detail.
     */
    public interface ToppingSelectListener {
        public void onSelected(DmSaleDetail detail);
    }
}
