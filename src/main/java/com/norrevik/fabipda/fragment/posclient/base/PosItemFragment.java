/*
 * Drives the item-picking side of a point-of-sale order screen: it shows menu items in a
 * four-column grid, filters them from a search field and turns item taps and typed codes into
 * order lines through orderManager. Search text is debounced on the shared handler before
 * filterRunnable either filters the adapter or restores the full list from allItemsCache. The
 * gridInitialized flag ties the steps together: refreshItemList clears it, setupItemGrid or
 * onMergeLoaded set it, and filtering waits until it is true. Grid scrolling and the section strip
 * are kept in step through findSectionAt and the two smooth scrollers.
 */
package com.norrevik.fabipda.fragment.posclient.base;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.norrevik.fabipda.adapter.SaleItemListAdapter;
import com.norrevik.fabipda.adapter.SectionItemAdapter;
import com.norrevik.fabipda.adapter.item.ItemListAdapter;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.bussiness.SaleBussiness;
import com.norrevik.fabipda.fragment.dialog.InputUnitDialog;
import com.norrevik.fabipda.fragment.order.ItemDetailFragment;
import com.norrevik.fabipda.fragment.order.ToppingDescDialog;
import com.norrevik.fabipda.fragment.order.ToppingSelectFragment;
import com.norrevik.fabipda.model.item.DmSectionItemType;
import com.norrevik.fabipda.model.item.MenuItem2;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.Utilities;

import app.adapter.ItemPriceViewHolder;

public class PosItemFragment extends BaseMergeOrderFragment{
    protected View searchContainer;
    protected EditText searchInput;
    protected ImageView clearButton;
    /**
     * Set for 500 ms after a customization dialog opens; while it is true, onItemClicked ignores
     * customizable items.
     */
    protected boolean dialogShowing = false;

    protected View placeholderView;
    private String lastInput;
    private boolean searching;
    /**
     * Latest search text; filterRunnable reads it when it runs, not when it is scheduled, so only
     * the newest value counts.
     */
    public String searchText = "";
    /**
     * An empty query restores the unfiltered list and clears gridInitialized, so the next
     * non-empty query sets up the grid again before filtering.
     */
    protected Runnable filterRunnable = new Runnable() {
        @Override
        public void run() {
            if (searchText.length() > 0) {
                showFilteredItems();
            } else {
                Utilities.hideKeyboard(searchContainer, activity);
                clearButton.setVisibility(View.GONE);
                itemList.clear();
                itemList.addAll(allItemsCache);
                refreshItemList();
                gridInitialized = false;
            }
        }
    };
    /**
     * Wraps onInputSubmitted as a Runnable so it can be posted to the handler.
     */
    protected Runnable inputRunnable = () -> onInputSubmitted();
    protected SaleItemListAdapter itemAdapter2;

    protected void scheduleFilter(String searchText) {
        // Removing the pending run first debounces typing: entering "a" and then "ab" within 700
        // ms gives a single filter run with "ab".
        handler.removeCallbacks(filterRunnable);
        this.searchText = searchText;
        handler.postDelayed(filterRunnable , 700);
    }

    // Each section header before a section shifts its items by one position
    private DmSectionItemType findSectionAt(int position) {
        // Walks sections from last to first and returns the first whose header position i +
        // startIndex is at or before position. With start indexes 0 and 3, position 5 gives
        // section 1 (header at 4) and position 3 gives section 0. A position before the first
        // header, such as -1 from an empty grid, gives null.
        for (int i = sectionTypes.size() - 1; i >= 0; i--) {
            DmSectionItemType sectionType = (DmSectionItemType) sectionTypes.get(i);
            if (i + sectionType.getStartIndex() <= position) return sectionType;
        }
        return null;
    }

    /**
     * Empty here; each path that changes the order calls it afterwards so an override can react to
     * the change.
     */
    @Override
    protected void onItemsChanged() {

    }

    /**
     * Callback from ItemDetailFragment: stores the returned detail in the order, then signals the
     * change.
     */
    private void onNewDetailSaved(DmSaleDetail saleDetail) {
        orderManager.addDetail(saleDetail);
        onItemsChanged();
    }

