/*
 * Lets the user pick topping or customization items for one menu item and turns the picks into a
 * sale detail. onCreate reads the device config and derives the quantity limit from the parent
 * choice, onCreateView binds the views, and onViewCreated loads the topping groups, builds one
 * CustomizationChoice per group with its SaleItem entries, and shows them in a sectioned grid.
 * Each tap on an entry raises its quantity within the group's rules and re-checks the Add button,
 * while search text is debounced and swaps in a flat filtered grid. Add builds a DmSaleDetail from
 * the quantity, the note and every picked entry, passes it to the listener, and closes the dialog.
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
import android.view.WindowManager;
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
import com.norrevik.fabipda.model.sale.SaleLine;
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

public class ToppingDetailDialog extends BaseDialog {
    protected static final String TAG = "com.norrevik.fabipda.fragment.order.t2";
    private View rootView;
    private TextView headerText14;
    private ImageView backButton;
    private RecyclerView toppingList;
    private View upButton;
    private View downButton;
    private EditText quantityField;
    private View keyboardLayout;
    private EditText noteField;
    private View closeButton16;
    private EditText searchField;
    private ImageView showMoreButton;
    private TextView descriptionText;
    private SimpleDraweeView itemImage;
    private View searchLayout;
    private View descriptionLayout;
    private View descriptionLine;
    /**
     * Set only by newInstance; when it is null, onViewCreated dismisses before anything is bound.
     */
    private MenuItem2 saleItem;
    /**
     * The enclosing choice this item is picked within; computeQuantity reads it only when it is
     * non-null, and checkParentQuantity reads it on every Add button check.
     */
    private CustomizationChoice parentSelection;
    private String saleCode = "";
    /**
     * Filled by loadToppings: for a combo every option is kept, otherwise only options whose item
     * lookup returned a list.
     */
    private ArrayList<CustomizationOption> toppings = new ArrayList<>();
    private SaleItemAdapter selectedAdapter;
    /**
     * Keyed by SaleItem.hashCode(), so onItemIncrement can find an entry's group from the entry
     * alone; two entries with equal hash codes would share one key, and the later put wins.
     */
    private Map<Integer, CustomizationChoice> groupByItemHash = new HashMap<>();
    /**
     * One choice per topping group, in the same order as toppings and sections; checkAllGroupsDone
     * walks it.
     */
    private ArrayList<CustomizationChoice> groups = new ArrayList<>();
    /**
     * Flat list of every entry across all groups in section order; these are the same objects held
     * by groups, so a quantity set through either is seen by both.
     */
    private ArrayList<SaleItem> items = new ArrayList<>();
    private SaleItemAdapter filterAdapter;
    private ItemDatabase orderDatabase;
    private DeviceConfig appSettings;
    private int spanCount = 2;
    private int minQuantity = 1;
    private int maxQuantity = Integer.MAX_VALUE;
    /**
     * Holds the same SaleItem objects as items, so a pick made while searching is still there when
     * the full list comes back.
     */
    private ArrayList<SaleItem> filteredItems = new ArrayList<>();
    /**
     * Built by buildGroups; setupToppingAdapter needs it, so buildGroups must run first.
     */
    private ArrayList<HeaderSectionAdapter.Section> sections;
    private boolean descriptionExpanded = false;
    private ToppingDetailDialog.OnToppingSaveListener saveListener;
    private Handler handler;
    /**
     * Latest search text, stored by onSearchTextChanged and read when searchRunnable fires.
     */
    public String searchText = "";
    /**
     * Runs on handler once typing pauses: non-empty text shows the clear button and filters a
     * fresh copy of all entries, and empty text drops the copy and restores the sectioned list.
     */
    protected Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            if (searchText.length() > 0) {
                closeButton16.setVisibility(View.VISIBLE);
                setupFilterAdapter();
                filterAdapter.createFilter(filteredItems).filter(searchText);
                filterAdapter.notifyDataSetChanged();
            } else {
                closeButton16.setVisibility(View.GONE);
                filteredItems.clear();
                // Rebuilding the adapter keeps picks, because quantities live on the shared
                // SaleItem objects.
                setupToppingAdapter();
            }
        }
    };

    // Forwards a number pressed on the on-screen keyboard to the quantity field
    private void openKeyboard(int id) {
        // Digits are ignored while the field cannot take focus.
        if (quantityField.isFocusable()) {
            keyboard.inputNumber(quantityField, id);
        }
    }

    private void hideKeyboard() {
        // Hides the system soft keyboard for the quantity field; onCreateView posts this so it
        // runs after the view is attached.
        Utilities.hideKeyboard(quantityField, activity);
    }

    private void onAddClick(View view) {
        saveSelection();
    }

    /**
     * Mutates the options of saleItem in place. For a non-combo item each option's item ids are
     * resolved through the database with the order timeframe flag, the option's items are replaced
     * by the result, and an option whose lookup returns null is left out.
     */
    private void loadToppings() {
        toppings.clear();
        if (saleItem.isCombo()) {
            toppings.addAll(saleItem.getCustomizations().getItems());
        } else {
            ArrayList<CustomizationOption> group = saleItem.getCustomizations().getItems();
            for (int i = 0; i < group.size(); i++) {
                CustomizationOption op = group.get(i);
                ArrayList<String> ids = op.getItemIds();
                ArrayList<MenuItem2> dmItems = orderDatabase.getItemsByIds(appSettings.isConfigOrderTimeframe(), ids);
                if (dmItems != null) {
                    op.setItems(dmItems);
                    toppings.add(op);
                }
            }
        }
    }

    /**
     * Receives the finished detail from saveSelection just before the dialog closes.
     */
    public interface OnToppingSaveListener {
        void onSave(DmSaleDetail sku);
    }

    /**
     * The arguments are assigned straight to the new instance's fields; nothing is put into an
     * arguments Bundle.
     */
    public static ToppingDetailDialog newInstance(MenuItem2 saleItem, CustomizationChoice parentGroup, String saleCode, ToppingDetailDialog.OnToppingSaveListener listener) {
        ToppingDetailDialog f = new ToppingDetailDialog();
        f.saleItem = saleItem;
        f.parentSelection = parentGroup;
        f.saleCode = saleCode;
        f.saveListener = listener;
        return f;
    }

    private void saveSelection() {
        String quantity = quantityField.getText().toString();
        if (saveListener != null && !TextUtils.isEmpty(quantity)) {
            //Create detail
            DmSaleDetail saleDetail = SaleHelper.createDetailForItem(saleItem, saleCode);
            // The field text parses as a number, decimals allowed; an empty field is skipped
            // above.
            saleDetail.setQuantity(Double.parseDouble(quantity));
            saleDetail.setNote(noteField.getText().toString().trim());
            // The list returned here receives every picked entry in the loop below.
            ArrayList<SaleItem> details = saleDetail.ensureToppings();
            String combineId = "";
            // A combo gets a package id built from its item id and this detail's hash code, and
            // that id is copied onto each picked sub item; for other items sub items get an empty
            // package id.
            if (saleItem.isCombo()) {
                combineId = Utilities.buildPackageId(saleItem.getItemId(), "" + saleDetail.hashCode());
                saleDetail.setPackageId(combineId);
                saleDetail.setPromotionId(saleItem.getPromotionId());
            }

            //Recalculate quantity and save to detail
            for (SaleItem sub : items) {
                // Only entries with a quantity above zero are kept, and the same SaleItem objects
                // are added, not copies.
                if (sub.getQuantity() > 0) {
                    sub.setQuantity(sub.getQuantity());
                    sub.setPackageId(combineId);
                    sub.setPromotionId(saleItem.getPromotionId());
                    details.add(sub);
                }
            }
            // Runs after all sub items are added so the detail's amounts include them.
            saleDetail.updateItemAmounts();
            saveListener.onSave(saleDetail);
        }
        // Dismisses even when no listener is set or the quantity is empty, in which case nothing
        // is saved.
        dismiss();
    }

    /**
     * Handles one tap on an entry. The entry's group is found by its hash code, and an entry with
     * no group only refreshes the views. Both adapters are refreshed because they show the same
     * objects, then the Add button is re-checked.
     */
    private void onItemIncrement(SaleItem actionItem) {
        DebugLog.logDebug(TAG, "Start action");
        int groupId = actionItem.hashCode();
        CustomizationChoice group = groupByItemHash.get(groupId);
        DebugLog.logDebug(TAG, "Group ==> " + group);
        if (group != null) {
            // Total quantity already picked in this group, used for the range check below.
            double prevQuantity = 0;
            for (SaleItem it : group.getItems()) {
                prevQuantity += it.getQuantity();
            }
            DebugLog.logDebug(TAG, "Prev totlal " + prevQuantity + "/ " + group.getMinPermitted() + "/ " + group.getMaxPermitted());

            //Case it is single choice, just select new and deselect prev
            if (group.isSingleChoiceRequired()) {
                // Clears the group's selection first, then raises this entry by one and marks it
                // as the group's selected item.
                group.clearSelection();
                actionItem.setQuantity(actionItem.getQuantity() + 1);
                actionItem.setRawQuantity(actionItem.getQuantity());
                group.setSelectedItem(actionItem);
            } else {
                // The total the group would have after this tap: with entries at 1 and 2 the test
                // is made with 4. If neither isInRange nor isCountAllowed accepts it, the tap
                // changes nothing.
                prevQuantity += 1;
                //Check whether we need to count selected quantity
                if (group.isInRange(prevQuantity) || group.isCountAllowed(prevQuantity)) {
                    actionItem.setQuantity(actionItem.getQuantity() + 1);
                    actionItem.setRawQuantity(actionItem.getQuantity());
                }
            }
        }
        selectedAdapter.notifyDataSetChanged();
        if (filterAdapter != null) {
            filterAdapter.notifyDataSetChanged();
        }
        updateAddButton();
        DebugLog.logDebug(TAG, "Start finish");
    }

    /**
     * Changes the image size relative to its current measured size, doubling on expand and halving
     * on collapse; starting collapsed, a 101 pixel side becomes 202 and then 101 again.
     */
    private void toggleDescription(boolean expand) {
        if (expand) {
            descriptionText.setSingleLine(false);
            showMoreButton.setImageResource(R.drawable.up_des_topping);
            itemImage.getLayoutParams().height = itemImage.getHeight() * 2;
            itemImage.getLayoutParams().width = itemImage.getWidth() * 2;
        } else {
            descriptionText.setSingleLine(true);
            showMoreButton.setImageResource(R.drawable.down_des_topping);
            itemImage.getLayoutParams().height = itemImage.getHeight() / 2;
            itemImage.getLayoutParams().width = itemImage.getWidth() / 2;
        }
        // Needed so the changed layout params take effect on screen.
        itemImage.requestLayout();
    }

    private void changeQuantity(boolean increase) {
        // The down button stops at 1 or less, and a field that does not hold a number, such as
        // empty text, is kept; both return without touching the field.
        BigDecimal quantity = stepQuantity(quantityField.getText().toString(), increase);
        if (quantity == null) {
            return;
        }
        // toPlainString keeps the field free of exponent notation.
        quantityField.setText(quantity.toPlainString());
        // intValue drops the fraction, so 2.5 enables or disables the up button as if it were 2.
        updateUpButton(quantity.intValue());
    }

    private void slideOutKeyboard() {
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.slide_out_top);
        keyboardLayout.startAnimation(animation);
    }

    private void slideInKeyboard() {
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.slide_in_bottom);
        keyboardLayout.startAnimation(animation);
    }

    /**
     * Builds a section header hint from a group's limits: 0 and 3 gives a choose-max-3 hint, 2 and
     * 2 gives must-choose-2, 1 and 3 gives choose-from-1-to-3, and 2 and 0 gives choose-min-2. A
     * min above a non-zero max, such as 4 and 2, matches no branch and gives the empty hint.
     */
    private String buildQuantityHint(int min, int max) {
        String hint = "";
        if (min == 0 && max == 0) {
            return hint;
        }

        if (min == 0 && max > 0) {
            hint = App.getInstance().getResourceText(R.string.choose) + " " + App.getInstance().getResourceText(R.string.max) + " " + max + " " + App.getInstance().getResourceText(R.string.item);
        } else if (min > 0 && min == max) {
            hint = App.getInstance().getResourceText(R.string.must_choose) + " " + min + " " + App.getInstance().getResourceText(R.string.item);
        } else if (min > 0 && min < max) {
            hint = App.getInstance().getResourceText(R.string.choose) + " " + App.getInstance().getResourceText(R.string.from) + " " + min + " " + App.getInstance().getResourceText(R.string.to) + " " + max + " " + App.getInstance().getResourceText(R.string.item);
        } else if (min >= 0 && max == 0) {
            hint = App.getInstance().getResourceText(R.string.choose) + " " + App.getInstance().getResourceText(R.string.min) + " " + min + " " + App.getInstance().getResourceText(R.string.item);
        }
        return hint;
    }

    /**
     * Sums the quantities of parent entries whose item id differs from this item's and logs the
     * sum with isCountAllowed, but returns true in every case, so updateAddButton's result rests
     * on checkAllGroupsDone alone.
     */
    private boolean checkParentQuantity() {
        //Go through all selected items except this one and sum their quantities
        double parentQuantity = 0;
        for (SaleItem option : parentSelection.getItems()) {
            if (option.getItemId().equals(saleItem.getItemId())) {
                continue;
            }
            parentQuantity += option.getQuantity();
        }
        DebugLog.logDebug(TAG, "Quantiry parent " + parentQuantity + "/ " + quantityField.getText().toString() + "/ " + parentSelection.isCountAllowed(parentQuantity));
        return true;
    }

    /**
     * False at the first group whose total is not valid; with no groups at all it returns true.
     */
    private boolean checkAllGroupsDone() {
        for (CustomizationChoice group : groups) {
            if (!group.isTotalValid()) {
                return false;
            }
        }
        DebugLog.logDebug(TAG, "Check 1.2 Done True");
        return true;
    }

    /**
     * Pre-fills a group only when its min equals its max, that max is above zero, and it is at
     * least the number of entries. With 3 entries, a max of 3 gives 1 each, a max of 6 gives 2
     * each, a max of 5 gives 1, 1 and 3, and a max of 2 is left alone.
     */
    private void autoSelectItems(CustomizationChoice group) {
        int availableChoices = group.getItems().size();
        if (availableChoices == 0) {
            return;
        }
        //Exit whene total permitted is not correctly set
        if (group.getMaxPermitted() == 0 || group.getMinPermitted() == 0 || group.getMinPermitted() != group.getMaxPermitted()) {
            return;
        }

        //Exit when permitted is smaller than available choices
        if (group.getMaxPermitted() < availableChoices) {
            return;
        }
        DebugLog.logDebug(TAG, "Auto choice accept");
        if (availableChoices == group.getMaxPermitted()) {
            //Auto choose one quantity for all items
            for (SaleItem item : group.getItems()) {
                item.setQuantity(1);
                item.setRawQuantity(item.getQuantity());
            }
        } else if (availableChoices < group.getMaxPermitted()) {
            //Build spread step. For ex: Max = 5; total item 3
            if (group.getMaxPermitted() % availableChoices == 0) {
                //Max divides evenly: pick the same quantity for every item
                int pickQuantity = group.getMaxPermitted() / availableChoices;

                for (SaleItem item : group.getItems()) {
                    item.setQuantity(pickQuantity);
                    item.setRawQuantity(pickQuantity);
                }
            } else {
                //  Step 5/3 = 1; Remaining 2; Plus the remain to last one
                int step = group.getMaxPermitted() / availableChoices;
                int remain = group.getMaxPermitted() % availableChoices;
                //Assing each piece to each element from begin to total choice; If there is remain, assign to last element
                for (int i = 0; i < availableChoices; i++) {
                    SaleItem item = group.getItems().get(i);
                    item.setQuantity(step);
                    item.setRawQuantity(step);
                    // Only the last entry gets the remainder on top of the even step.
                    if (i == availableChoices - 1) {
                        item.setQuantity(step + remain);
                        item.setRawQuantity(step + remain);
                    }
                }
            }
        }
    }

    /**
     * Called with the field's starting value from bindItemInfo and after each step from
     * changeQuantity.
     */
    private void updateUpButton(int quantity) {
        DebugLog.logWarning(TAG, "Log quanity: " + quantity + " - " + maxQuantity);
        // A maxQuantity of Integer.MAX_VALUE means unlimited; otherwise the up button is disabled
        // once the quantity reaches the parent's remaining room.
        if (quantity >= maxQuantity) {
            upButton.setEnabled(false);
            // Half alpha marks the disabled state visually.
            upButton.setAlpha(0.5f);
        } else {
            upButton.setEnabled(true);
            upButton.setAlpha(1);
        }
    }

    /**
     * The Add button stays disabled until every group holds a valid total; this is re-run after
     * every quantity change and at the end of onViewCreated.
     */
    private void updateAddButton() {
        if (checkAllGroupsDone() && checkParentQuantity()) {
            moreButton.setAlpha(1f);
            moreButton.setEnabled(true);
        } else {
            moreButton.setAlpha(.5f);
            moreButton.setEnabled(false);
        }
    }

    /**
     * Wraps a grid adapter over all entries in a sectioned adapter that draws a header per group.
     * Removing an entry sets its quantity to 0 without any group check, while selecting goes
     * through onItemIncrement. It is called again whenever the search text becomes empty.
     */
    private void setupToppingAdapter() {
        selectedAdapter = new SaleItemAdapter(activity, items, new ToppingViewHolder.ToppingListener() {
            @Override
            public void onRemove(SaleItem removedItem) {
                removedItem.setQuantity(0);
                selectedAdapter.notifyDataSetChanged();
                updateAddButton();
            }

            @Override
            public void onSelect(SaleItem selectedItem) {
                onItemIncrement(selectedItem);
            }
        });

        // Sized to the list so toArray fills this array rather than allocating another.
        HeaderSectionAdapter.Section[] dummy = new HeaderSectionAdapter.Section[sections.size()];
        HeaderSectionAdapter mSectionedAdapter = new HeaderSectionAdapter(getContext(), R.layout.section_header_topping, R.id.name, toppingList, selectedAdapter);
        mSectionedAdapter.setSections(sections.toArray(dummy));
        toppingList.setAdapter(mSectionedAdapter);
        selectedAdapter.notifyDataSetChanged();
    }

    /**
     * Recopies all entries on each search run and shows them as a flat grid without section
     * headers, then the runnable narrows them with the filter.
     */
    private void setupFilterAdapter() {
        filteredItems.clear();
        filteredItems.addAll(items);
        // Resets the grid layout manager before the flat adapter is attached.
        toppingList.setLayoutManager(new GridLayoutManager(activity, spanCount));
        filterAdapter = new SaleItemAdapter(activity, filteredItems, new ToppingViewHolder.ToppingListener() {
            @Override
            public void onRemove(SaleItem removedItem) {
                removedItem.setQuantity(0);
                filterAdapter.notifyDataSetChanged();
                updateAddButton();
            }

            @Override
            public void onSelect(SaleItem selectedItem) {
                onItemIncrement(selectedItem);
            }
        });
        toppingList.setAdapter(filterAdapter);
        filterAdapter.notifyDataSetChanged();
    }

    private void bindListeners() {
        backButton.setOnClickListener(v -> onBackClick(v));
        downButton.setOnClickListener(v -> onDownClick(v));
        upButton.setOnClickListener(v -> onUpClick(v));
        quantityField.setOnClickListener(v -> onQuantityClick(v));
        keyboardLayout.setOnClickListener(v -> onHideKeyboardClick(v));

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit goes through the debounce in onSearchTextChanged.
                onSearchTextChanged(s.toString());
            }
        });
        // Clearing the text fires the watcher, so the full sectioned list returns through the
        // empty-text branch after the delay.
        closeButton16.setOnClickListener(v -> onClearSearchClick(v));
        showMoreButton.setOnClickListener(v -> onToggleDescriptionClick(v));
    }

    /**
     * Fills the header with the name and the price for the current sale code source, loads the
     * thumbnail or a default image, and hides the description row and its toggle when there is no
     * description.
     */
    private void bindItemInfo() {
        String formattedPrice = MoneyFormat.formatCurrency(saleItem.getPriceForSource(saleCode));
        if (saleItem.isVirtualItem()) {
            formattedPrice += " " + activity.getString(R.string.virtual_item);
        }
        headerText14.setText(saleItem.getItemName() + " - " + formattedPrice);
        descriptionText.setText(saleItem.getDescription());
        if (!TextUtils.isEmpty(saleItem.getThumbImagePath())) {
            itemImage.setImageURI(saleItem.getThumbImagePath());
        } else {
            itemImage.setActualImageResource(R.drawable.default_square);
        }

        if (TextUtils.isEmpty(saleItem.getDescription())) {
            showMoreButton.setVisibility(View.GONE);
            descriptionLayout.setVisibility(View.GONE);
            descriptionLine.setVisibility(View.GONE);
        } else {
            showMoreButton.setVisibility(View.VISIBLE);
        }
        backButton.setImageResource(R.drawable.back);
        moreButton.setText(App.getInstance().getResourceText(R.string.add));

        // Keyboard digits go to openKeyboard, which writes them into the quantity field.
        keyboard.setOnNumberSelected(id -> openKeyboard(id));
        keyboard.setDecimalEnabled(App.getInstance().getDevice().getDeviceConfig().isEnableKeyboardDecimal());
        // Integer.parseInt throws NumberFormatException on text that is not a whole number, so the
        // field's starting text must be one.
        updateUpButton(Integer.parseInt(quantityField.getText().toString()));
    }

    /**
     * Builds sections, groups, the flat items list and the hash map from toppings, so loadToppings
     * must run first.
     */
    private void buildGroups() {
        sections = new ArrayList<>();
        items.clear();
        groups.clear();
        int count = 0;
        for (CustomizationOption group : toppings) {
            // count is the number of entries in earlier groups, which is where this group's header
            // sits in the flat list: groups of 2 and 3 entries get headers at 0 and 2.
            sections.add(new HeaderSectionAdapter.Section(count, group.getName(), buildQuantityHint(group.getMinPermitted(), group.getMaxPermitted())));

            CustomizationChoice selectedGroup = new CustomizationChoice();
            selectedGroup.setMinPermitted(group.getMinPermitted());
            selectedGroup.setMaxPermitted(group.getMaxPermitted());
            selectedGroup.setName(group.getName());
            // This local shadows the field, which is why the field is reached as this.items below.
            ArrayList<MenuItem2> items = group.getItems();
            groups.add(selectedGroup);
            for (MenuItem2 item : items) {
                SaleItem itemInstance = SaleHelper.createEntryForItem(item, saleCode, activity);
                this.items.add(itemInstance);
                selectedGroup.getItems().add(itemInstance);
                count++;

                //Map each item with its parent group
                groupByItemHash.put(itemInstance.hashCode(), selectedGroup);
            }
            // Runs after the group is filled, so the auto picks cover all of its entries.
            autoSelectItems(selectedGroup);
        }
        // Outside the loop this is the field again: with no entries at all the search bar is
        // hidden.
        if (items.isEmpty()) {
            searchLayout.setVisibility(View.GONE);
        }

    }

    private void computeQuantity() {
        //Calculate quantity limits from the parent group
        double parentQuantity = 0;
        // Counts every parent entry, this item's included, unlike checkParentQuantity.
        for (SaleItem option : parentSelection.getItems()) {
            parentQuantity += option.getQuantity();
        }
        minQuantity = parentSelection.getMinPermitted();

        DebugLog.logDebug(TAG, "Quanity " + parentQuantity + "/ " + parentSelection.getMinPermitted() + "/ " + parentSelection.getMaxPermitted());

        if (parentSelection.getMaxPermitted() != 0) {
            // Remaining room in the parent group, counting every selected parent entry including
            // this item: a parent max of 5 with 2 already picked gives 3. The cast drops any
            // fraction, so 2.5 picked gives 2. A parent max of 0 leaves maxQuantity at
            // Integer.MAX_VALUE, which updateUpButton reads as no limit.
            maxQuantity = (int) (parentSelection.getMaxPermitted() - parentQuantity);
        }
    }

    private void onBackClick(View v) {
        dismiss();
    }

    private void onDownClick(View v) {
        //Check quantity
        changeQuantity(false);
    }

    private void onUpClick(View v) {
        changeQuantity(true);
    }

    /**
     * Tapping the quantity field slides in the on-screen number keyboard panel; tapping the panel
     * slides it out.
     */
    private void onQuantityClick(View v) {
        slideInKeyboard();
        keyboardLayout.setVisibility(View.VISIBLE);
    }

    private void onHideKeyboardClick(View v) {
        slideOutKeyboard();
        keyboardLayout.setVisibility(View.GONE);
    }

    private void onClearSearchClick(View v) {
        searchField.setText("");
    }

    private void onToggleDescriptionClick(View v) {
        descriptionExpanded = !descriptionExpanded;
        toggleDescription(descriptionExpanded);
    }


    /**
     * Inflates the phone or tablet layout chosen from appSettings, so onCreate must have run
     * first, and binds the views that later steps use.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutResId(), null);
        headerText14 = (TextView) rootView.findViewById(R.id.header_text);
        backButton = (ImageView) rootView.findViewById(R.id.btn_icon1);
        moreButton = (TextView) rootView.findViewById(R.id.add_item);
        toppingList = (RecyclerView) rootView.findViewById(R.id.list_topping);
        // spanCount is already 3 here, since onCreate sets it before the view is created.
        toppingList.setLayoutManager(new GridLayoutManager(activity, spanCount));
        upButton = rootView.findViewById(R.id.up);
        downButton = rootView.findViewById(R.id.down);
        quantityField = (EditText) rootView.findViewById(R.id.quantity);
        // Posted so the soft keyboard is hidden after the field is attached.
        quantityField.post(() -> hideKeyboard());
        moreButton.setOnClickListener(v -> onAddClick(v));
        parentView = rootView.findViewById(R.id.parent);
        noteField = rootView.findViewById(R.id.note);
        noteField.clearFocus();
        keyboardLayout = rootView.findViewById(R.id.layout_keybroad);
        keyboard = new NumberKeyboard(rootView.findViewById(R.id.number_keyboard));
        attachTouchListeners(parentView);
        //Tint button back
        rootView.findViewById(R.id.include7).setBackgroundColor(getResources().getColor(R.color.gray_3));

        searchField = rootView.findViewById(R.id.text_search);
        closeButton16 = rootView.findViewById(R.id.close);

        itemImage = rootView.findViewById(R.id.image);
        showMoreButton = rootView.findViewById(R.id.showmore_des);
        descriptionText = rootView.findViewById(R.id.des);
        descriptionLayout = rootView.findViewById(R.id.layout_des);
        descriptionLine = rootView.findViewById(R.id.line_des);
        searchLayout = rootView.findViewById(R.id.search);
        return rootView;
    }

    /**
     * On phone UI the dialog fills the screen; otherwise it wraps its width and fills the height.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            if (appSettings.isEnableUiPhone()) {
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            } else {
                dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without an item there is nothing to show, so the dialog closes before any binding.
        if (saleItem == null) {
            dismiss();
            return;
        }
        loadToppings();
        bindItemInfo();
        bindListeners();
        buildGroups();
        setupToppingAdapter();
        // Runs last so auto-selected quantities from buildGroups count toward the first check.
        updateAddButton();
    }

    /**
     * Removes the title, sets the dialog's enter and exit animation style and a translucent
     * background, and lets a tap outside cancel the dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.animation_subtoping;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.translucent_dark)));
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Each edit cancels the pending run and schedules a new one, so filtering happens once typing
     * pauses for 700 ms.
     */
    protected void onSearchTextChanged(String text) {
        handler.removeCallbacks(searchRunnable);
        searchText = text;
        handler.postDelayed(searchRunnable, 700);
    }

    protected int getLayoutResId() {
        if (appSettings.isEnableUiPhone()) {
            return R.layout.fragment_topping_des_phone;
        } else {
            return R.layout.fragment_topping_des;
        }
    }

    /**
     * Gets the database and device config before onCreateView needs them, creates the handler on
     * the calling thread's Looper, and computes the parent limit only when a parent choice was
     * given.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orderDatabase = ItemDatabase.getInstance(activity);
        appSettings = App.getInstance().getDevice().getDeviceConfig();
        // Overrides the field's initial 2, so every grid built later uses 3 columns.
        spanCount = 3;
        handler = new Handler();
        if (parentSelection != null) computeQuantity();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Utilities.hideKeyboard(rootView, activity);
        // Cancels a pending search so it does not run after the dialog is gone.
        handler.removeCallbacks(searchRunnable);
    }
}
