/*
 * Runs a dialog where the user picks toppings for one menu item, shown as sections that each carry
 * a min/max count, and returns the result as a new sale detail. newInstance stores the item, a
 * customization choice, the sale code, the parent sale line and a listener in fields. onCreate
 * fetches the item database and device config. onViewCreated must call loadOptions before
 * buildToppingSections, which builds one CustomizationChoice per option and one SaleItem per
 * topping, and indexes them in groupByItemId and saleLines. Taps change quantities under each
 * group's rules and refresh the save button; saving scales the quantities by the parent line and
 * passes the detail to the listener.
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
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.MoneyFormat;
import com.norrevik.fabipda.util.SaleHelper;
import com.norrevik.fabipda.util.Utilities;

import app.device.DeviceConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ToppingEditDialogFragment extends BaseDialog {
    protected static final String TAG8 = "com.norrevik.fabipda.fragment.order.o1";
    private RecyclerView toppingList;
    private SaleItemAdapter toppingAdapter;

    private ArrayList<CustomizationOption> options = new ArrayList<>();

    /**
     * Maps a topping line's hashCode to the group it was built into; it is filled in
     * buildToppingSections and read in onToppingClicked.
     */
    private Map groupByItemId = new HashMap<Integer, CustomizationChoice>();
    private CustomizationChoice selection;
    private MenuItem2 menuItem;
    private ImageView closeButton14;
    private TextView titleText;
    private View rootView14;
    /**
     * Holds one CustomizationChoice per loaded option, in option order; it is rebuilt by
     * buildToppingSections and checked by allGroupsSatisfied.
     */
    private ArrayList selections = new ArrayList<>();
    /**
     * Every topping line across all groups, in section order; it backs the grid adapter, and
     * saveSelection walks it.
     */
    private ArrayList saleLines = new ArrayList<>();
    private SaleItem saleItem;
    private ItemDatabase customizationDb;
    private DeviceConfig session;
    /**
     * Starts at 2, but onCreate sets it to 3 before onCreateView builds the grid with it.
     */
    private int spanCount = 2;

    private SaveListener saveListener;
    /**
     * minChoice and remaining are set only by computeRemaining, which runs when a selection was
     * passed in.
     */
    private int minChoice = 1;
    private int remaining = 0;
    private String saleCode = "";

    public interface SaveListener {
        void onSave(DmSaleDetail item);
    }

    public ToppingEditDialogFragment() {

    }

    /**
     * State goes into fields rather than arguments, so an instance rebuilt through the empty
     * constructor has a null menuItem, and onViewCreated then dismisses it.
     */
    public static ToppingEditDialogFragment newInstance(final MenuItem2 item, final CustomizationChoice customizationChoice,
                                                        String saleCode, SaleItem saleItem, SaveListener listener) {
        ToppingEditDialogFragment fragment = new ToppingEditDialogFragment();
        fragment.menuItem = item;
        fragment.saleItem = saleItem;
        fragment.selection = customizationChoice;
        fragment.saleCode = saleCode;
        fragment.saveListener = listener;
        return fragment;
    }

    /**
     * Spreads the group's maximum quantity over its items when the group requires a fixed count.
     */
    private void autoAssignQuantities(CustomizationChoice choice) {

        int itemSize = choice.getItems().size();
        if (itemSize == 0) {
            return;
        }


        // A zero min or max means the group has no fixed count, so quantities are left as they
        // are.
        if (choice.getMaxPermitted() == 0 || choice.getMinPermitted() == 0) {
            return;
        }
        //Only when min equals max and max covers every item; the last item takes the remainder
        if (choice.getMinPermitted() == choice.getMaxPermitted() && choice.getMaxPermitted() >= itemSize) {
            DebugLog.logDebug(TAG8, "Auto choice accept");
            // With max 3 and three items, each item gets 1.
            if (itemSize == choice.getMaxPermitted()) {
                ArrayList<SaleItem> keys = choice.getItems();
                for (SaleItem key : keys) {
                    key.setQuantity(1.0);
                    key.setRawQuantity(key.getQuantity());

                }
            } else if (itemSize < choice.getMaxPermitted()) {
                int ratio = 0;
                // An even split, for example max 6 over three items, gives each item 2.
                if (choice.getMaxPermitted() % itemSize == 0) {
                    ratio = choice.getMaxPermitted() / itemSize;
                    ArrayList<SaleItem> keys = choice.getItems();
                    for (SaleItem key : keys) {
                        key.setQuantity((double) ratio);
                        key.setRawQuantity((double) ratio);

                    }
                } else {
                    // With max 7 over three items, ratio is 2 and the remainder is 1, giving 2, 2
                    // and 3.
                    ratio = choice.getMaxPermitted() / itemSize;
                    int last = choice.getMaxPermitted() % itemSize;

                    for (int index = 0; index < itemSize; index++) {
                        SaleItem currentItem = (SaleItem) choice.getItems().get(index);
                        currentItem.setQuantity((double) ratio);
                        currentItem.setRawQuantity((double) ratio);
                        if (index == itemSize - 1) {
                            currentItem.setQuantity((double) (ratio + last));
                            currentItem.setRawQuantity((double) (ratio + last));
                        }
                    }


                }
            }
        }
    }


    /**
     * The App flag picks between the full layout and the phone layout.
     */
    protected int getLayoutResId() {
        if (App.getInstance().isEnabled())
            return R.layout.fragment_edit_topping;
        else
            return R.layout.fragment_edit_topping_phone;
    }

    /**
     * For single-choice groups, this marks the first item with a positive quantity as selected;
     * later items are not looked at.
     */
    private void selectDefault(CustomizationChoice choice) {
        if (choice.isSingleChoiceRequired()) {
            for (SaleItem item : (ArrayList<SaleItem>) choice.getItems()) {
                if (item.getQuantity() > 0) {
                    choice.setSelectedItem(item);
                    break;
                }
            }
        }
    }

    /**
     * Each section gets the current iSection, which counts the toppings already added, so it
     * equals the index of its first topping in saleLines. For example, options with 2 and 3
     * toppings give sections at 0 and 2.
     */
    private void buildToppingSections() {
        int iSection = 0;
        ArrayList<SectionedGridAdapter.Section> items = new ArrayList<>();

        selections.clear();

        for (CustomizationOption option : options) {
            SectionedGridAdapter.Section item = new SectionedGridAdapter.Section(iSection,
                    option.getName(), describeRange(option.getMinPermitted(), option.getMaxPermitted()));
            items.add(item);

            CustomizationChoice sckuSelection = new CustomizationChoice();
            sckuSelection.setMinPermitted(option.getMinPermitted());
            sckuSelection.setMaxPermitted(option.getMaxPermitted());
            sckuSelection.setName(option.getName());
            ArrayList<MenuItem2> lstSckuItem = option.getItems();
            selections.add(sckuSelection);

            for (MenuItem2 sckuItem : lstSckuItem) {
                // Each line is built from the topping, the sale code and the parent line's
                // existing sub-toppings.
                SaleItem toppingSale = SaleHelper.buildEntry(sckuItem, saleCode, saleItem.getSubToppings(), activity);
                saleLines.add(toppingSale);
                sckuSelection.getItems().add(toppingSale);

                iSection++;
                // This runs after every added item, so the default is re-picked as the list grows,
                // and the first positive item still wins.
                selectDefault(sckuSelection);
                groupByItemId.put(toppingSale.hashCode(), sckuSelection);
            }
            // This is called after the loop so that itemSize counts every topping of the option.
            autoAssignQuantities(sckuSelection);
        }

        // onRemove zeroes only the quantity; the raw quantity keeps its last value.
        toppingAdapter = new SaleItemAdapter(activity, saleLines, new ToppingViewHolder.ToppingListener() {
            @Override
            public void onRemove(SaleItem topping) {
                topping.setQuantity(0);
                toppingAdapter.notifyDataSetChanged();
                updateSaveButton();
            }

            @Override
            public void onSelect(SaleItem topping) {
                onToppingClicked(topping);
            }
        });

        // The sectioned adapter wraps the topping adapter and inserts the headers at the section
        // positions.
        SectionedGridAdapter.Section[] arrItem = new SectionedGridAdapter.Section[items.size()];
        SectionedGridAdapter adapter = new SectionedGridAdapter(this.getContext(), R.layout.section_header_topping, R.id.name, toppingList, toppingAdapter);
        adapter.setSections(items.toArray(arrItem));
        toppingList.setAdapter(adapter);
        toppingAdapter.notifyDataSetChanged();
    }

    private void bindCloseButton() {
        closeButton14.setOnClickListener(view -> onCloseClicked(view));
    }

    private void bindHeader() {
        // The header shows the item name and its price for this sale code.
        titleText.setText(menuItem.getItemName() + " - " + MoneyFormat.formatCurrency(menuItem.getPriceForSource(saleCode)));
        moreButton.setText(App.getInstance().getResourceText(R.string.save));
    }

    /**
     * Sums the quantities of lines whose item id differs from the menu item's. remaining becomes
     * max minus that sum, cut to an int, and stays unchanged when max is 0. Example: max 5 with
     * other lines at 1.5 and 2 gives 3.5, so remaining is 1.
     */
    private void computeRemaining() {
        double sum = 0;
        for (Object pair : selection.getItems()) {
            SaleItem item = (SaleItem) pair;
            if (!item.getItemId().equals(menuItem.getItemId())) {
                sum += item.getQuantity();
            }
        }

        minChoice = selection.getMinPermitted();
        DebugLog.logDebug(TAG8, "Quanity " + sum + "/ " + selection.getMinPermitted() + "/ " + selection.getMaxPermitted());
        if (selection.getMaxPermitted() != 0)
            remaining = (int) (selection.getMaxPermitted() - sum);

    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    private void onSaveClicked(View view) {
        saveSelection();
    }

    /**
     * Package items keep their options as stored. For other items, each option's item ids are
     * looked up with the order-timeframe flag. The option's item list is replaced in place, and
     * the option is dropped when the lookup returns null.
     */
    private void loadOptions() {
        options.clear();
        if (menuItem.isPackageItem()) {
            options.addAll(menuItem.getCustomization().getOptions());
        } else {
            //Add and filter
            ArrayList<CustomizationOption> lstOption = menuItem.getCustomization().getOptions();

            for (int iC = 0; iC < lstOption.size(); ++iC) {
                CustomizationOption option = lstOption.get(iC);
                ArrayList<String> ids = option.getItemIds();

                ArrayList<MenuItem2> items = customizationDb.getItemsByIds(session.isConfigOrderTimeframe(), ids);
                if (items != null) {
                    option.setItems(items);
                    options.add(option);
                }
            }
        }
    }

    /**
     * The detail always starts at quantity 1. Add-ons are taken from saleLines by positive
     * quantity, and their SaleItem objects are changed in place. The dialog closes whether or not
     * a listener exists.
     */
    private void saveSelection() {
        if (saveListener != null) {
            DmSaleDetail sale = SaleHelper.createDetailForItem(menuItem, saleCode);
            sale.setQuantity(1);
            ArrayList<SaleItem> addOns = new ArrayList<>();
            String itemId = "";
            boolean isCk = menuItem.isPackageItem();
            if (isCk) {
                // The package id joins the item id with the detail's hashCode, so each saved
                // package gets its own id; non-package add-ons get an empty id.
                itemId = Utilities.joinWithAsterisk(menuItem.getItemId(), "" + sale.hashCode());
                sale.setPackageId(itemId);
                sale.setPromotionId(menuItem.getPromotionId());

            }

            for (SaleItem addOnItem : (ArrayList<SaleItem>) saleLines) {
                if (addOnItem.getQuantity() > 0) {
                    //Scale by the parent line's quantity
                    addOnItem.setQuantity(saleItem.getQuantity() * addOnItem.getQuantity());
                    addOnItem.setPackageId(itemId);
                    addOnItem.setPromotionId(menuItem.getPromotionId());
                    addOns.add(addOnItem);
                }

                //Raw quantity not set: derive it per unit of the detail
                if (addOnItem.getRawQuantity() == 0) {
                    // The detail quantity is 1 here, so the raw quantity becomes the scaled
                    // quantity.
                    addOnItem.setRawQuantity(addOnItem.getQuantity() / sale.getQuantity());
                }
            }

            // Any toppings the new detail already holds are replaced by this selection.
            sale.ensureToppings().clear();
            sale.ensureToppings().addAll(addOns);
            sale.updateItemAmounts();
            saveListener.onSave(sale);
        }

        dismiss();
    }

    private void onToppingClicked(final SaleItem topping) {
        DebugLog.logDebug(TAG8, "Start action");
        // A tap on a line not in the map only refreshes the grid and the button.
        CustomizationChoice group = (CustomizationChoice) groupByItemId.get(topping.hashCode());
        DebugLog.logDebug(TAG8, "Group ==> " + group);
        if (group != null) {
            // This sum is the group's total before the tap, and the range checks below use it.
            double sum = 0;
            for (SaleItem item : (ArrayList<SaleItem>) group.getItems()) {

                sum += item.getQuantity();

            }

            DebugLog.logDebug(TAG8, "Prev totlal " + sum + "/ " + group.getMinPermitted() + "/ " + group.getMaxPermitted());

            // The selection is cleared before the increment, so only the tapped topping ends up
            // selected.
            if (group.isSingleChoiceRequired()) {
                /**
                 * Single choice: the clicked topping replaces the current selection.
                 */
                group.clearSelection();
                topping.setQuantity(topping.getQuantity() + 1);
                topping.setRawQuantity(topping.getQuantity());
                group.setSelectedItem(topping);
            } else if (group.isInRange(sum + 1) || group.isCountAllowed(sum + 1)) {
                topping.setQuantity(topping.getQuantity() + 1);
                topping.setRawQuantity(topping.getQuantity());
            }


        }

        toppingAdapter.notifyDataSetChanged();
        updateSaveButton();
        DebugLog.logDebug(TAG8, "Start finish");
    }

    /**
     * Builds the section subtitle from resource strings. For example, min 1 and max 3 reads as
     * choose, from 1, to 3, item. Both zero, or min above a nonzero max, matches no branch and
     * gives an empty string.
     */
    private String describeRange(int min, int max) {
        String message = "";
        if (min == 0 && max == 0) {

        } else if (min == 0 && max > 0) {
            message = App.getInstance().getResourceText(R.string.choose) + " " + App.getInstance().getResourceText(R.string.max) + " " + max + " " + App.getInstance().getResourceText(R.string.item);
        } else if (min > 0 && min == max) {
            message = App.getInstance().getResourceText(R.string.must_choose) + " " + min + " " + App.getInstance().getResourceText(R.string.item);
        } else if (min > 0 && min < max) {
            message = App.getInstance().getResourceText(R.string.choose) + " " + App.getInstance().getResourceText(R.string.from) + " " + min + " " + App.getInstance().getResourceText(R.string.to) + " " + max + " " + App.getInstance().getResourceText(R.string.item);
        } else if (min > 0 && max == 0) {
            message = App.getInstance().getResourceText(R.string.choose) + " " + App.getInstance().getResourceText(R.string.min) + " " + min + " " + App.getInstance().getResourceText(R.string.item);
        }

        return message;
    }

    private boolean checkOtherLines() {
        //Walks all lines except the current item; always passes
        for (Object pair : selection.getItems()) {
            SaleItem item = (SaleItem) pair;
            if (!item.getItemId().equals(menuItem.getItemId()))
                item.getQuantity();
        }

        return true;
    }

    /**
     * Fails as soon as any group's total is invalid; with no groups it passes.
     */
    private boolean allGroupsSatisfied() {
        for (Object object : selections) {
            CustomizationChoice choice = (CustomizationChoice) object;
            if (!choice.isTotalValid()) {
                return false;
            }
        }

        DebugLog.logDebug(TAG8, "Check 1.2 Done True");
        return true;
    }


    /**
     * The save button is dimmed to half alpha and disabled until every check passes.
     */
    private void updateSaveButton() {
        if (allGroupsSatisfied() && checkOtherLines()) {
            moreButton.setAlpha(1F);
            moreButton.setEnabled(true);
        } else {
            moreButton.setAlpha(0.5F);
            moreButton.setEnabled(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent. moreButton and rootView are fields inherited
        // from BaseDialog that are assigned here.
        rootView14 = inflater.inflate(getLayoutResId(), null);
        titleText = (TextView) rootView14.findViewById(R.id.header_text);
        closeButton14 = (ImageView) rootView14.findViewById(R.id.btn_icon1);
        moreButton = (TextView) rootView14.findViewById(R.id.add_item);
        toppingList = (RecyclerView) rootView14.findViewById(R.id.list_topping);
        toppingList.setLayoutManager(new GridLayoutManager(activity, spanCount));
        moreButton.setOnClickListener(view -> onSaveClicked(view));
        rootView = rootView14.findViewById(R.id.parent);
        attachTouchListeners(rootView);
        rootView14.findViewById(R.id.relativeLayout_header).setBackgroundColor(getResources().getColor(R.color.gray_3));

        return rootView14;
    }

    /**
     * updateSaveButton runs last so the button reflects the default and auto-assigned quantities.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (menuItem == null) {
            dismiss();
            return;
        }
        loadOptions();
        bindHeader();
        bindCloseButton();
        buildToppingSections();
        updateSaveButton();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to be called before the window gets content, which is why it sits in
        // onCreateDialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.translucent_dark)));
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // activity comes from BaseDialog; the database and config must exist before onViewCreated
        // loads options.
        customizationDb = ItemDatabase.getInstance(activity);
        session = DeviceConfig.getInstance();
        spanCount = 3;
        if (selection != null) computeRemaining();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The soft keyboard is hidden against the inflated root whenever the dialog closes.
        Utilities.hideKeyboard(rootView14, activity);
    }
}