    private void onInputSubmitted() {
        DebugLog.logDebug(tag, "Last String "+ lastInput);
        if (!TextUtils.isEmpty(lastInput)) {
            String input = searchInput.getText().toString();
            if (lastInput.length() <= input.length()) {
                input = input.substring(lastInput.length());
            }
            searchInput.setText(input);
            searchInput.setSelection(input.length());
        }
        // The whole field text is the code to look up; the field is then cleared and refocused for
        // the next entry whether or not a match was found.
        lastInput = searchInput.getText().toString();
        searching = false;
        MenuItem2 item = itemRepository.findByCode(lastInput);
        DebugLog.logDebug(tag, "item / "+ lastInput+ "/ ");
        lastInput = "";
        searchInput.setText("");
        searchInput.requestFocus();
        // An unknown code adds nothing and leaves the order unchanged.
        if (item != null) {
            orderManager.addItem(item);
            onItemsChanged();
        }
    }

    /**
     * Callback from the InputUnitDialog opened by showDetailDialog.
     */
    private void onDetailEditedInDialog(DmSaleDetail detail) {
        orderManager.addDetail(detail);
        onItemsChanged();
    }

    /**
     * Callback from ToppingSelectFragment.
     */
    private void onDetailEditedInCustomization(DmSaleDetail saleDetail) {
        orderManager.addDetail(saleDetail);
        onItemsChanged();
    }

    /**
     * Callback from ToppingDescDialog.
     */
    private void onDetailEditedInModifier(DmSaleDetail saleDetail) {
        orderManager.addDetail(saleDetail);
        onItemsChanged();
    }

    @Override
    protected void onScrolledToTop() {
        // Highlights the section that holds the first visible grid item and scrolls the section
        // strip to it. When no section is found, only the highlight is cleared.
        int position = gridManager.findFirstVisibleItemPosition();
        sectionAdapter.selectedItem = findSectionAt(position);
        sectionAdapter.notifyDataSetChanged();
        if (sectionAdapter.selectedItem != null) {
            int index = sectionTypes.indexOf(sectionAdapter.selectedItem);
            linearLayoutManager.findFirstVisibleItemPosition();
            scrollToSection(index);
        }
    }

    @Override
    protected void onItemClicked(MenuItem2 item, boolean longClick) {
        // Items with customization options always go to a customization dialog. Otherwise the unit
        // code and the long-click flag choose between the unit dialog, the detail dialog, a direct
        // new detail line and a plain addItem.
        com.norrevik.fabipda.model.customization.CustomizationOptions customOptions = item.getCustomization();
        if (customOptions != null && customOptions.getOptions() != null) {
            if (!dialogShowing) {
                showCustomizationDialog(item);
            }
        } else {
            // Items with a secondary unit open the unit input dialog.
            boolean isCombo = !TextUtils.isEmpty(item.getUnitCode());
            if (longClick) {
                if (isCombo) {
                    showDetailDialog(item);
                    // Dialog paths return early because their save callbacks call onItemsChanged
                    // themselves.
                    return;
                } else {
                    if (!TextUtils.isEmpty(item.getDescription())) {
                        PosItemFragment f = this;
                        ItemDetailFragment.newInstance(item, orderManager.getSale().getPriceType(), saleDetail -> f.onNewDetailSaved(saleDetail))
                            .show(activity.getSupportFragmentManager(), tag);
                        return;
                    } else {
                        // A long click on an item with no description builds a new detail from the
                        // sale's price and service type instead of going through addItem as a
                        // short click does.
                        orderManager.addDetail(SaleBussiness.createDetail(item, orderManager.getSale().getPriceType(), orderManager.getSale().getServiceType()));
                    }
                }
            } else {
                if (isCombo) {
                    showDetailDialog(item);
                    return;
                } else {
                    orderManager.addItem(item);
                }
            }
            onItemsChanged();
        }
    }

    protected void refreshItemList() {
        // Recycler mode and section mode build the list differently; either way gridInitialized is
        // cleared so the next search sets up the grid again.
        if (App.getInstance().getDevice().getSettings().isRecyclerMode()) {
            setupRecycler();
        } else {
            setupSections();
            scheduleCheck();
        }
        gridInitialized = false;
    }

