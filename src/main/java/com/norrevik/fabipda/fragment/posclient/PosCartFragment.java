/*
 * Runs a point-of-sale cart screen for one SaleOrder. It shows the sale's lines in two tabs: lines
 * already ordered and new changes, split by a SaleDetailTracker. Below them sits a footer of price
 * adjustments, and buttons submit, pay, print, cancel or send the order. orderManager, a
 * SaleBussiness wrapping the sale, holds the cart state; almost every edit goes through it and
 * then calls onItemsChanged, which sets enable states and, through refreshCartUI, re-splits the
 * lists and redraws every total. onCreate builds orderManager and orderService before onCreateView
 * and onActivityCreated read them, and every save path ends in submitOrder.
 */
package com.norrevik.fabipda.fragment.posclient;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.OrderActivity;
import com.norrevik.fabipda.adapter.SaleItemListAdapter;
import com.norrevik.fabipda.adapter.SaleListAdapter;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.bussiness.SaleBussiness;
import com.norrevik.fabipda.bussiness.SaleChangeTracker;
import com.norrevik.fabipda.bussiness.SaleDetailTracker;
import com.norrevik.fabipda.bussiness.SaleService;
import com.norrevik.fabipda.customview.CartSummaryView;
import com.norrevik.fabipda.database.AreaDataSource;
import com.norrevik.fabipda.database.ItemDatabase;
import com.norrevik.fabipda.database.SaleDao;
import com.norrevik.fabipda.database.TableDao;
import com.norrevik.fabipda.dialog.BaseAlertDialog;
import com.norrevik.fabipda.dialog.ExtraVatDialog;
import com.norrevik.fabipda.dialog.InputNoteDialog;
import com.norrevik.fabipda.dialog.OrderTokenDialog;
import com.norrevik.fabipda.dialog.TextAlertDialog;
import com.norrevik.fabipda.dialog.VatInputDialog;
import com.norrevik.fabipda.dialog.fragment.ContextMenuDialogFragment;
import com.norrevik.fabipda.fragment.dialog.AddShipFeeDialog;
import com.norrevik.fabipda.fragment.dialog.CountPeopleDialog;
import com.norrevik.fabipda.fragment.dialog.CustomSaleDialog;
import com.norrevik.fabipda.fragment.dialog.PaymentDiscountDialog;
import com.norrevik.fabipda.fragment.dialog.SaleChangeLogDialog;
import com.norrevik.fabipda.fragment.order.SaleDetailEditDialog;
import com.norrevik.fabipda.fragment.posclient.base.InputVoucherFragment;
import com.norrevik.fabipda.fragment.posclient.base.PosItemFragment;
import com.norrevik.fabipda.fragment.posclient.orderaction.RequestDeleteFragment;
import com.norrevik.fabipda.holder.sale.SaleCartItemHolder;
import com.norrevik.fabipda.holder.sale.SaleListItemHolder;
import com.norrevik.fabipda.model.AmountLabel;
import com.norrevik.fabipda.model.OrderItem;
import com.norrevik.fabipda.model.OrderSummary;
import com.norrevik.fabipda.model.promotion.Coupon;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.model.sale.SaleInfo;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.model.sale.VatInvoiceInfo;
import com.norrevik.fabipda.model.store.PosStore;
import com.norrevik.fabipda.model.store.StoreSettings;
import com.norrevik.fabipda.model.table.AreaInfo;
import com.norrevik.fabipda.model.table.DiningTable;
import com.norrevik.fabipda.util.BroadcastSender;
import com.norrevik.fabipda.util.DateUtils;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.ItemRemovalUtils;
import com.norrevik.fabipda.util.MoneyFormat;
import com.norrevik.fabipda.util.SaleHelper;
import com.norrevik.fabipda.util.StringUtils;
import com.norrevik.fabipda.util.ToastUtils;
import com.norrevik.fabipda.util.Utilities;

import app.device.DeviceConfig;
import network.KdsWebSocketClient;
import common.Analytics;
import broadcast.BroadcastActions;
import app.session.Session;

import java.util.ArrayList;
import java.util.Iterator;

public class PosCartFragment extends PosItemFragment   {
	private final String TAG = tag;
	private SaleListAdapter saleAdapter;
	private boolean hasPendingChange = false;
	private CartSummaryView cartSummaryView;
	/**
	 * Set to true only by newInstance; setupViews shows the header view only when it is true.
	 */
	private boolean showHeader = false;
	private ArrayList items = new ArrayList();
	/**
	 * Holds the lines not yet ordered, filled by orderService.splitChanges and backing
	 * saleAdapter. refreshCartUI clears and refills this same list, so adapters built on it keep
	 * seeing current data.
	 */
	protected ArrayList newItems = new ArrayList();
	/**
	 * Holds the already ordered lines and backs itemAdapter2; refreshCartUI refills it in place
	 * the same way it refills newItems.
	 */
	protected ArrayList orderedItems = new ArrayList();
	protected TextView cartPrice;
	protected TextView evoucherAmount;
	protected TextView discountAmount;

	protected TextView serviceChargeAmount;

	protected TextView shipFeeAmount;
	protected TextView orderToken;
	protected TextView createCustomSaleButton;
	private ImageView clearCartButton;
	protected View evoucherLayout;
	protected View discountLayout;
	protected View serviceChargeLayout;

	private TextView discountVatAmount;

	protected View shipFeeLayout;
	protected TextView discountLabel;
	protected TextView evoucherLabel;
	protected TextView serviceChargeLabel;

	protected TextView shipFeeLabel;
	protected TextView subtotalLabel;
	private View controlPriceView;
	private View vatDiscountLayout;
	protected ImageView orderHistoryButton;
	private CustomSaleDialog customItemFragment;
	protected LayoutInflater layoutInflater;
	private TextView cartTotalLabel;
	private View headerView;
	private View cartView;
	private View vatLayout;
	private TextView vatAmount;
	private View noteSaleLayout;
	protected TextView noteSale;
	private View rootView;
	private View customerView;
	private ImageView printTestButton;
	private ImageView requestDeleteButton;
	private View countPeopleView;
	private TextView numberPersonText;
	private TextView cancelOrderButton;
	private View commissionLayout;
	private TextView commissionAmount;
	private View partnerMarketLayout;
	private TextView partnerAmount;

	private TextView cartOrgPrice;

	private TextView bookingCodeText;
	/**
	 * At most one context-menu dialog is tracked. Each show*Dialog method dismisses the previous
	 * one before storing its replacement.
	 */
	private ContextMenuDialogFragment currentDialog;
	private TextView headerText;
	private ImageView icon1Button;
	protected ImageView statusPrintImage;
	private TextView allTab;
	private TextView newTab;
	private AreaDataSource areaDao;
	/**
	 * Read in setupViews to decide whether the ship fee row is offered.
	 */
	private DeviceConfig sessionManager;

	/**
	 * Stores the sale in a field, not in fragment arguments. setRetainInstance(true) in onCreate
	 * keeps this instance across configuration changes, so the field survives them.
	 */
	public static PosCartFragment newInstance(SaleOrder saleOrder) {
		PosCartFragment content = new PosCartFragment();
		content.saleOrder = saleOrder;
		content.showHeader = true;
		return content;
	}

	@Override
	protected void onInvoiceRequested() {
		if (!App.getInstance().getConfigManager().hasPermission("EXPORT_VAT.EXPORT")) {
			ToastUtils.showToast(R.string.mess_permission);
			return;
		}
		ExtraVatDialog builder = new ExtraVatDialog(activity, orderManager.getSale().getVatInvoice(), null) {
			@Override
			public void onCustomerConfirmed(VatInvoiceInfo vatInvoiceInfo) {
				PosCartFragment.this.actionMode = 3;
				orderManager.getSale().setVatInvoice(vatInvoiceInfo);
				submitOrder();
			}
		};
		builder.setExportVatText(R.string.save_information);
		builder.setNoVatText(R.string.no_receipt);
		builder.show();
	}

	@Override
	public void onDestroy() {
		// After the superclass teardown, the sale is committed if that has not happened yet and is
		// then saved, so leaving the screen still persists the cart.
		super.onDestroy();
		syncOnResume();
	}

	private void syncOnResume() {
		// Commits first and saves second. This way checkSaleChange and the saved sale both follow
		// the committed tracker state.
		ensureSaleStarted();
		printReceipt();
	}

