/*
 * A full-screen dialog that lets the user pick customization choices (toppings or combo parts) for
 * one menu item, set a quantity and a note, and pass the result to a listener as a DmSaleDetail.
 * After newInstance stores the item, onCreate fetches the database and device config, onCreateView
 * binds the views, and onViewCreated runs a fixed sequence: load the option groups, fill the
 * header, wire the listeners, turn each group into a CustomizationChoice of SaleItem rows, and
 * show them under section headers. Tapping a row either adds to its quantity within the group's
 * limits or, for a sub-item that has its own customizations, opens a nested ToppingDialogFragment
 * whose result is written back into the row. The add button is enabled only while every group is
 * valid. Search text is debounced and swaps in a flat filtered adapter over the same SaleItem
 * objects, so quantities set in either view are shared.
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
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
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
import java.util.Map;

public class ToppingSelectFragment extends BaseDialog {



	protected static final String TAG = "com.norrevik.fabipda.fragment.order.f3";
	private ArrayList<CustomizationOption> groups = new ArrayList<>();
	private TextView addButton;
	/**
	 * Maps the string itemId + group hashCode to the menu item shown in that group; for example
	 * item "A1" in a group whose hashCode is 42 is stored under "A142". isCustomized and the row
	 * listeners rebuild the same key from a SaleItem's itemId and hashGroup.
	 */
	private Map<String, MenuItem2> itemMap = new HashMap<>();
	/**
	 * Finds the CustomizationChoice that a row belongs to, keyed by the SaleItem's hashCode;
	 * filled in buildSections and read on every tap and in openEditDialog.
	 */
	private Map<Integer, CustomizationChoice> groupByItem = new HashMap<>();
	/**
	 * One CustomizationChoice per loaded group, in the same order as groups; allGroupsValid checks
	 * only these.
	 */
	private ArrayList<CustomizationChoice> groupList = new ArrayList<>();
	private ArrayList headers;
	/**
	 * Flat list of every row across all groups, in section order; it backs the sectioned adapter
	 * and is copied into filteredItems for search.
	 */
	private ArrayList<SaleItem> saleItems = new ArrayList<>();
	private MenuItem2 item;
	private ImageView iconButton, expandButton;
	private OnDetailSelectedListener listener;
	private View descriptionLayout, descriptionDivider;
	private View upButton, downButton;
	private RecyclerView toppingList;
	private TextView headerText, description;
	private SaleItemAdapter adapter;
	private ItemDatabase database;
	private DeviceConfig config;
	private Handler handler;
	private View rootView;
	private ArrayList<SaleItem>  pendingItems = new ArrayList<>(), filteredItems = new ArrayList<>();
	private EditText quantityInput, noteInput, searchInput;
	private SaleItemAdapter filteredAdapter;
	private View searchLayout, keyboardLayout, clearSearchButton;
	private int spanCount = 2;
	private String saleKey = "";
	private CloseReceiver closeReceiver;
	private SimpleDraweeView imageView;
	private boolean expanded = false;

	public String searchText = "";
	/**
	 * Runs 700 ms after the last search keystroke (see onSearchTextChanged). Non-empty text
	 * rebuilds the filtered adapter from all rows before filtering; empty text restores the
	 * sectioned adapter, because the filtered list has no headers.
	 */
	protected Runnable searchRunnable = new Runnable() {
		@Override
		public void run() {
			if(searchText.length()>0){
				clearSearchButton.setVisibility(View.VISIBLE);
				setupFilteredAdapter();
				filteredAdapter.createFilter(filteredItems).filter(searchText);
				filteredAdapter.notifyDataSetChanged();
			}else{
				clearSearchButton.setVisibility(View.GONE);
				filteredItems.clear();
				setupToppingAdapter();
			}
		}
	};

	private void decreaseQuantity(View view) {
		changeQuantity(false);
	}

	private void increaseQuantity(View view) {
		changeQuantity(true);
	}

	private void showKeyboard(View view) {
		slideInKeyboard();
		keyboardLayout.setVisibility(View.VISIBLE);
	}

	private void hideKeyboard(View view) {
		slideOutKeyboard();
		keyboardLayout.setVisibility(View.GONE);
	}

	private void clearSearch(View view) {
		searchInput.setText("");
	}

	private void toggleDescription(View view) {
		expanded = !expanded;
		setDescriptionExpanded(expanded);
	}

	/**
	 * Keys from the on-screen number pad are forwarded only while the quantity field is focusable.
	 */
	private void onKeyboardKey(int key) {
		if (quantityInput.isFocusable()) {
			keyboard.handleKey(quantityInput, key);
		}
	}

	private void hideQuantityKeyboard() {
		Utilities.hideKeyboard(quantityInput, activity);
	}

	private void onAddClicked(View view) {
		addSelectedItems();
	}

	/**
	 * Callback target of the nested edit dialog: copies its sub-toppings, quantity and note onto
	 * the row. The group's single-choice selection is updated before distributeRawQuantity runs,
	 * then both adapters and the add button are refreshed.
	 */
	private void applyDetail(SaleItem saleItem, CustomizationChoice choice, DmSaleDetail detail) {
		saleItem.setSubToppings(detail.ensureToppings());
		saleItem.setQuantity(detail.getQuantity());
		saleItem.setRawQuantity(detail.getQuantity());
		saleItem.setNote(detail.getNote());
		updateGroupSelection(choice, saleItem);
		saleItem.distributeRawQuantity();
		adapter.notifyDataSetChanged();
		if (filteredAdapter != null) {
			filteredAdapter.notifyDataSetChanged();
		}
		updateAddButton();
		DebugLog.logDebug(TAG, "Saldetail top " + detail.getQuantity() + " " + detail.ensureToppings().size());
	}

	/**
	 * Combo items already carry their MenuItem2 objects, so they are indexed first and then
	 * refreshed from the database; syncGroupsWithDb finds its targets through itemMap, so
	 * indexItems must run before it. Other items have their groups loaded from the database by
	 * ids.
	 */
	private void loadData() {
		groups.clear();
		itemMap.clear();
		if (item.isCombo()) {
			indexItems();
			syncGroupsWithDb();
			groups.addAll(item.getCustomizations().getItems());
		} else {
			loadGroups();
		}
	}

	/**
	 * The item, sale key and listener live only in fields, not in fragment arguments; if item is
	 * null when the view is created, onViewCreated dismisses the dialog.
	 */
	public static ToppingSelectFragment newInstance(MenuItem2 item, String saleKey, OnDetailSelectedListener listener) {
		ToppingSelectFragment fragment = new ToppingSelectFragment();
		fragment.item = item;
		fragment.saleKey = saleKey;
		fragment.listener = listener;
		return fragment;
	}

	/**
	 * Builds the sale detail and always dismisses, even when nothing is sent because there is no
	 * listener or the quantity field is empty. Only rows with a quantity above zero become
	 * toppings; each gets the combo package id (an empty string for non-combos) and the item's
	 * promotion id, and its hash group is cleared. Nested sub-toppings receive the same package
	 * and promotion ids. Amounts are recalculated only after all toppings have been added.
	 */
	private void addSelectedItems() {
		String qtyText = quantityInput.getText().toString();
		boolean hasQty = listener != null && !TextUtils.isEmpty(qtyText);
		if (hasQty) {
			DmSaleDetail detail = SaleHelper.createDetailForItem(item, saleKey);

			detail.setQuantity(Double.parseDouble(qtyText));
			detail.setNote(noteInput.getText().toString().trim());
			ArrayList toppings = detail.ensureToppings();
			String hashCode = "";
			// For a combo the package id joins the item id and this detail's hashCode, so
			// sub-items from different adds of the same combo get different ids; the unit is set
			// to "CB".
			if (item.isCombo()) {
				hashCode = Utilities.joinWithAsterisk(item.getItemId(), "" + detail.hashCode());
				detail.setPackageId(hashCode);
				detail.setUnitId("CB");
				detail.setPromotionId(item.getPromotionId());
			}
			for (SaleItem subItem : saleItems) {
				if (subItem.getQuantity() > 0) {

					subItem.setQuantity(subItem.getQuantity());

					subItem.setPackageId(hashCode);
					subItem.setPromotionId(item.getPromotionId());
					subItem.setHashGroup(null);
					toppings.add(subItem);

					for (SaleItem chid : subItem.getSubToppings()) {
						chid.setPackageId(hashCode);
						chid.setPromotionId(item.getPromotionId());
					}
				}

			}
			detail.updateItemAmounts();
			if (item.isVirtualItem()) {
				// Hàng ảo: tách từng topping thành một mục riêng
				for (SaleItem s : detail.ensureToppings()) {
					DmSaleDetail newDetail = SaleHelper.toSaleDetail(s);
					newDetail.ensureToppings().addAll(s.getSubToppings());
					listener.onDetailSelected(newDetail);

				}

			} else {
				listener.onDetailSelected(detail);
			}
		}
		dismiss();
	}

	/**
	 * A tap adds one unit to the row. The current group total is summed first. A single-choice
	 * group clears its selection and marks the tapped row as selected. Any other group accepts the
	 * tap only when the new total passes isInRange or isCountAllowed; for example, with a total of
	 * 2 the check runs with 3. A row with no group is left unchanged, but the lists and the add
	 * button are still refreshed.
	 */
	private void onItemClicked(SaleItem saleItem) {
		String tag = TAG;
		DebugLog.logDebug(tag, "Start action");
		CustomizationChoice selectedGroup = groupByItem.get(saleItem.hashCode());
		double total = 0;
		DebugLog.logDebug(tag, "Group ==> " + (selectedGroup));
		if (selectedGroup != null) {
			for (SaleItem r : selectedGroup.getItems()) {
				total += r.getQuantity();
			}
			DebugLog.logDebug(TAG, "Prev totlal " + total + "/ "+(selectedGroup.getMinPermitted())+ "/ "+(selectedGroup.getMaxPermitted()));
			if (selectedGroup.isSingleChoiceRequired()) {
				selectedGroup.clearSelection();

				saleItem.setQuantity(saleItem.getQuantity() + 1);
				saleItem.setRawQuantity(saleItem.getQuantity());


				selectedGroup.setSelectedItem(saleItem);
			} else {

				total += 1;
				if (selectedGroup.isInRange(total) || selectedGroup.isCountAllowed(total)) {
					saleItem.setQuantity((saleItem.getQuantity() + 1));

					saleItem.setRawQuantity(saleItem.getQuantity());

				}
			}
		}
		adapter.notifyDataSetChanged();
		if (filteredAdapter != null) {
			filteredAdapter.notifyDataSetChanged();
		}
		updateAddButton();
		DebugLog.logDebug(TAG, "Start finish");
	}

	/**
	 * Only single-choice groups are affected; the selection is cleared unless the row is already
	 * the selected index, so re-applying the same row keeps its state.
	 */
	private void updateGroupSelection(CustomizationChoice group, SaleItem saleItem) {
		if (group.isSingleChoiceRequired()) {
			int currentIndex = group.getItems().indexOf(saleItem);
			if (currentIndex != group.getSelectedIndex()) {
				group.clearSelection();
			}
			group.setSelectedItem(saleItem);
		}
		DebugLog.logDebug(TAG, "Start finish");
	}

	/**
	 * Each call doubles or halves the image's current measured size, so expand and collapse must
	 * alternate; for example, 80 px becomes 160 and then 80 again.
	 */
	private void setDescriptionExpanded(boolean expand) {
		if (expand) {
			description.setSingleLine(false);
			expandButton.setImageResource(R.drawable.up_des_topping);
			imageView.getLayoutParams().height = (imageView.getHeight() * 2);
			imageView.getLayoutParams().width = (imageView.getWidth() * 2);
		} else {
			description.setSingleLine(true);
			expandButton.setImageResource(R.drawable.down_des_topping);
			imageView.getLayoutParams().height = (imageView.getHeight() / 2);
			imageView.getLayoutParams().width = (imageView.getWidth() / 2);
		}
		imageView.requestLayout();
	}

	/**
	 * Decrementing from 1 or less is ignored, so the quantity never drops below 1 this way. Text
	 * that is not a number is left as it is.
	 */
	private void changeQuantity(boolean incrementMode) {
		BigDecimal quantity = stepQuantity(quantityInput.getText().toString(), incrementMode);
		if (quantity == null) {
			return;
		}
		quantityInput.setText(quantity.toPlainString());
	}

	/**
	 * Sends the action that CloseReceiver answers by dismissing. It is dispatched before this
	 * instance registers its own receiver in onViewCreated.
	 */
	private void registerSingleEditAction() {
		Intent intent = new Intent();
		intent.setAction("DIALOG_SINGLE_EDIT");
		App.getInstance().dispatchLocalIntent(intent);
	}

	/**
	 * Does nothing for a row with no group in groupByItem. Otherwise the lambda captures this row
	 * and group so that the nested dialog's result is applied to them.
	 */
	private void openEditDialog(MenuItem2 menuItem, final SaleItem saleItem) {

		CustomizationChoice group = groupByItem.get(saleItem.hashCode());
		if (group == null) {
			return;
		}
		ToppingDialogFragment dialog = ToppingDialogFragment.newInstance(
				menuItem, group, saleKey, detail -> applyDetail(saleItem, group, detail));
		dialog.show(activity.getSupportFragmentManager(), TAG);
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
	 * Builds the range hint under a section header. For example, min 0 and max 2 reads choose,
	 * max, 2, item; min 2 and max 2 reads must choose 2 item; min 1 and max 3 gives a from/to
	 * text. Min 0 with max 0, or any pair that fits none of the branches (such as min 4, max 2),
	 * gives an empty string.
	 */
	private String buildRangeText(int min, int max) {
		String result = "";
		if (min == 0 && max == 0) {
		} else if (min == 0 && max > 0) {
			result = App.getInstance().getResourceText(R.string.choose) + " " + App.getInstance().getResourceText(R.string.max) + " " + max + " " + App.getInstance().getResourceText(R.string.item);
		} else if (min > 0 && min == max) {
			result = App.getInstance().getResourceText(R.string.must_choose) + " " + min + " " + App.getInstance().getResourceText(R.string.item);
		} else if (min > 0 && min < max) {
			result = App.getInstance().getResourceText(R.string.choose) + " " + App.getInstance().getResourceText(R.string.from) + " " + min + " " + App.getInstance().getResourceText(R.string.to) + " " + max + " " + App.getInstance().getResourceText(R.string.item);
		} else if (min > 0 && max == 0) {
			result = App.getInstance().getResourceText(R.string.choose) + " " + App.getInstance().getResourceText(R.string.min) + " " + min + " " + App.getInstance().getResourceText(R.string.item);
		}
		return result;
	}

	/**
	 * Any exception from unregistering is swallowed, so a dismiss that runs when no receiver was
	 * registered does not fail.
	 */
	private void unregisterCloseReceiver() {
		try {
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(closeReceiver);
			DebugLog.logDebug(TAG, "unRegistMainBroadCast");
		} catch (Exception e) {
		}
	}

	/**
	 * With no groups the result is true, so an item without customizations can be added at once.
	 */
	private boolean allGroupsValid() {
		for (CustomizationChoice g : groupList) {
			if (!g.isTotalValid()) {
				return false;
			}
		}
		DebugLog.logDebug(TAG, "Check 1.2 Done True");
		return true;
	}

	/**
	 * Uses the same key format as loadGroups, so the later lookups by itemId + hashGroup find
	 * these combo menu items.
	 */
	private void indexItems() {
		for (CustomizationOption g : item.getCustomizations().getItems()) {
			long groupId = g.hashCode();
			for (MenuItem2 sub : g.getItems()) {
				String key = sub.getItemId() + groupId;
				itemMap.put(key, sub);
			}
		}
	}

	/**
	 * Prefills quantities only when min and max are both nonzero, equal, and at least the number
	 * of rows. Rows that have their own customizations are skipped. For example, max 3 with 3 rows
	 * gives 1 each; max 6 with 3 rows gives 2 each; max 5 with 2 rows gives remain 2 and reat 1,
	 * so the first row gets 2 and the last row 2 + 1 = 3.
	 */
	private void autoAssignQuantities(CustomizationChoice group) {
		int size = group.getItems().size();
		if (size == 0) {
			return;
		}
		if ((group.getMaxPermitted() != 0 && group.getMinPermitted() != 0)
				&& group.getMinPermitted() == (group.getMaxPermitted())
				&& group.getMaxPermitted() >= size) {
			DebugLog.logDebug(TAG, "Auto choice accept");
			if (size == group.getMaxPermitted()) {
				for (SaleItem i : group.getItems()) {
					if (isCustomized(i)) continue;
					i.setQuantity(1);
					i.setRawQuantity(i.getQuantity());

				}
			} else if (size < group.getMaxPermitted()) {

				if (group.getMaxPermitted() % size == 0) {
					int qty = group.getMaxPermitted() / size;
					for (SaleItem i : group.getItems()) {
						if (isCustomized(i)) continue;
						i.setQuantity(qty);
						i.setRawQuantity(i.getQuantity());

					}
				} else {
					int remain = group.getMaxPermitted() / size;
					int reat = group.getMaxPermitted() % size;
					for (int i = 0; i < size; i++) {

						SaleItem item = group.getItems().get(i);
						if (isCustomized(item)) continue;
						item.setQuantity(remain);
						item.setRawQuantity(item.getQuantity());

						if (i == size - 1) {
							item.setQuantity(remain + reat);
							item.setRawQuantity(item.getQuantity());

						}
					}
				}
			}
		}
	}

	/**
	 * True when the menu item behind this row has a customization list of its own; such rows open
	 * the nested dialog instead of being counted directly.
	 */
	private boolean isCustomized(SaleItem saleItem) {

		String key = saleItem.getItemId() + saleItem.getHashGroup();
		MenuItem2 menuItem = itemMap.get(key);
		if (menuItem != null && menuItem.getCustomizations() != null && menuItem.getCustomizations().getItems() != null) {
			return true;
		}
		return false;
	}

	private void updateAddButton() {
		if (allGroupsValid()) {
			addButton.setAlpha(1f);
			addButton.setEnabled(true);
		} else {
			addButton.setAlpha(0.5f);
			addButton.setEnabled(false);
		}
	}

	/**
	 * Requires buildSections to have run, because headers must be non-null. A row whose menu item
	 * has its own customizations opens the edit dialog on select; any other row is incremented
	 * through onItemClicked.
	 */
	private void setupToppingAdapter() {
		adapter = new SaleItemAdapter(activity, saleItems, new ToppingViewHolder.ToppingListener() {
			@Override
			public void onRemove(SaleItem saleItem) {
				saleItem.setQuantity(0);

				adapter.notifyDataSetChanged();
				updateAddButton();
			}

			@Override
			public void onSelect(SaleItem item) {
				String key = item.getItemId() + item.getHashGroup();

				MenuItem2 subItem = itemMap.get(key);
				DebugLog.logDebug(TAG, "map item " + subItem + "/ " + key);
				if (subItem == null || subItem.getCustomizations() == null || subItem.getCustomizations().getItems() == null) {
					onItemClicked(item);
				} else {
					openEditDialog(subItem, item);
				}

			}
		});
		// Each section's index is the position of the group's first row in saleItems; for example,
		// a first group of 3 rows puts the second header at 3.
		HeaderSectionAdapter.Section[] dummy = new HeaderSectionAdapter.Section[headers.size()];
		HeaderSectionAdapter wrappedAdapter = new HeaderSectionAdapter(getActivity(),
				R.layout.section_header_topping, R.id.name, toppingList, adapter);
		wrappedAdapter.setSections((HeaderSectionAdapter.Section[]) headers.toArray(dummy));
		toppingList.setAdapter(wrappedAdapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Builds a new adapter and layout manager on every search run. filteredItems holds the same
	 * SaleItem objects as saleItems, so quantity changes made while filtering still count in the
	 * groups and in addSelectedItems.
	 */
	private void setupFilteredAdapter() {
		filteredItems.clear();
		filteredItems.addAll(saleItems);
		toppingList.setLayoutManager(new GridLayoutManager(activity, spanCount));
		filteredAdapter = new SaleItemAdapter(activity, filteredItems, new ToppingViewHolder.ToppingListener() {
			@Override
			public void onRemove(SaleItem saleItem) {
				saleItem.setQuantity(0);

				filteredAdapter.notifyDataSetChanged();
				updateAddButton();
			}

			@Override
			public void onSelect(SaleItem item) {
				String key = item.getItemId() + item.getHashGroup();

				MenuItem2 subItem = itemMap.get(key);
				DebugLog.logDebug(TAG, "map item " + subItem + "/ " + key);
				if (subItem == null || subItem.getCustomizations() == null || subItem.getCustomizations().getItems() == null) {
					onItemClicked(item);
				} else {
					openEditDialog(subItem, item);
				}

			}
		});
		toppingList.setAdapter(filteredAdapter);
		filteredAdapter.notifyDataSetChanged();
	}

	private void bindListeners() {
		iconButton.setOnClickListener(v -> onCloseClicked(v));
		downButton.setOnClickListener(v -> decreaseQuantity(v));
		upButton.setOnClickListener(v -> increaseQuantity(v));
		quantityInput.setOnClickListener(v -> showKeyboard(v));
		keyboardLayout.setOnClickListener(v -> hideKeyboard(v));
		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				onSearchTextChanged(s.toString());
			}
		});
		clearSearchButton.setOnClickListener(v -> clearSearch(v));
		expandButton.setOnClickListener(v -> toggleDescription(v));
	}

	/**
	 * Refreshes each combo sub-item in place from the database through copyFrom, so the group and
	 * itemMap keep the same objects. Results with no matching key in itemMap are ignored.
	 */
	private void syncGroupsWithDb() {
		for (CustomizationOption g : item.getCustomizations().getItems()) {
			ArrayList<String> itemIds = new ArrayList<>();
			for (MenuItem2 menuItem : g.getItems()) {


				itemIds.add(menuItem.getItemId());
			}
			long groupId = g.hashCode();
			ArrayList<MenuItem2> dbResults = database.getItemsByIds(config.isConfigOrderTimeframe(), itemIds);
			if (dbResults != null) {
				for (MenuItem2 dbItem : dbResults) {
					String key = dbItem.getItemId() + groupId;
					MenuItem2 ref = itemMap.get(key);
					if (ref != null) {
						ref.copyFrom(dbItem);
						// When the price-change state is STATE_CHANGE_SECOND, both the OTS and TA
						// prices are set to the database TA price.
						if(ref.getStateChangePrice()==MenuItem2.STATE_CHANGE_SECOND){
							ref.setOtsPrice(dbItem.getTaPrice());
							ref.setTaPrice(dbItem.getTaPrice());
						}
					}
				}
			}
		}
	}

	/**
	 * Replaces each option's items with the database rows and indexes them. An option for which
	 * the lookup returns null is left out of groups entirely, so it gets no header and no
	 * validation.
	 */
	private void loadGroups() {
		ArrayList<CustomizationOption> options = item.getCustomizations().getItems();
		for (int i = 0; i < options.size(); i++) {
			CustomizationOption option = options.get(i);

			ArrayList<String> ids = option.getItemIds();
			ArrayList<MenuItem2> subItems = database.getItemsByIds(config.isConfigOrderTimeframe(), ids);
			long groupId = option.hashCode();
			if (subItems != null) {
				for (MenuItem2 subItem : subItems) {
					String key = subItem.getItemId() + groupId;
					itemMap.put(key, subItem);
				}
				option.setItems(subItems);
				groups.add(option);
			}
		}
	}

	/**
	 * The price shown depends on the sale key. When there is no description, the expand button and
	 * description area are hidden. Decimal input on the number pad follows the device's
	 * decimal-quantity setting.
	 */
	private void bindHeader() {

		String priceText = MoneyFormat.formatCurrency(item.getPriceForSource(saleKey));
		if(item.isVirtualItem()){
			priceText = priceText + " " + activity.getString(R.string.virtual_item);
		}
		headerText.setText(item.getItemName() + " - " + priceText);
		description.setText(item.getDescription());

		if (!TextUtils.isEmpty(item.getThumbImagePath())) {
			imageView.setImageURI(item.getThumbImagePath());
		} else {
			imageView.setActualImageResource(R.drawable.default_square);
		}
		if (TextUtils.isEmpty(item.getDescription())) {
			expandButton.setVisibility(View.GONE);
			descriptionLayout.setVisibility(View.GONE);
			descriptionDivider.setVisibility(View.GONE);
		} else {
			expandButton.setVisibility(View.VISIBLE);
		}
		addButton.setText(App.getInstance().getResourceText(R.string.add));

		setupInputField(quantityInput);
		keyboard.setOnKeyListener(key -> onKeyboardKey(key));
		keyboard.setDecimalEnabled(App.getInstance().getDevice().getConfig().isDecimalQuantity());

	}

	/**
	 * Creates one header and one CustomizationChoice per group, copying its min and max, and one
	 * SaleItem per variant, tagged with the group's hashCode as hashGroup. Auto quantities are
	 * applied per group after its rows exist. When there are no rows at all, the search bar is
	 * hidden.
	 */
	private void buildSections() {
		headers = new ArrayList<>();
		saleItems.clear();
		groupList.clear();
		int index = 0;
		for (CustomizationOption group : groups) {
			headers.add(new HeaderSectionAdapter.Section(index, group.getName(), buildRangeText(group.getMinPermitted(), group.getMaxPermitted())));
			CustomizationChoice filteredGroup = new CustomizationChoice();
			filteredGroup.setMinPermitted(group.getMinPermitted());
			filteredGroup.setMaxPermitted(group.getMaxPermitted());
			filteredGroup.setName(group.getName());
			ArrayList<MenuItem2> variants = group.getItems();
			String groupId = "" + group.hashCode();
			groupList.add(filteredGroup);


			for (MenuItem2 option : variants) {


				// The row is built for the current sale key, so prices match the sale source.
				SaleItem saleItem = SaleHelper.createEntryForItem( option, saleKey, activity);
				saleItem.setHashGroup(groupId);
				saleItems.add(saleItem);
				filteredGroup.getItems().add(saleItem);
				index++;
				groupByItem.put(saleItem.hashCode(), filteredGroup);
			}
			autoAssignQuantities(filteredGroup);
		}
		if (saleItems.isEmpty()) {
			searchLayout.setVisibility(View.GONE);
		}
	}

	private void registerCloseReceiver() {
		closeReceiver = new CloseReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("DIALOG_SINGLE_EDIT");
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(closeReceiver, filter);
	}

	private void onCloseClicked(View v) {
		dismiss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout depends on the phone-UI setting in config, so onCreate must have set config
		// first.
		rootView = inflater.inflate(getLayoutResId(), null);
		headerText = (TextView) rootView.findViewById(R.id.header_text);
		iconButton = (ImageView) rootView.findViewById(R.id.btn_icon1);
		addButton = (TextView) rootView.findViewById(R.id.add_item);
		toppingList = (RecyclerView) rootView.findViewById(R.id.list_topping);
		toppingList.setLayoutManager(new GridLayoutManager(activity, spanCount));
		upButton =  rootView.findViewById(R.id.up);
		downButton =  rootView.findViewById(R.id.down);
		quantityInput =  rootView.findViewById(R.id.quantity);
		// Posted so the system keyboard is hidden only after the view has been attached.
		quantityInput.post(() -> {
			hideQuantityKeyboard();
		});
		addButton.setOnClickListener(view -> onAddClicked(view));

		parentView = rootView.findViewById(R.id.parent);
		noteInput =  rootView.findViewById(R.id.note);
		noteInput.clearFocus();
		keyboardLayout = rootView.findViewById(R.id.layout_keybroad);

		keyboard = new NumberKeyboard((rootView.findViewById(R.id.number_keyboard)));
		searchInput =  rootView.findViewById(R.id.text_search);

		clearSearchButton = rootView.findViewById(R.id.close);
		imageView = (SimpleDraweeView) rootView.findViewById(R.id.image);
		expandButton = (ImageView) rootView.findViewById(R.id.showmore_des);
		description = (TextView) rootView.findViewById(R.id.des);
		descriptionLayout =  rootView.findViewById(R.id.layout_des);
		descriptionDivider =  rootView.findViewById(R.id.line_des);
		searchLayout =  rootView.findViewById(R.id.search);
		attachTouchListeners(parentView);
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog != null) {
			// Stretches the dialog window to the full screen; this runs in onStart because the
			// window exists only by then.
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}

	/**
	 * The steps depend on one another: buildSections needs groups and itemMap from loadData,
	 * setupToppingAdapter needs headers, and updateAddButton needs groupList.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (item == null) {
			dismiss();
			return;
		}
		loadData();
		bindHeader();
		bindListeners();
		buildSections();
		setupToppingAdapter();
		updateAddButton();
		registerSingleEditAction();
		registerCloseReceiver();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.translucent_dark)));
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		database =  ItemDatabase.getInstance(activity);
		config = App.getInstance().getDevice().getConfig();
		// Overrides the default of 2 before any layout manager is created in onCreateView.
		spanCount =  3;
		handler = new Handler();
	}

	/**
	 * Pending search work is cancelled so that the runnable does not touch the views after the
	 * dialog closes, and the close receiver is released.
	 */
	@Override
	public void onDismiss(final DialogInterface dialog) {
		super.onDismiss(dialog);
		Utilities.hideKeyboard(rootView, activity);
		handler.removeCallbacks(searchRunnable);
		unregisterCloseReceiver();
	}

	/**
	 * Receives one detail per add, or one per topping for a virtual item.
	 */
	public interface OnDetailSelectedListener {
		void onDetailSelected(DmSaleDetail detail);
	}

	/**
	 * Debounce: each keystroke cancels the pending run and schedules a new one, so only the text
	 * typed 700 ms before a pause is applied.
	 */
	protected void onSearchTextChanged(String text) {
		handler.removeCallbacks(searchRunnable);
		searchText = text;
		handler.postDelayed(searchRunnable, 700);
	}

	protected int getLayoutResId(){
		if(config.isEnableUiPhone()) {
			return R.layout.fragment_topping_des_phone;
		}

		return  R.layout.fragment_topping_des;
	}
	/**
	 * Dismisses this dialog when another instance broadcasts DIALOG_SINGLE_EDIT; any exception
	 * from dismissing is ignored.
	 */
	private class CloseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				dismiss();
			} catch (Exception e) {
			}
		}
	}
}