    @Override
    protected void setupItemGrid() {
        // Four columns per row. The adapter reads itemList directly, so changes to that list show
        // after a notify.
        gridManager = new GridLayoutManager(activity, 4);
        recyclerView.setLayoutManager(gridManager);
        itemAdapter = new ItemListAdapter(activity, itemList, orderManager.getSale());
        // A blocked-item event is handled as a long click.
        itemAdapter.setListener(new ItemPriceViewHolder.OnItemActionListener() {
            @Override
            public void onItemClick(MenuItem2 item) {
                onItemClicked(item, false);
            }

            @Override
            public void onItemBlocked(MenuItem2 item) {
                onItemClicked(item, true);
            }
        });
        itemAdapter.notifyDataSetChanged();
        recyclerView.setAdapter(itemAdapter);
        // In recycler mode the list is already in place, so the grid counts as ready at once.
        // Otherwise the list is reloaded and gridInitialized stays false until onMergeLoaded sets
        // it.
        if (App.getInstance().getDevice().getSettings().isRecyclerMode()) {
            gridInitialized = true;
        } else if (!gridInitialized) {
            itemList.clear();
            loadDataFromLocal();
        }
    }

    @Override
    protected void onMergeLoaded() {
        itemAdapter.notifyDataSetChanged();
        // Reapplies the current search text to the loaded items, so a query typed while loading is
        // not lost.
        itemAdapter.getFilter(allItemsCache).filter(searchText);
        gridInitialized = true;
    }


    private void resetDialogShowing() {
        dialogShowing = false;
    }

    private void showFilteredItems() {
        clearButton.setVisibility(View.VISIBLE);
        // The filter is applied only once the grid is ready; when setupItemGrid has to reload
        // data, onMergeLoaded applies the filter instead.
        if (!gridInitialized) {
            setupItemGrid();
        }
        if (gridInitialized) {
            itemAdapter.getFilter(allItemsCache).filter(searchText);
        }
    }

    public void scrollToSection(int sectionIndex) {
        // Smoothly scrolls the section strip, not the item grid, to the given section index.
        bottomScroller.setTargetPosition(sectionIndex);
        linearLayoutManager.startSmoothScroll(bottomScroller);
    }

    protected void showDetailDialog(MenuItem2 item) {
        // The detail is built before the dialog opens and priced with the sale's current price and
        // service type; it is added to the order in onDetailEditedInDialog.
        DmSaleDetail detail = SaleBussiness.createDetail(item, orderManager.getSale().getPriceType(), orderManager.getSale().getServiceType());
        boolean combo = !TextUtils.isEmpty(item.getUnitCode());
        PosItemFragment f = this;
        InputUnitDialog.newInstance(orderManager.getSale(), detail, false, combo, false,
            saleDetail -> f.onDetailEditedInDialog(saleDetail))
            .show(activity.getSupportFragmentManager(), tag);
    }

    protected void showCustomizationDialog(MenuItem2 item) {
        DialogFragment d;
        // A device setting chooses which topping dialog opens; both variants add the returned
        // detail to the order.
        if (App.getInstance().getDevice().getSettings().isToppingDescEnabled()) {
            PosItemFragment f = this;
            d = ToppingDescDialog.newInstance(item, orderManager.getSale().getPriceType(), saleDetail -> f.onDetailEditedInModifier(saleDetail));
        } else {
            PosItemFragment f = this;
            d = ToppingSelectFragment.newInstance(item, orderManager.getSale().getPriceType(), saleDetail -> f.onDetailEditedInCustomization(saleDetail));
        }
        d.show(activity.getSupportFragmentManager(), tag);
        // Blocks repeated clicks from opening a second dialog for a short time
        dialogShowing = true;
        PosItemFragment f = this;
        handler.postDelayed(() -> f.resetDialogShowing(), 500);
    }

    protected LinearLayoutManager linearLayoutManager;
    protected ListView listView;

    @Override
    protected void onSectionUnselected(int position, DmSectionItemType item) {
        // Offset 0 puts the section's first grid position at the top before the section is
        // highlighted.
        gridManager.scrollToPositionWithOffset(position, 0);
        sectionAdapter.selectedItem = item;
        sectionAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSectionIndexSelected(int index) {
        // Smoothly scrolls the item grid, not the section strip, to the given position using
        // topScroller.
        topScroller.setTargetPosition(index);
        gridManager.startSmoothScroll(topScroller);


    }
}