	@Override
	protected void onTableMoved() {
		Session session =App.getInstance().getConfigManager();
		if (orderManager.getSale().isTableSale()) {
			orderHistoryButton.setVisibility(View.VISIBLE);
			DiningTable table = tableDao.findById(orderManager.getSale().getTableId());
			AreaInfo area = areaDao.getArea(orderManager.getSale().getAreaId());
			if (session.canRequestDelete()) {
				requestDeleteButton.setVisibility(View.VISIBLE);
			} else {
				requestDeleteButton.setVisibility(View.GONE);
			}
			if (area != null && table != null) {
				headerText.setText(table.getName() + " - " + area.getName());
				orderManager.getSale().setTableName(table.getName() + " - " + area.getName());
				menuButton.setVisibility(View.VISIBLE);
				menuButton.setImageResource(R.drawable.filter);
				startTimeText.setText(App.getInstance().getResourceText(R.string.gio_vao) + ": " + DateUtils.timeFormat.format(orderManager.getSale().getStartTime()));
				StoreSettings storeSettings = App.getInstance().getDataStore().getExtraData();
				orderManager.getSale().getGuestCount();
				if (storeSettings.hasTableOption(0) && orderManager.getSale().getGuestCount() == 0) {
					showPeopleCountDialog(true);
				}
				if (storeSettings.hasTableOption(2) ) {
					countPeopleView.setVisibility(View.GONE);
				} else {
					countPeopleView.setVisibility(View.VISIBLE);
				}
			}
		} else {
			headerText.setText(App.getInstance().getResourceText(R.string.ban_hang_nhanh) + " - " + orderManager.getSale().getSaleCode());
		}
		if (session.hasPermission("POS_PAYMENT.TEMPORARY")) {
			printTestButton.setVisibility(View.VISIBLE);
		} else {
			printTestButton.setVisibility(View.GONE);
		}
		if (session.hasPermission("POS_PAYMENT.PMT")) {
			paymentButton.setVisibility(View.VISIBLE);
		} else {
			paymentButton.setVisibility(View.GONE);
		}
		// Runs last, so when Utilities.isConfigured() is true it hides the request-delete button
		// even if the permission check above showed it.
		if (Utilities.isConfigured()) {
			requestDeleteButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onItemsChanged() {
		itemAdapter2.notifyDataSetChanged();
		if (canEditSale()) {
			controlPriceView.setAlpha(1f);
			controlPriceView.setEnabled(true);
			cancelOrderButton.setAlpha(1f);
			cancelOrderButton.setEnabled(true);
		} else {
			controlPriceView.setAlpha(0.5f);
			controlPriceView.setEnabled(false);
			cancelOrderButton.setAlpha(0.5f);
			cancelOrderButton.setEnabled(false);
		}
		if (!orderManager.getSale().isPaymentLocked()) {
			paymentButton.setAlpha(1f);
			paymentButton.setEnabled(true);
		} else {
			paymentButton.setAlpha(0.5f);
			paymentButton.setEnabled(false);
		}
		refreshCartUI();
	}



	@Override
	protected int getLayoutId() {
		return R.layout.fragment_order_ta_tablet;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = super.onCreateView(inflater, container, savedInstanceState);

		customerView = rootView.findViewById(R.id.customer);
		placeholderView = inflater.inflate(R.layout.include_sub_price_ship_view_cart, null);
		listView = (ListView) rootView.findViewById(R.id.listview);
		controlPriceView = rootView.findViewById(R.id.control_price);
		createCustomSaleButton = (TextView) rootView.findViewById(R.id.create_custome_sale);
		this.cartPrice = (TextView) rootView.findViewById(R.id.cart_price);
		this.orderToken = (TextView) rootView.findViewById(R.id.order_token);
		loadingView = rootView.findViewById(R.id.progressBar);

		this.discountLabel = (TextView) placeholderView.findViewById(R.id.discount_label);
		this.evoucherLabel = (TextView) placeholderView.findViewById(R.id.evoucher_label);
		this.serviceChargeLabel = (TextView) placeholderView.findViewById(R.id.service_charge_label);
		this.shipFeeLabel = (TextView) placeholderView.findViewById(R.id.ship_fee_label);
		this.subtotalLabel = (TextView) placeholderView.findViewById(R.id.amount_subtotal_label);

		this.discountAmount = (TextView) placeholderView.findViewById(R.id.amount_discountpayment_values);
		this.evoucherAmount = (TextView) placeholderView.findViewById(R.id.amount_evoucher);
		this.serviceChargeAmount = (TextView) placeholderView.findViewById(R.id.amount_service_charge_label);
		this.shipFeeAmount = (TextView) placeholderView.findViewById(R.id.amount_ship_fee_label);

		this.evoucherLayout = placeholderView.findViewById(R.id.layout_evoucher);
		this.discountLayout = placeholderView.findViewById(R.id.layout_discount_payment);
		this.serviceChargeLayout = placeholderView.findViewById(R.id.layout_service_charge);
		this.vatAmount = (TextView) placeholderView.findViewById(R.id.amount_vat_label);
		vatLayout = placeholderView.findViewById(R.id.layout_vat);
		this.shipFeeLayout = placeholderView.findViewById(R.id.layout_ship_fee);
		this.noteSaleLayout = placeholderView.findViewById(R.id.layout_note_sale);
		this.noteSale = placeholderView.findViewById(R.id.note_sale);
		GridLayoutManager gm = new GridLayoutManager(activity, 4);
		gridManager = gm;
		recyclerView.setLayoutManager(gm);
		this.cartTotalLabel = (TextView) rootView.findViewById(R.id.cart_total_label);
		cartSummaryView = new CartSummaryView(
				activity,
				customerView,
				orderManager.getSale()
						.getCustomer(),
				orderManager,
				new CartSummaryView.CartSummaryListener() {
					@Override
					public void onCartChanged() {
						PosCartFragment.this.onItemsChanged();
					}

					@Override
					public void onCartCleared() {
						PosCartFragment.this.onItemsChanged();
					}
				});
		sectionList = (RecyclerView) rootView.findViewById(R.id.recyle_category);
		LinearLayoutManager lm = new LinearLayoutManager(activity);
		linearLayoutManager = lm;
		sectionList.setLayoutManager(lm);
		searchInput = (EditText) rootView.findViewById(R.id.search);
		clearButton = (ImageView) rootView.findViewById(R.id.clear);
		clearCartButton = (ImageView) rootView.findViewById(R.id.clear_cart_button);
		icon1Button = (ImageView) rootView.findViewById(R.id.btn_icon1);
		headerView = (View) rootView.findViewById(R.id.header);
		headerText = (TextView) rootView.findViewById(R.id.header_text);
		printTestButton = (ImageView) rootView.findViewById(R.id.print_sale_test);
		menuButton = (ImageView) rootView.findViewById(R.id.add_item);
		requestDeleteButton = (ImageView) rootView.findViewById(R.id.request_delete);
		orderHistoryButton = (ImageView) rootView.findViewById(R.id.order_history);
		countPeopleView = (View) rootView.findViewById(R.id.count_people);
		numberPersonText = (TextView) rootView.findViewById(R.id.number_person);
		cancelOrderButton = (TextView) rootView.findViewById(R.id.huy_order);
		commissionLayout = placeholderView.findViewById(R.id.layout_commission);
		commissionAmount = (TextView) placeholderView.findViewById(R.id.amount_commission);
		partnerMarketLayout = placeholderView.findViewById(R.id.layout_partner_market);
		partnerAmount = (TextView) placeholderView.findViewById(R.id.amount_partner);
		allTab = (TextView) rootView.findViewById(R.id.all);
		newTab = (TextView) rootView.findViewById(R.id.new_id);
		startTimeText = (TextView) rootView.findViewById(R.id.start_date);
		paymentButton = (View) rootView.findViewById(R.id.payment);
		cartOrgPrice = (TextView) rootView.findViewById(R.id.cart_org_price);
		bookingCodeText = (TextView) rootView.findViewById(R.id.booking_code_header);
		vatDiscountLayout = placeholderView.findViewById(R.id.layout_discount_vat);
		discountVatAmount = (TextView) placeholderView.findViewById(R.id.amount_discount_vat);
		statusPrintImage = (ImageView) rootView.findViewById(R.id.status_print);
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		setRetainInstance(true);
		orderDao = SaleDao.getInstance(activity);
		areaDao = AreaDataSource.getInstance(activity);
		tableDao = TableDao.getInstance(activity);
		itemRepository = ItemDatabase.getInstance(activity);
		sessionManager = DeviceConfig.getInstance();
		orderManager = SaleBussiness.forSale(saleOrder);
		initBusinessObjects();
		orderService.splitChanges(orderManager.getSale(), orderedItems, newItems);
		layoutInflater = (LayoutInflater) activity.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Each imported OrderItem is converted to a sale detail and added. The customer name and phone
	 * are overwritten only when the import carries a non-empty value; otherwise the values already
	 * on the sale stay.
	 */
	public void applyImportedOrder(OrderSummary os) {
		for (OrderItem orderItem : (ArrayList<OrderItem>) os.getOrders()) {
			orderManager.addDetail(SaleHelper.fromProductLine(orderItem));
		}
		if (os.getUserInfo() != null) {
			SaleInfo orderExtraInfo = orderManager.getSale().getSaleInfo();
			if (StringUtils.isPresent(os.getUserInfo().getName())) {
				orderExtraInfo.setCustomerName(os.getUserInfo().getName());
			}
			if (StringUtils.isPresent(os.getUserInfo().getPhone())) {
				orderExtraInfo.setCustomerPhone(os.getUserInfo().getPhone());
			}
		}
		onItemsChanged();
	}

	@Override
	protected void clearCart() {
		orderManager.clearItems((orderManager.getSale().isSaved() || orderManager.getSale().isSent()));
		onItemsChanged();
		orderManager.reset();
		Utilities.broadcastCommand(BroadcastActions.ACTION_VIDEO, "VIDEO_FULLSCREEN");

	}

	@Override
	public void leaveScreen() {
		Analytics.logEvent();
		if (!orderManager.getSale().isTableSale()) {
			// Quick sales leave the order screen instead of submitting here
			if (activity instanceof OrderActivity) {
				activity.onBackPressFinishHidenKey(null);
				return;
			}
		}
		submitOrder();
	}

	/**
	 * With Utilities.isConfigured() the order is saved directly. Otherwise it is saved locally
	 * only when checkConnection passes. The ACTION_ORDER broadcast is sent in every case, even
	 * when nothing was saved.
	 */
	protected void submitOrder() {
		if (Utilities.isConfigured()) {
			saveOrder();
		} else if (checkConnection()) {
			saveOrderLocal();
		}
		BroadcastSender.broadcastValue(BroadcastActions.ACTION_ORDER, "");
	}

	/**
	 * Only lines reported by getPendingItems are offered to RequestDeleteFragment. After the
	 * request is sent a toast is shown and leaveScreen runs; with no pending lines only a toast
	 * appears.
	 */
	protected void sendToKitchen() {
		if (!orderManager.getPendingItems().isEmpty()) {
			RequestDeleteFragment requestDeleteFragment = RequestDeleteFragment.newInstance(orderManager.getSale(), orderManager.getPendingItems(), new RequestDeleteFragment.RequestDeleteListener() {
				@Override
				public void onItemsConfirmed() {
					itemAdapter2.notifyDataSetChanged();
				}

				@Override
				public void onDeleteRequestSent() {
					ToastUtils.showResourceToast(App.getInstance(),
							R.string.send_kds_request);
					leaveScreen();
				}
			});
			requestDeleteFragment.show(activity.getSupportFragmentManager(), TAG);
		} else {
			ToastUtils.showTextToast(App.getInstance(), App.getInstance().getResourceText(R.string.mess_tach_don));
		}
	}

	@Override
	public void scrollToSection(int pos) {
		bottomScroller.setTargetPosition(pos);
		linearLayoutManager.startSmoothScroll(bottomScroller);
	}

	@Override
	protected void onOrderBound() {
		super.onOrderBound();
		onItemsChanged();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setupViews();
		createHandler();
		refreshItemList();
		setupCartAdapter();
		setupSaleList();
		scheduleCheck();
		registerBroadcast();
		onItemsChanged();
		bindListeners();
		onTableMoved();
		disableActionButtons();
		showBuffetChoice();
		applyCoupons();
	}

	/**
	 * Both lists are emptied first. They are refilled and priced only when the cart has items or
	 * unsaved changes; otherwise the footer is hidden and the tab counts and prices show 0. Each
	 * tab shows its summed quantity, for example ordered quantities 2 and 1.5 give "(3.5)" via
	 * formatPreciseNumber.
	 */
	protected void refreshCartUI() {
		newItems.clear();
		orderedItems.clear();

		if (orderManager.hasItems() || canEditSale()) {
			orderService.splitChanges(orderManager.getSale(), orderedItems, newItems);
			allTab.setText(App.getInstance().getResourceText(R.string.ordered_item) + " ("
					+ MoneyFormat
					.formatPreciseNumber(orderManager.sumQuantity(orderedItems))
					+ ") ");
			newTab.setText(App.getInstance().getResourceText(R.string.news_items) + " ("
					+ MoneyFormat.formatPreciseNumber(orderManager.sumQuantity(newItems)) + ") ");
			cartPrice.setText(MoneyFormat.formatCurrency(orderManager.getTotal()));
			cartOrgPrice.setText(MoneyFormat.formatCurrency(orderManager.getOriginalTotal()));
			placeholderView.setVisibility(View.VISIBLE);

		} else {
			placeholderView.setVisibility(View.GONE);
			allTab.setText(App.getInstance().getResourceText(R.string.ordered_item) + " (0) ");
			newTab.setText(App.getInstance().getResourceText(R.string.news_items) + " (0) ");
			cartPrice.setText("0");
			cartOrgPrice.setText("0");
		}

		updatePromotionView();
		updateServiceChargeView();
		updateDiscountPaymentView();
		updateShipFeeView();
		updateVatView();

		updateNoteView();
		updateCommissionView();

		updateVatDiscountView();
		updatePartnerView();
		refreshOrderState();

		// The service charge row is hidden for take-away sales unless the store setting allows a
		// service charge on take-away.
		if (orderManager.getSale().isTakeAway() && !App.getInstance().getDataStore().getExtraData().isServiceChargeOnTakeAway()) {
			serviceChargeLayout.setVisibility(View.GONE);
		} else {
			serviceChargeLayout.setVisibility(View.VISIBLE);
		}

		// saleAdapter can still be null here, because setupCartAdapter calls onItemsChanged before
		// setupSaleList has built it.
		if (saleAdapter != null) {
			saleAdapter.notifyDataSetChanged();
		}
		itemAdapter2.notifyDataSetChanged();
	}



	/**
	 * The print icon shows only after at least one print: the food-check icon for print type 0,
	 * the provisional-price icon for any other.
	 */
	private void refreshOrderState() {
		SaleInfo info = orderManager.getSale().getSaleInfo();
		if (info.getPrintCount() > 0) {
			statusPrintImage.setImageResource(info.getPrintType() == 0 ? R.drawable.icon_print_food_check : R.drawable.icon_print_temprice);
			statusPrintImage.setVisibility(View.VISIBLE);
		} else {
			statusPrintImage.setVisibility(View.GONE);
		}
	}

	/**
	 * After every line got its cancel reason, the cart is cleared; the removals are sent with the
	 * next save.
	 */
	@Override
	protected void onDeleteConfirmed() {
		clearCart();
	}

	/**
	 * Builds a new adapter over newItems on each call and installs it on listView, replacing
	 * whatever adapter was there. Removing a row opens a confirmation dialog that does not block,
	 * so the onItemsChanged and notify calls in that callback run before the user answers. The
	 * actual change happens in toggleSaleDetail.
	 */
	private void setupSaleList() {
		saleAdapter = new SaleListAdapter(activity, newItems,
				new SaleListItemHolder.ItemActionListener() {
					@Override
					public void onItemSelected(DmSaleDetail saleDetail) {
						showEditItemDialog(saleDetail);
					}

					@Override
					public void onItemRemoved(DmSaleDetail saleDetail) {
						confirmRemoveItem(saleDetail);
						onItemsChanged();
						itemAdapter.notifyDataSetChanged();
					}
				});
		saleAdapter.setFooter(placeholderView);
		listView.setAdapter(saleAdapter);
		saleAdapter.notifyDataSetChanged();
		onItemsChanged();
	}



	/**
	 * The edit dialog works directly on orderManager and the tracker. Its callback passes the
	 * original line with a quantity that mergeSaleDetail adds to the matching sale line.
	 */
	private void showEditItemDialog(DmSaleDetail line) {
		SaleDetailEditDialog dialog = SaleDetailEditDialog.newInstance(line, orderManager,
				orderService);
		dialog.setOnDetailChangedListener(new SaleDetailEditDialog.DetailChangedListener() {
			@Override
			public void onDetailsChanged(DmSaleDetail newLine, double qty) {
				onSaleDetailEdited(line,
						newLine, qty);
			}
		});
		dialog.show(activity.getSupportFragmentManager(), TAG);
	}




	/**
	 * Only the original line and the quantity are passed on; newLine is not used.
	 */
	private void onSaleDetailEdited(DmSaleDetail l,
			DmSaleDetail newLine, double qty) {
		mergeSaleDetail(l, qty);
	}

	/**
	 * Finds the first sale line whose item id matches, adds qty to it and copies the edited line's
	 * last-change time. For example, a line of 3 with qty 2 becomes 5, and with qty -1 it becomes
	 * 2. The line is then recalculated and listeners are notified. If no line matches, the sale is
	 * left unchanged, but the UI refresh and the 500 ms reload still run.
	 */
	private void mergeSaleDetail(DmSaleDetail l, double qty) {
		ArrayList saleList = orderManager.getSale().getSaleDetails();
		Iterator saleItr = saleList.iterator();
		while (saleItr.hasNext()) {
			DmSaleDetail line = (DmSaleDetail) saleItr.next();
			if (!line.getItemId().equals(l.getItemId())) {
				continue;
			}
			line.setQuantity(qty + line.getQuantity());
			line.setLastChange(l.getLastChange());
			line.calculate();
			orderManager.notifyChanged();
			break;
		}
		onItemsChanged();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				reloadItemsAfterPrice();
			}
		}, 500);
	}

	/**
	 * Selects the new-items tab and re-splits. If no new lines remain, it switches to the all tab
	 * and reloads the item list; otherwise it rebuilds and installs the new-items adapter.
	 */
	private void reloadItemsAfterPrice() {
		updateTabSelection(1);
		orderService.splitChanges(orderManager.getSale(), orderedItems, newItems);
		if (newItems.size() == 0) {
			updateTabSelection(0);
			refreshItemList();
		} else {
			setupSaleList();
		}
	}

	/**
	 * Only dimmiss == 1 clears the service charge amount, name and rate; any other value leaves
	 * the sale untouched.
	 */
	private void onServiceChargeConfirmed(int itemId, int dimmiss) {
		if (dimmiss == 1) {
			orderManager.getSale().setServiceChargeAmount(0);
			orderManager.getSale().setServiceChargeName("");
			orderManager.getSale().setServiceCharge(0);
			refreshCartUI();
		}
	}

	/**
	 * The note label and the sale note are both updated on submit. The keyboard is hidden 100 ms
	 * after the dialog is dismissed, using evoucherLayout as the anchor view.
	 */
	private void showNoteDialog() {
		new InputNoteDialog(activity) {
			@Override
			public void onSubmit(String text) {
				noteSale.setText(App.getInstance().getResourceText(R.string.note) + ": " + text);
				orderManager.getSale().setNote(text);
				dismiss();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						hideKeyboardAfterSubmit();
					}
				}, 100);
			}

			@Override
			public void onIconClick() {
				dismiss();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						hideKeyboardAfterIcon();
					}
				}, 100);
			}

			private void hideKeyboardAfterSubmit() {
				Utilities.hideKeyboard(evoucherLayout, activity);
			}

			private void hideKeyboardAfterIcon() {
				Utilities.hideKeyboard(evoucherLayout, activity);
			}
		}.show();
	}

	/**
	 * The entered text is parsed as a percent and stored as a fraction, so "10" becomes
	 * setVatExtra(0.1). The totals are redrawn before the dialog closes.
	 */
	private void showPercentDialog() {
		new VatInputDialog(activity, orderManager.getSale()) {
			@Override
			public void onClose() {
				dismiss();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						hideKeyboardAfterClose();
					}
				}, 100);
			}

			@Override
			public void onSubmit(String text) {
				orderManager.getSale().setVatExtra(MoneyFormat.parseNumber(text) / 100.0);
				refreshCartUI();
				dismiss();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						hideKeyboardAfterSubmit();
					}
				}, 100);
			}

			private void hideKeyboardAfterClose() {
				Utilities.hideKeyboard(evoucherLayout, activity);
			}

			private void hideKeyboardAfterSubmit() {
				Utilities.hideKeyboard(evoucherLayout, activity);
			}
		}.show();
	}

	/**
	 * The message depends on the sign of the line's quantity: a positive quantity asks to remove
	 * the line, and zero or negative asks to restore it. Only OK applies toggleSaleDetail.
	 */
	private void confirmRemoveItem(final DmSaleDetail detail) {
		new BaseAlertDialog(activity) {
			@Override
			public String getHeaderText() {
				return activity.getString(R.string.thongbao);
			}

			@Override
			public String getMessageText() {
				if (detail.getQuantity() > 0) {
					return activity.getString(R.string.remove_item);
				}
				return activity.getString(R.string.restore_item);
			}

			@Override
			public void onCancel() {
				dismiss();
			}

			@Override
			public void onOk() {
				toggleSaleDetail(detail);
				dismiss();
			}
		}.show();
	}

	private void toggleSaleDetail(DmSaleDetail saleDetail) {
		boolean merged = false;
		Iterator saleDetails = orderManager.getSale().getSaleDetails().iterator();
		while (saleDetails.hasNext()) {
			DmSaleDetail l = (DmSaleDetail) saleDetails.next();
			if (!l.getItemId().equals(saleDetail.getItemId())) {
				continue;
			}
			l.setQuantity(l.getQuantity() + (-1.0 * (saleDetail.getQuantity() )));
			l.setLastChange(saleDetail.getLastChange());
			l.calculate();
			if (l.getQuantity() == 0.0) {
				orderManager.removeDetail(l);
			} else {
				l.markModified();
			}
			orderManager.notifyChanged();
			merged = true;
			break;
		}
		// Not in the sale yet: add it back as a negated line
		if (!merged) {
			// The tapped detail itself is negated, so 2 becomes -2. It is recalculated and added
			// as a return line.
			saleDetail.setQuantity(-1.0 *(saleDetail.getQuantity()));
			saleDetail.calculate();
			orderManager.addReturnDetail(saleDetail);
		}
		onItemsChanged();

		// The lists are re-split 300 ms later, after the immediate UI refresh above.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				reloadItemsAfterToggle();
			}
		}, 300);
	}

	/**
	 * Same flow as reloadItemsAfterPrice: it stays on the new-items tab if any new lines remain
	 * and otherwise falls back to the all tab.
	 */
	private void reloadItemsAfterToggle() {
		updateTabSelection(1);
		orderService.splitChanges(orderManager.getSale(), orderedItems, newItems);
		if (newItems.size() == 0) {
			updateTabSelection(0);
			refreshItemList();
		} else {
			setupSaleList();
		}
	}

	/**
	 * A payment discount is offered when the store allows discounts together with vouchers, or
	 * when no voucher is applied. The chosen coupon goes through orderManager.applyCoupon. The
	 * debug log line runs only on the allowed path because the other branch returns.
	 */
	protected void showLayoutDiscount() {
		StoreSettings storeSettings =App.getInstance().getDataStore().getExtraData();
		Session session =App.getInstance().getConfigManager();
		if (storeSettings.allowDiscountWithVoucher() || !orderManager.hasVoucher()) {
			PaymentDiscountDialog.newInstance(new PaymentDiscountDialog.IBindOrderListener() {
				@Override
				public void bind(final Coupon coupon) {
					orderManager.applyCoupon(coupon);
					onItemsChanged();
				}
			}, orderManager).show(activity.getSupportFragmentManager(),TAG);
		}else {
			ToastUtils.showResourceToast(App.getInstance(), R.string.dang_su_dung_voucher);
			return;
		}
		DebugLog.logWarning(TAG, "Layout Discount On Click");
	}

	/**
	 * Requires SALE_PROMO.E_VOUCHER. When a voucher already exists and the store does not allow
	 * combining, it returns with no message.
	 */
	protected void showEVoucherDialog() {
		if (!App.getInstance().getConfigManager().hasPermission("SALE_PROMO.E_VOUCHER")) {
			ToastUtils.showToast(R.string.mess_permission);
			return;
		}
		if (!App.getInstance().getDataStore().getExtraData().allowDiscountWithVoucher() && orderManager.hasVoucher()) {
			return;
		}
		InputVoucherFragment.newInstance(orderManager.getSale(), new InputVoucherFragment.VoucherListener() {
			@Override
			public void onCouponSelected(Coupon coupon) {
				orderManager.applyCoupon(coupon);
				onItemsChanged();
			}

			@Override
			public void onDismissed() {
			}

			@Override
			public void onSaleUpdated(SaleOrder sale) {
				// The sale returned by the voucher screen replaces orderManager, and the order is
				// then submitted with actionMode 2.
				orderManager = new SaleBussiness(sale);
				actionMode = 2;
				submitOrder();
			}
		}).show(activity.getSupportFragmentManager(), TAG);
	}

	/**
	 * Adds the custom line through orderManager and refreshes the cart, as other line edits do.
	 */
	private void onCustomItemAdded(DmSaleDetail lineItem) {
		orderManager.addDetail(lineItem);
		onItemsChanged();
	}

	/**
	 * Runs once from onActivityCreated and sets the initial visibility of rows and buttons. The
	 * ship fee row appears only for non-table sales with the device's ship fee enabled. The people
	 * count text is set only when the count is above 0.
	 */
	private void setupViews() {
		updateTabSelection(1);
		updateVatLayoutVisibility();
		if (showHeader) {
			headerView.setVisibility(View.VISIBLE);
		} else {
			headerView.setVisibility(View.GONE);
		}
		if (sessionManager.isShipFeeEnabled() && !orderManager.getSale().isTableSale()) {
			shipFeeLayout.setVisibility(View.VISIBLE);
		} else {
			shipFeeLayout.setVisibility(View.GONE);
		}
		SaleInfo orderExtraInfo = orderManager.getSale().getSaleInfo();
		if (orderExtraInfo != null && orderExtraInfo.getPeopleCount() > 0) {
			numberPersonText.setText(App.getInstance().getResourceText(R.string.so_nguoi) + ": " + orderExtraInfo.getPeopleCount());
		}

		StoreSettings storeSettings =App.getInstance().getDataStore().getExtraData();
		// The custom-item button needs both the store not preventing custom items and feature flag
		// 0 not being disabled.
		if (!storeSettings.isPreventCreateCustomItem() && !storeSettings.isFeatureDisabled(0)) {
				createCustomSaleButton.setVisibility(View.VISIBLE);
		} else {
			createCustomSaleButton.setVisibility(View.GONE);
		}

		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				// Each text change is passed to scheduleFilter, which is in the superclass.
				scheduleFilter(text);
			}
		});
		controlPriceView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Totals strictly above 1,000,000,000 block the action with a toast. Exactly
				// 1,000,000,000 still proceeds to leaveScreen with actionMode 0.
				if (orderManager.getSale().getTotalAmount() > 1000000000) {
					ToastUtils.showToast(R.string.max_amount_not_pay);
				} else {
					actionMode = 0;
					leaveScreen();
				}
			}
		});

		this.evoucherLayout.setVisibility(View.VISIBLE);
		this.evoucherLayout.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				showPromotionDialog();
				// Returning true consumes the long press, so the click listener does not also
				// run when the finger lifts.
				return true;
			}
		});
		this.evoucherLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// While the sale has unsaved changes, a tap submits the order with actionMode 2
				// instead of opening the voucher screen. Otherwise an empty cart shows a toast and
				// a non-empty one opens the voucher dialog.
				if (canEditSale()) {
					actionMode = 2;
					submitOrder();
				} else {
					if (!orderManager.hasItems()) {
						ToastUtils.showResourceToast(App.getInstance(),
								R.string.cart_not_empty);
					} else {
						showEVoucherDialog();
					}
				}

			}
		});
		vatLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPercentDialog();
			}
		});

		vatLayout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showVatDialog();
				return true;
			}
		});

		// Long press opens the discount removal menu unless a voucher is in use.
		this.discountLayout.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				if (orderManager.getSale().isUsingVoucher()) {
					ToastUtils.showResourceToast(App.getInstance(),
							R.string.dang_su_dung_voucher);
				} else {
					showDiscountDialog();
				}
				return true;
			}
		});
		this.discountLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// ItemRemovalUtils.isDiscountRestricted decides whether the discount dialog may
				// open; when it is restricted, a permission toast is shown instead.
				if (!ItemRemovalUtils.isDiscountRestricted(orderManager)) {
					showLayoutDiscount();
				} else {
					ToastUtils.showTextToast(activity, App.getInstance().getResourceText(R.string.mess_permission));
				}
			}
		});

		// Returns false, so the long press is not consumed; no click listener is set on this row
		// here.
		this.serviceChargeLayout.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				showServiceChargeDialog();
				return false;
			}
		});
		this.shipFeeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog starts from the current ship fee name and amount plus the sale total.
				// Its result is routed through applyDiscount, which stores it as the ship fee.
				AddShipFeeDialog.newInstance(new AmountLabel(orderManager.getSale().getShipFeeName(), orderManager.getSale().getShipFee()), orderManager.getSale().getTotalAmount(),
						coupon -> applyDiscount(coupon)).show(activity.getSupportFragmentManager(), TAG);
			}
		});
		this.shipFeeLayout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showShipFeeDialog();
				return true;
			}
		});
		noteSaleLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNoteDialog();
			}
		});

		// Sets the same print-status icon rule as refreshOrderState, applied once at setup.
		if (orderExtraInfo.getPrintCount() > 0) {
			if (orderExtraInfo.getPrintType() == 0) {
				statusPrintImage.setImageResource(R.drawable.icon_print_food_check);
			} else {
				statusPrintImage.setImageResource(R.drawable.icon_print_temprice);
			}
			statusPrintImage.setVisibility(View.VISIBLE);
		} else {
			statusPrintImage.setVisibility(View.GONE);
		}
	}

	/**
	 * With no positive voucher amount, the row shows an add icon and the default label. The row is
	 * hidden when a voucher exists and the store does not allow discounts alongside vouchers. A
	 * positive amount is shown negated, so 50000 is displayed as the formatted -50000, under the
	 * voucher name when one is set.
	 */
	private void updatePromotionView() {
		if (orderManager.getSale().getVoucherAmount() <= 0) {
			this.evoucherAmount.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_add_blue, 0, 0, 0);
			this.evoucherAmount.setText("");
			evoucherLabel.setText(R.string.the_giam_gia);
			if (orderManager.hasVoucher() && !App.getInstance().getDataStore().getExtraData().allowDiscountWithVoucher()) {
				this.evoucherLayout.setVisibility(View.GONE);
			} else {
				this.evoucherLayout.setVisibility(View.VISIBLE);
			}
		} else {
			if (TextUtils.isEmpty(orderManager.getSale().getVoucherName())) {
				evoucherLabel.setText(R.string.the_giam_gia);
			} else {
				evoucherLabel.setText(orderManager.getSale().getVoucherName());
			}
			this.evoucherAmount.setText(MoneyFormat
					.formatCurrency(-orderManager.getSale().getVoucherAmount()));
			this.evoucherAmount.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
	}

	/**
	 * An empty note leaves the label as it was, so text from an earlier note stays visible until a
	 * new note is set.
	 */
	private void updateNoteView() {
		if (!TextUtils.isEmpty(orderManager.getSale().getNote())) {
			noteSale.setText(App.getInstance().getResourceText(R.string.note) + ": " + orderManager.getSale().getNote());
		}
	}

	/**
	 * The commission row appears only for a positive amount, shown with a " - " prefix.
	 */
	private void updateCommissionView() {
		double comAmount = orderManager.getSale().getCommissionAmount();
		if (comAmount > 0) {
			commissionLayout.setVisibility(View.VISIBLE);
			commissionAmount.setText(" - " +  MoneyFormat.formatCurrency(orderManager.getSale().getCommissionAmount()));
		} else {
			commissionLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * The amount text is set even when the row is hidden, so it is already current once the amount
	 * turns positive.
	 */
	private void updateVatDiscountView() {
		double vatDisc = orderManager.getSale().getVatDiscountAmount();
		if (vatDisc > 0) {
			vatDiscountLayout.setVisibility(View.VISIBLE);
		} else {
			vatDiscountLayout.setVisibility(View.GONE);
		}
		discountVatAmount.setText(" - " +  MoneyFormat.formatCurrency(vatDisc));
	}

	/**
	 * Both the partner amount and the sale total must be positive for the row to show.
	 */
	private void updatePartnerView() {
		if (orderManager.getSale().getPartnerAmount() > 0 && orderManager.getSale().getTotalAmount() > 0 ) {
			partnerMarketLayout.setVisibility(View.VISIBLE);
			partnerAmount.setText(MoneyFormat.formatCurrency(orderManager.getSale().getPartnerAmount()));
		} else {
			partnerMarketLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Always shows the VAT amount with no add icon, even when it is zero.
	 */
	private void updateVatView() {
		this.vatAmount.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		this.vatAmount.setText(MoneyFormat
				.formatCurrency(orderManager.getSale().getVatAmount()));
	}

	/**
	 * Opens only when an extra VAT rate is set. The menu result is handled by onVatConfirmed.
	 */
	private void showVatDialog() {
		if (orderManager.getSale().getVatExtra() == 0) {
			return;
		}
		if (currentDialog != null) {
			currentDialog.dismiss();
		}
		currentDialog = new ContextMenuDialogFragment(true, false);
		currentDialog.setTitleText(activity.getString(R.string.vat));
		currentDialog.setListener(new ContextMenuDialogFragment.MenuItemClickListener() {
			@Override
			public void onMenuItemClick(int itemId, int dimmiss) {
				onVatConfirmed(itemId, dimmiss);
			}
		});
		currentDialog.show(activity.getSupportFragmentManager(), TAG);
	}

	/**
	 * Opens only for a non-zero discount, titled with the discount name or the default label when
	 * the name is empty.
	 */
	private void showDiscountDialog() {
		if (orderManager.getSale().getDiscountAmount() == 0) {
			return;
		}
		if (currentDialog != null) {
			currentDialog.dismiss();
		}
		currentDialog = new ContextMenuDialogFragment(true, false);
		String name = orderManager.getSale().getDiscountName();
		if (TextUtils.isEmpty(name)) {
			name = activity.getString(R.string.chiet_khau);
		}
		currentDialog.setTitleText(name);
		currentDialog.setListener(new ContextMenuDialogFragment.MenuItemClickListener() {
			@Override
			public void onMenuItemClick(int itemId, int dimmiss) {
				onDiscountConfirmed(itemId, dimmiss);
			}
		});
		currentDialog.show(activity.getSupportFragmentManager(), TAG);
	}

	/**
	 * Only dimmiss == 1 removes the extra VAT rate.
	 */
	private void onVatConfirmed(int itemId, int dimmiss) {
		if (dimmiss == 1) {
			orderManager.getSale().setVatExtra(0);
			refreshCartUI();
		}
	}

	/**
	 * The discounts are reset on the sale first, then refreshDiscounts recomputes them through
	 * orderManager before the footer is redrawn.
	 */
	private void onDiscountConfirmed(int itemId, int dimmiss) {
		if (dimmiss == 1) {
			orderManager.getSale().resetDiscounts();
			orderManager.refreshDiscounts();
			refreshCartUI();
		}
	}

	/**
	 * Does nothing when there is no voucher amount or a voucher is in use, so that state cannot be
	 * removed from this menu.
	 */
	private void showPromotionDialog() {
		if (orderManager.getSale().getVoucherAmount() == 0 || orderManager.getSale().isUsingVoucher()) {
			return;
		}
		if (currentDialog != null) {
			currentDialog.dismiss();
		}
		currentDialog = new ContextMenuDialogFragment(true, false);
		if (TextUtils.isEmpty(orderManager.getSale().getVoucherName())) {
			currentDialog.setTitleText(getString(R.string.the_giam_gia));
		} else {
			currentDialog.setTitleText(orderManager.getSale().getVoucherName());
		}
		currentDialog.setListener(new ContextMenuDialogFragment.MenuItemClickListener() {
			@Override
			public void onMenuItemClick(int itemId, int dimmiss) {
				onPromotionConfirmed(itemId, dimmiss);
			}
		});
		currentDialog.show(activity.getSupportFragmentManager(), TAG);
	}

	/**
	 * Opens only for a non-zero service charge amount, titled with its name or the default label.
	 */
	private void showServiceChargeDialog() {
		if (orderManager.getSale().getServiceChargeAmount() == 0) {
			return;
		}
		if (currentDialog != null) {
			currentDialog.dismiss();
		}
		currentDialog = new ContextMenuDialogFragment(true, false);
		String name = orderManager.getSale().getServiceChargeName();
		if (TextUtils.isEmpty(name)) {
			name = activity.getString(R.string.phi_dich_vu);
		}
		currentDialog.setTitleText(name);
		currentDialog.setListener(new ContextMenuDialogFragment.MenuItemClickListener() {
			@Override
			public void onMenuItemClick(int itemId, int dimmiss) {
				onServiceChargeConfirmed(itemId, dimmiss);
			}
		});
		currentDialog.show(activity.getSupportFragmentManager(), TAG);
	}

	/**
	 * Opens only for a non-zero ship fee, titled with its name or the default label.
	 */
	private void showShipFeeDialog() {
		if (orderManager.getSale().getShipFee() == 0) {
			return;
		}
		if (currentDialog != null) {
			currentDialog.dismiss();
		}
		currentDialog = new ContextMenuDialogFragment(true, false);
		String name = orderManager.getSale().getShipFeeName();
		if (TextUtils.isEmpty(name)) {
			name = activity.getString(R.string.phi_van_chuyen);
		}
		currentDialog.setTitleText(name);
		currentDialog.setListener(new ContextMenuDialogFragment.MenuItemClickListener() {
			@Override
			public void onMenuItemClick(int itemId, int dimmiss) {
				onShipFeeConfirmed(itemId, dimmiss);
			}
		});
		currentDialog.show(activity.getSupportFragmentManager(), TAG);
	}

	/**
	 * The voucher is cleared first, then totals are recalculated so the footer shows the amounts
	 * without it.
	 */
	private void onPromotionConfirmed(int itemId, int dimmiss) {
		if (dimmiss == 1) {
			orderManager.getSale().resetVoucher();
			orderManager.getSale().recalcTotals();
			refreshCartUI();
		}
	}

	/**
	 * Clears the fee by storing a zero AmountLabel through orderManager rather than editing the
	 * sale directly.
	 */
	private void onShipFeeConfirmed(int itemId, int dimmiss) {
		if (dimmiss == 1) {
			orderManager.setShipFee(new AmountLabel("0", 0));
			refreshCartUI();
		}
	}


	/**
	 * A fee of 0 shows an add icon and blank text; any other value shows the formatted fee.
	 */
	private void updateShipFeeView() {
		if (orderManager.getSale().getShipFee() == 0) {
			this.shipFeeAmount.setText("");
			this.shipFeeAmount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_blue, 0, 0, 0);
		} else {
			this.shipFeeAmount.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			this.shipFeeAmount.setText(MoneyFormat
					.formatCurrency(orderManager.getSale().getShipFee()));
		}
	}

	/**
	 * The empty add state is used only when both the charge amount and the rate are zero. A name
	 * such as "Evening" that differs from the default label is shown as "<default label>
	 * (Evening)"; an empty name, or one equal to the default, shows the default label alone.
	 */
	private void updateServiceChargeView() {
		if (orderManager.getSale().getServiceChargeAmount() == 0 && orderManager.getSale().getServiceCharge() == 0) {
			this.serviceChargeAmount.setText("");
			this.serviceChargeAmount
					.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_blue, 0, 0, 0);
			this.serviceChargeLabel.setText(activity.getString(R.string.phi_dich_vu));
		} else {
			this.serviceChargeAmount.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			this.serviceChargeAmount.setText(MoneyFormat
					.formatCurrency(orderManager.getSale().getServiceChargeAmount()));
			String label = activity.getString(R.string.phi_dich_vu);
			if (!TextUtils.isEmpty(orderManager.getSale().getServiceChargeName())
					&& !label.equals(orderManager.getSale().getServiceChargeName())) {
				this.serviceChargeLabel.setText(activity.getString(R.string.phi_dich_vu) + " (" + orderManager.getSale()
								.getServiceChargeName() + ")");
			} else {
				this.serviceChargeLabel.setText(label);
			}
		}
	}

	/**
	 * Only a positive discount is shown, negated and under its name or the default label;
	 * otherwise the row shows the add icon.
	 */
	private void updateDiscountPaymentView() {
		if (orderManager.getSale().getDiscountAmount() > 0) {
			if (!TextUtils.isEmpty(orderManager.getSale().getDiscountName())) {
				discountLabel.setText(orderManager.getSale().getDiscountName());
			} else {
				this.discountLabel.setText(R.string.payment_discount);
			}
			this.discountAmount.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			this.discountAmount.setText(MoneyFormat
					.formatCurrency(-orderManager.getSale().getDiscountAmount()));
		} else {
			this.discountAmount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_blue, 0, 0, 0);
			this.discountAmount.setText("");
			this.discountLabel.setText(R.string.payment_discount);
		}
	}

	/**
	 * The VAT row visibility follows the store setting once at setup.
	 */
	private void updateVatLayoutVisibility() {
		if (App.getInstance().getDataStore().getExtraData().isVatEnabled()) {
			vatLayout.setVisibility(View.VISIBLE);

		} else {
			vatLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * OK finishes the activity. Cancel resets saveAttempts to 0, so checkConnection goes back to
	 * toasts for the next three failures. The dialog is shown only while the activity is not
	 * finishing.
	 */
	private void showConnectionLostDialog2() {
		Dialog dialog = new TextAlertDialog(activity) {
			@Override
			public void onOk() {
				activity.finish();
				dismiss();
			}

			@Override
			public void onCancel() {
				saveAttempts = 0;
				dismiss();
			}

			@Override
			public String getMessage() {
				return App.getInstance().getResourceText(R.string.back_mess_lost_connect);
			}

			@Override
			public String getHeaderText() {
				return null;
			}
		};
		if (!activity.isFinishing())
			dialog.show();
	}

	/**
	 * Builds a new adapter over orderedItems and installs it on listView, replacing any new-items
	 * adapter. A line change calls onOrderBound, which runs the superclass step and then
	 * onItemsChanged.
	 */
	private void setupCartAdapter() {
		itemAdapter2 = new SaleItemListAdapter(activity, orderedItems,
				orderManager, orderService, new SaleCartItemHolder.ChangeListener() {
					@Override
					public void onChanged() {
						onOrderBound();
					}

					@Override
					public void onReset() {
						// The buffet key must be non-null here. The item check is rescheduled
						// only when the buffet check changed the key.
						String old = orderManager.getSale().getExtraDataKey();
						App.getInstance().getNetBussiness().checkBuffetItems(orderManager.getSale());
						if (!old.equals(orderManager.getSale().getExtraDataKey())) {
							scheduleCheck();
						}
					}
				});
		itemAdapter2.setFooter(placeholderView);
		listView.setAdapter(itemAdapter2);
		itemAdapter2.notifyDataSetChanged();
		onItemsChanged();
	}

	/**
	 * Both tabs are reset to plain first. 0 highlights the all tab and 1 the new tab; any other
	 * value leaves both plain.
	 */
	private void updateTabSelection(int selected) {
		allTab.setBackgroundResource(android.R.color.transparent);
		newTab.setBackgroundResource(android.R.color.transparent);
		allTab.setTextColor(activity.getResources().getColor(R.color.black_title));
		newTab.setTextColor(activity.getResources().getColor(R.color.black_title));

		if (selected == 0) {
			allTab.setBackgroundColor(activity.getResources().getColor(R.color.trans_4D005EA5));
			allTab.setTextColor(activity.getResources().getColor(R.color.O05EA5));
		}
		if (selected == 1) {
			newTab.setBackgroundColor(activity.getResources().getColor(R.color.trans_4D005EA5));
			newTab.setTextColor(activity.getResources().getColor(R.color.O05EA5));
		}
	}

	/**
	 * Dims and disables the VAT, service charge, commission, partner and VAT discount rows, and
	 * nothing in this class enables them again. A disabled view does not run its click handlers,
	 * so the listeners set on these rows in setupViews do not fire while they stay disabled.
	 */
	private void disableActionButtons() {
		Session session =App.getInstance().getConfigManager();
		vatLayout.setEnabled(false);
		vatLayout.setAlpha(0.5f);

		serviceChargeLayout.setEnabled(false);
		serviceChargeLayout.setAlpha(0.5f);

		commissionLayout.setEnabled(false);
		commissionLayout.setAlpha(0.5f);

		partnerMarketLayout.setEnabled(false);
		partnerMarketLayout.setAlpha(0.5f);

		vatDiscountLayout.setEnabled(false);
		vatDiscountLayout.setAlpha(0.5f);
	}

	/**
	 * Stores the dialog result as the sale's ship fee through orderManager and redraws the footer.
	 */
	private void applyDiscount(AmountLabel coupon) {
		orderManager.setShipFee(coupon);
		refreshCartUI();
	}

	/**
	 * Persists the sale through a new SaleService and broadcasts a refresh; nothing is printed
	 * here.
	 */
	private void printReceipt() {
		new SaleService(activity).saveSale(orderManager.getSale());
		Utilities.broadcastRefresh();
	}

	/**
	 * True while the tracker reports the sale changed since its committed state. Many controls
	 * switch on this value.
	 */
	private boolean canEditSale() {
		return orderService.isChanged(orderManager.getSale());
	}

	/**
	 * saveAttempts counts consecutive failures while the socket is down. Attempts 1 to 3 each show
	 * a toast; the 4th and any later failure open the connection-lost dialog until its Cancel
	 * resets the count.
	 */
	private boolean checkConnection() {
		if (!KdsWebSocketClient.isConnected()) {
			// After more than three failed attempts, offer to leave the screen
			saveAttempts++;
			if (saveAttempts > 3) {
				showConnectionLostDialog2();
				return false;
			}
			ToastUtils.showResourceToast(App.getInstance(), R.string.local_server_lost_connect);
			return false;
		}
		return true;
	}

	/**
	 * The validator exists only when the sale had been printed at least once when
	 * initBusinessObjects ran.
	 */
	private void checkSaleChange() {
		DebugLog.logDebug(TAG, "Check Sale change " + saleValidator);
		if (saleValidator != null) {
			saleValidator.check(orderManager.getSale());
		}
	}

	/**
	 * Commits only when the tracker has not been committed yet, so repeated calls do not
	 * re-commit.
	 */
	private void ensureSaleStarted() {
		if (!orderService.isCommitted()) {
			orderService.commit(orderManager.getSale(), true);
			checkSaleChange();
		}
	}

	/**
	 * Stays null unless the sale's print count was at least 1 during initBusinessObjects.
	 */
	private SaleChangeTracker saleValidator;

	/**
	 * The tracker is rebuilt on every onCreate. An existing validator is kept rather than
	 * replaced, since a retained instance may already hold one.
	 */
	private void initBusinessObjects() {
		orderService = new SaleDetailTracker(orderManager.getSale());
		if (orderManager.getSale().getSaleInfo().getPrintCount() >= 1 && saleValidator == null) {
			saleValidator = new SaleChangeTracker(orderManager.getSale());
		}
	}

	private TextView startTimeText;

	private View paymentButton;

	/**
	 * Binds each header and footer button to its handler. The booking code is shown only when
	 * non-empty; otherwise its visibility stays as the layout defines it.
	 */
	private void bindListeners() {
		this.clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchInput.setText("");
			}
		});
		this.clearCartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmClearCart2();
			}
		});
		this.createCustomSaleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showCustomItemDialog();
			}
		});
		this.orderToken.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showImportDialog();
			}
		});
		this.cancelOrderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmCancelOrder();
			}
		});
		this.icon1Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onConfirmOrderClick(view);
			}
		});
		this.printTestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (orderService.isLocked(orderManager.getSale())) {
					ToastUtils.showResourceToast(App.getInstance(),
							R.string.not_modify_if_edit);
				} else {
					showPrintMenu();
				}

			}
		});
		this.countPeopleView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPeopleCountDialog(false);
			}
		});
		this.menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onAddItemClick(view);
			}
		});
		this.requestDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onRequestKitchenClick(view);
			}
		});
		this.newTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onNewTabClick(view);
			}
		});
		this.allTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onAllTabClick(view);
			}
		});
		this.paymentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onPaymentClick(view);
			}
		});
		this.orderHistoryButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showOrderHistory();
					}
				}
		);
		if (!TextUtils.isEmpty(orderManager.getSale().getSaleInfo().getBookingCode())) {
			bookingCodeText.setVisibility(View.VISIBLE);
			bookingCodeText.setText(App.getInstance().getResourceText(R.string.booking_code)
					+ " " + orderManager.getSale().getSaleInfo().getBookingCode());
		}
	}


	/**
	 * Empty close callback for the history dialog.
	 */
	private static void onHistoryClosed() {
	}

	/**
	 * Requires POS_HISTORY.VIEW before opening the sale change log.
	 */
	private void showOrderHistory() {
		Session session = App.getInstance().getConfigManager();
		if (!session.hasPermission("POS_HISTORY.VIEW")) {
			ToastUtils.showToast(R.string.mess_permission);
			return;
		}
		SaleChangeLogDialog.newInstance(orderManager.getSale(), () -> PosCartFragment.onHistoryClosed())
				.show(activity.getSupportFragmentManager(), TAG);
	}

	/**
	 * Only OK proceeds; it dismisses the dialog and then calls the superclass unlockOrder.
	 */
	private void confirmCancelOrder() {
		BaseAlertDialog confirmDialog =  new BaseAlertDialog(activity) {
			@Override
			public String getHeaderText() {
				return App.getInstance().getResourceText(R.string.thongbao);
			}

			@Override
			public String getMessageText() {
				return App.getInstance().getResourceText(R.string.cancel_order);
			}

			@Override
			public void onCancel() {
				dismiss();
			}

			@Override
			public void onOk() {
				dismiss();
				unlockOrder();
			}
		};
		confirmDialog.setCancelText(R.string.btn_cancel);
		confirmDialog.show();
	}

	/**
	 * An imported order is merged into the current cart, not substituted for it.
	 */
	private void showImportDialog() {
		new OrderTokenDialog(activity) {
			@Override
			public void onResult(OrderSummary os) {
				applyImportedOrder(os);
				dismiss();
			}

			@Override
			public void onIconClick() {
				dismiss();
			}
		}.show();
	}

	/**
	 * The permission is checked again here even though onTableMoved hides the button without it.
	 * actionMode is set to 1 before submitting.
	 */
	private void onPaymentClick(View v) {
		if (!App.getInstance().getConfigManager().hasPermission("POS_PAYMENT.PMT")) {
			ToastUtils.showToast(R.string.mess_permission);
			return;
		}
		actionMode = 1;
		Analytics.logEvent();
		submitOrder();
	}

	/**
	 * Re-splits and rebuilds the ordered-items adapter, which replaces the list's current adapter.
	 */
	private void onAllTabClick(View v) {
		orderService.splitChanges(orderManager.getSale(), orderedItems, newItems);
		updateTabSelection(0);
		setupCartAdapter();
	}

	/**
	 * Re-splits and rebuilds the new-items adapter, which replaces the list's current adapter.
	 */
	private void onNewTabClick(View v) {
		orderService.splitChanges(orderManager.getSale(), orderedItems, newItems);
		updateTabSelection(1);
		setupSaleList();
	}

	/**
	 * Sending to the kitchen is allowed only when there are no unsaved changes.
	 */
	private void onRequestKitchenClick(View v) {

		if (!canEditSale()) {
			sendToKitchen();
		} else {
			ToastUtils.showResourceToast(App.getInstance(),
					R.string.not_modify_if_edit);
		}
	}

	/**
	 * Blocked while there are unsaved changes, and requires a non-empty cart before showing the
	 * superclass popup menu.
	 */
	private void onAddItemClick(View v) {
		if (orderService.isChanged(orderManager.getSale())) {
			ToastUtils.showResourceToast(App.getInstance(),
					R.string.not_modify_if_edit);
		} else {
			if (orderManager.hasItems()) {
				showPopupMenu(menuButton);
			} else {
				ToastUtils.showResourceToast(App.getInstance(),
						R.string.cart_not_empty);
			}
		}
	}

	/**
	 * Menu entries follow the store print type: CHECK_LIST adds item 1, PROVISIONAL_INVOICE adds
	 * item 2, and the combined type adds both. Any other type hides the print button, and the
	 * popup is still shown with no entries.
	 */
	private void showPrintMenu() {
		PopupMenu popup = new PopupMenu(activity, printTestButton, Gravity.TOP);
		StoreSettings storeSettings =App.getInstance().getDataStore().getExtraData();
		if ("CHECK_LIST".equals(storeSettings.getPrintType())) {
			popup.getMenu().add(1, 1, 1, R.string.food_check);
		} else {
			if ("PROVISIONAL_INVOICE".equals(storeSettings.getPrintType())) {
				popup.getMenu().add(2, 2, 2, R.string.phieu_tam_tinh);
			} else {
				if ("CHECK_LIST_AND_PROVISIONAL_INVOICE".equals(storeSettings.getPrintType())) {
					popup.getMenu().add(1, 1, 1, R.string.food_check);
					popup.getMenu().add(2, 2, 2, R.string.phieu_tam_tinh);
				}else{
					printTestButton.setVisibility(View.GONE);
				}
			}
		}

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				return onPrintMenuItemSelected(item);
			}
		});
		popup.show();
	}

	/**
	 * Item ids 1 and 2 match the ids added in showPrintMenu. Without Utilities.isConfigured() the
	 * print goes through payTemporary; otherwise it goes through printFoodCheck. Returning false
	 * leaves the event unconsumed.
	 */
	private boolean onPrintMenuItemSelected(MenuItem item) {
		if (!Utilities.isConfigured()) {
			if (item.getItemId() == 1) {
				payTemporary(orderManager.getSale(), "PRINT_FOODCHECK");
			} else if (item.getItemId() == 2) {
				payTemporary(orderManager.getSale(), "PRINT_TEMPRICE");
			}
		} else {
			if (item.getItemId() == 1) {
				printFoodCheck("PRINT_FOODCHECK");
			} else if (item.getItemId() == 2) {
				printFoodCheck("PRINT_TEMPRICE");
			}
		}
		return false;
	}

	/**
	 * actionMode is reset to 0 first. With unsaved changes the user must confirm; otherwise the
	 * screen is left directly.
	 */
	private void onConfirmOrderClick(View v) {
		actionMode = 0;
		if (canEditSale()) {
			confirmOrder();
		} else {
			leaveScreen();
		}
	}

	/**
	 * The cancel button is relabelled and unlocks the order, while OK leaves the screen, which
	 * submits for table sales.
	 */
	private void confirmOrder() {
		BaseAlertDialog confirmDialog =  new BaseAlertDialog(activity) {
			@Override
			public String getHeaderText() {
				return App.getInstance().getResourceText(R.string.thongbao);
			}

			@Override
			public String getMessageText() {
				return App.getInstance().getResourceText(R.string.xac_nhan_don_hang);
			}

			@Override
			public void onCancel() {
				unlockOrder();
				dismiss();
			}

			@Override
			public void onOk() {
				leaveScreen();
				dismiss();
			}
		};
		confirmDialog.setCancelText(R.string.btn_cancel_order);
		confirmDialog.setOkText(R.string.btn_xacnhan);
		confirmDialog.show();
	}

	/**
	 * Does nothing for an empty cart and shows a toast when ItemRemovalUtils reports removal
	 * restricted. On OK the cart is cleared directly unless the store requires cancel-on-clear and
	 * ordered lines exist; in that case the superclass delete-all dialog opens instead.
	 */
	private void confirmClearCart2() {
		if (!orderManager.hasItems()) {
			return;
		}
		if (ItemRemovalUtils.isRemovalRestricted(orderManager, orderService)) {
			ToastUtils
					.showResourceToast(App.getInstance(), R.string.not_per_remove_items);
			return;
		}
		final BaseAlertDialog alertDialog = new BaseAlertDialog(activity) {
			@Override
			public String getHeaderText() {
				return activity.getString(R.string.thongbao);
			}

			@Override
			public String getMessageText() {
				return activity.getString(R.string.mess_clear_cart);
			}

			@Override
			public void onOk() {
				if (!App.getInstance().getDataStore().getExtraData().isCancelOnClear() || !orderService.hasOrderedItems()) {
					clearCart();
				} else {
					showDeleteAllDialog();
				}
				dismiss();
			}

			@Override
			public void onCancel() {
				dismiss();
			}
		};
		alertDialog.show();
	}

	/**
	 * With blocking set, the dialog cannot be cancelled and its close icon is hidden, so a count
	 * must be confirmed. onTableMoved uses this when a table sale has no guests recorded.
	 */
	private void showPeopleCountDialog(boolean blocking) {
		CountPeopleDialog dialog = new CountPeopleDialog(activity) {
			@Override
			public void onCountConfirmed(int value) {
				orderManager.getSale().getSaleInfo().setPeopleCount(value);
				numberPersonText.setText(App.getInstance().getResourceText(R.string.so_nguoi) + ": " + value);
				dismiss();
			}

			@Override
			public void onCloseClicked() {
				dismiss();
			}

			@Override
			public String getHeaderText() {
				return App.getInstance().getResourceText(R.string.mess_people_in_table);
			}
		};
		if (blocking) {
			dialog.setCancelable(false);
			dialog.hideCloseIcon();
		}
		dialog.show();
	}

	/**
	 * Checks run in order: the SALE_ITEM.CUSTOM permission, no voucher in use, then the store
	 * setting loaded through PosStore. A previous dialog still attached is dismissed before a new
	 * one is created, and the created line is added via onCustomItemAdded.
	 */
	public void showCustomItemDialog() {
		Session vendorSession =App.getInstance().getConfigManager();
		if (!vendorSession.hasPermission("SALE_ITEM.CUSTOM")) {
			ToastUtils.showToast(R.string.mess_permission);
			return;
		}
		if (orderManager.hasVoucher()) {
			ToastUtils.showResourceToast(App.getInstance(), R.string.dang_su_dung_voucher);
			return;
		}
		if (PosStore.loadPosData().getExtraData().isPreventCreateCustomItem()) {
			ToastUtils.showResourceToast(App.getInstance(), R.string.store_permission);
			return;
		}
		if (customItemFragment != null && customItemFragment.isAdded()) {
			customItemFragment.dismiss();
		}
		customItemFragment = CustomSaleDialog.newInstance(new CustomSaleDialog.CustomItemListener() {
			@Override
			public void onSaleDetailCreated(DmSaleDetail saleDetail) {
				onCustomItemAdded(saleDetail);
			}
		});
		customItemFragment.show(activity.getSupportFragmentManager(), TAG);
	}

}
