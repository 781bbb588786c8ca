/*
 * Shows a full-screen dialog that attaches a discount to a SaleOrder in one of two tabs: a voucher
 * code that is typed, picked from a fetched list or scanned, or a direct percent or amount
 * discount, plus a list of payment coupons read from the local database. bindViews wires every
 * view, fills in any preset code, loads the voucher list and registers the watchers. Voucher codes
 * go to the server by one of two routes, and results and chosen coupons return to the caller
 * through VoucherListener. The requesting flag blocks a second submission while one is in flight.
 * newInstance must supply sale and listener before the view is built, because bindViews reads sale
 * at once.
 */
package com.norrevik.fabipda.fragment.posclient.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter2.ItemAdapter;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.adapter.PromotionAdapter;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.database.DiscountPaymentDao;
import com.norrevik.fabipda.fragment.dialog.BarcodeScanDialog;
import com.norrevik.fabipda.fragment.dialog.BaseDialog;
import com.norrevik.fabipda.fragment.posclient.net.WaitingCallPosVoucherFragment;
import com.norrevik.fabipda.model.promotion.Coupon;
import com.norrevik.fabipda.model.promotion.Promotion;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.model.store.StoreSettings;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.restful.ApiRequest;
import com.norrevik.fabipda.restful.PdaOrderApi;
import com.norrevik.fabipda.restful.PdaOrderQueryApi;
import com.norrevik.fabipda.restful.PosCheckInApi;
import com.norrevik.fabipda.restful.RetrofitClients;
import com.norrevik.fabipda.util.BarcodeScannerListener;
import com.norrevik.fabipda.util.IdGenerator;
import com.norrevik.fabipda.util.MoneyFormat;
import com.norrevik.fabipda.util.ToastUtils;
import com.norrevik.fabipda.util.Utilities;
import com.kyleduo.switchbutton.SwitchButton;

import broadcast.BroadcastActions;

import app.device.DeviceInfo;

import java.util.ArrayList;
import java.util.Iterator;

import app.pos.model.SaleRequest;
import app.pos.model.SaleResult;

import app.response.RestAllDmSourceAltResponse;
import app.response.RestDmWraptDmSaleResponse;

import retrofit2.Call;

import model.sale.PromotionVoucher;

public class InputVoucherFragment extends BaseDialog {

	/**
	 * Receives the updated sale, the chosen coupon and each dismissal; it is set only in
	 * newInstance and is null-checked only in onDismiss.
	 */
	private VoucherListener listener;

	private RecyclerView voucherList;
	private ProgressBar loadingView;
	private ItemAdapter voucherAdapter;
	/**
	 * Holds the full fetched list after source filtering; filteredItems is what the grid displays,
	 * and it is refilled from allItems when the search text becomes empty.
	 */
	private ArrayList allItems = new ArrayList();
	private ArrayList filteredItems = new ArrayList();
	private TextView headerText;
	private EditText codeInput;
	private TextView errorText;
	private TextView scanButton;
	private TextView addItemButton;
	private TextView descriptionText;
	private View backButton;
	private View clearVoucherButton;
	private SaleOrder sale;
	private BarcodeScannerListener scannerListener;
	/**
	 * When non-empty, prefillCode locks the input to this code and submits it at once.
	 */
	private String presetCode;
	/**
	 * When true, fetchVouchers returns immediately; prefillCode sets it so that a preset code
	 * skips the network load.
	 */
	private boolean voucherFetched = false;
	/**
	 * Counts fetch attempts so that a failed load is retried at most once: the first failure
	 * leaves 1, which is below 2, so it refetches; a second failure leaves 2 and stops.
	 */
	private int retryCount = 0;
	private Handler handler = new Handler();

	private TextView voucherTab;
	private TextView directTab;
	private View layoutVoucher;
	private View layoutVoucherDirect;
	private View lineVoucher;
	private View lineVoucherDirect;
	private TextView voucherCodeAdded;
	/**
	 * Either "VOUCHER" or "VC_DIRECT"; onAddClick uses it to choose between submitting a code and
	 * applying a direct discount.
	 */
	private String tabType = "VOUCHER";

	private EditText amountInput;
	private SwitchButton discountSwitch;
	private TextView titleAmount;
	/**
	 * Tracks discountSwitch: checked means an amount, unchecked means a percent; it is copied into
	 * coupons built by buildDirectVoucher.
	 */
	private String discountType = Coupon.PERCENT_TYPE;

	private RecyclerView paymentDiscountList;
	private PromotionAdapter paymentAdapter;
	/**
	 * The payment adapter holds this same list, so refreshPaymentCoupons clears and refills it in
	 * place.
	 */
	private final ArrayList paymentCoupons = new ArrayList();
	private DiscountPaymentDao discountDao;

	/**
	 * Set to true just before a request is enqueued and cleared in every success and error
	 * callback; while it is true, both submit methods do nothing, so a double tap sends only one
	 * request.
	 */
	protected boolean requesting;

	public String searchText = "";
	/**
	 * Runs 500 ms after the last edit. For non-empty text it shows the clear button and rebuilds
	 * the adapter before filtering from allItems. For empty text it clears the description and
	 * shows the whole list again.
	 */
	private Runnable searchRunnable = new Runnable() {
		@Override
		public void run() {
			if (searchText.length() > 0) {
				clearVoucherButton.setVisibility(View.VISIBLE);
				setupFilteredAdapter();
				voucherAdapter.createFilter(allItems).filter(searchText);
			} else {
				descriptionText.setText("");
				clearVoucherButton.setVisibility(View.GONE);
				filteredItems.clear();
				filteredItems.addAll(allItems);
				setupVoucherAdapter();
			}
		}
	};

	/**
	 * Fields are assigned directly rather than through an arguments bundle; sale must be non-null
	 * because bindViews dereferences it.
	 */
	public static InputVoucherFragment newInstance(SaleOrder sale, VoucherListener listener) {
		InputVoucherFragment inputDialog = new InputVoucherFragment();
		inputDialog.listener = listener;
		inputDialog.sale = sale;
		return inputDialog;
	}

	protected int getLayoutResId() {
		return R.layout.fragment_input_voucher;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootContent = inflater.inflate(getLayoutResId(), null);
		rootView = rootContent.findViewById(R.id.parent);
		attachTouchListeners(rootView);
		bindViews(rootContent);
		return rootContent;
	}

	private void bindViews(View rootContent) {
		voucherList = (RecyclerView) rootContent.findViewById(R.id.list_voucher);
		loadingView = (ProgressBar) rootContent.findViewById(R.id.loading);
		headerText = (TextView) rootContent.findViewById(R.id.header_text);

		headerText.setText(App.getInstance().getResourceText(R.string.the_giam_gia));

		codeInput = (EditText) rootContent.findViewById(R.id.add_sale);
		errorText = (TextView) rootContent.findViewById(R.id.error);
		scanButton = (TextView) rootContent.findViewById(R.id.scan);
		descriptionText = (TextView) rootContent.findViewById(R.id.des);
		clearVoucherButton = rootContent.findViewById(R.id.clear_voucher);
		backButton = rootContent.findViewById(R.id.btn_icon1);

		titleAmount = (TextView) rootContent.findViewById(R.id.title_amount);
		amountInput = (EditText) rootContent.findViewById(R.id.amount_values_discount);
		discountSwitch = (SwitchButton) rootContent.findViewById(R.id.switch_discount_values);

		voucherTab = (TextView) rootContent.findViewById(R.id.voucher);
		directTab = (TextView) rootContent.findViewById(R.id.vc_diriect);

		layoutVoucher = rootContent.findViewById(R.id.layout_voucher);
		layoutVoucherDirect = rootContent.findViewById(R.id.layout_vc_diriect);

		lineVoucher = rootContent.findViewById(R.id.line_voucher);
		lineVoucherDirect = rootContent.findViewById(R.id.line_vc_direct);

		voucherCodeAdded = (TextView) rootContent.findViewById(R.id.voucher_code_added);

		paymentDiscountList = (RecyclerView) rootContent.findViewById(R.id.list_payment_discount);
		// Payment coupons scroll in a vertical list, while vouchers use the two-column grid built
		// in setupVoucherAdapter.
		paymentDiscountList.setLayoutManager(new LinearLayoutManager(activity));
		addItemButton = (TextView) rootContent.findViewById(R.id.add_item);
		addItemButton.setText(App.getInstance().getResourceText(R.string.add));
		backButton.setOnClickListener(view -> onBackClick(view));
		addItemButton.setOnClickListener(view -> onAddClick(view));
		scanButton.setOnClickListener(view -> onScanClick(view));
		scanButton.setVisibility(View.VISIBLE);
		// A hardware scan into codeInput reaches onScanned and then submitVoucherCode, the same
		// path as the add button.
		scannerListener = new BarcodeScannerListener(codeInput, () -> onScanned());
		scannerListener.setLocked(true);
		// prefillCode runs before fetchVouchers so a preset code can set voucherFetched and skip
		// the load. It also runs before the text watcher is added, so its setText does not start a
		// search.
		prefillCode();
		updateVoucherCodeAdded();
		// The adapters must exist before loading: onVouchersLoaded and refreshPaymentCoupons both
		// call notifyDataSetChanged on them.
		setupVoucherAdapter();
		fetchVouchers();
		setupPaymentAdapter();
		refreshPaymentCoupons();
		codeInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Each keystroke restarts the search delay and updates the add/close label.
				scheduleSearch(editable.toString());
				updateAddButtonText();
			}
		});
		clearVoucherButton.setOnClickListener(view -> onClearClick(view));
		updateAddButtonText();
		voucherTab.setOnClickListener(view -> onVoucherTabClick(view));
		directTab.setOnClickListener(view -> onDirectTabClick(view));
		discountSwitch.setOnCheckedChangeListener((compoundButton, b) -> onDiscountSwitch(compoundButton, b));

		// Syncs discountType and the title with the switch's initial state; it runs before the
		// amount watcher is attached, so clearing the text here does not trigger formatting.
		updateDiscountType();
		amountInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// formatAmountInput calls setText, which would call afterTextChanged again and
				// recurse, so the watcher is detached while it runs.
				amountInput.removeTextChangedListener(this);
				formatAmountInput();
				amountInput.addTextChangedListener(this);
			}
		});
	}

	/**
	 * Used after a successful PDA-route submit. The waiting dialog reports the outcome; the sale
	 * takes the returned order revision as revLocal, or 0 when there is no result, and is then
	 * forwarded before this dialog closes. The waiting dialog cannot be cancelled.
	 */
	protected void showCallResultDialog(SaleOrder newSale) {
		DialogFragment fragment = WaitingCallPosVoucherFragment.newInstance(newSale, new WaitingCallPosVoucherFragment.CallResultListener() {
			@Override
			public void onResult(SaleOrder sale, SaleResult saleResult) {
				sale.setRevLocal(saleResult != null ? saleResult.getOrder().getRevision() : 0L);
				listener.onSaleUpdated(sale);
				dismiss();
			}
		});
		fragment.show(activity.getSupportFragmentManager(), "DialogInputVoucher");
		fragment.setCancelable(false);
	}

	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog != null) {
			// -1 is MATCH_PARENT, so the dialog window fills the screen in both directions.
			int width = -1;
			int height = -1;
			dialog.getWindow().setLayout(width, height);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Feature 1 is Window.FEATURE_NO_TITLE; window features must be requested before content
		// is set, which is why this happens in onCreateDialog.
		dialog.getWindow().requestFeature(1);
		dialog.getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.translucent_dark)));
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The DAO is obtained here because onCreate runs before onCreateView, where
		// refreshPaymentCoupons queries it.
		discountDao = DiscountPaymentDao.getInstance(activity);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Cancels a pending search so the runnable does not touch views after the dialog is gone.
		handler.removeCallbacks(searchRunnable);
		if (listener != null) {
			listener.onDismissed();
		}
		View view = getActivity().getCurrentFocus();
		if (view != null) {
			hideKeyboard(view);
		}
	}

	/**
	 * A result of 0 is PERMISSION_GRANTED, and only then does the scanner open. Otherwise the user
	 * sees either a rationale dialog that leads to the app settings or a system permission request
	 * with code 1.
	 */
	private void checkCameraPermission() {
		int permission = ContextCompat.checkSelfPermission(activity, "android.permission.CAMERA");
		if (permission != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.CAMERA")) {
				Utilities.showConfirmDialog(activity, App.getInstance().getString(R.string.mess_acces_permission_camera), (dialog, which) -> openAppSettings(dialog, which));
				return;
			} else {
				ActivityCompat.requestPermissions(activity, BroadcastActions.PERMISSIONS, 1);
				return;
			}
		}
		openScanDialog();
	}

	private void openScanDialog() {
		BarcodeScanDialog.newInstance(barcode -> onCodeScanned(barcode)).show(activity.getSupportFragmentManager(), "DialogInputVoucher");
	}

	/**
	 * Opens the system details screen for this app's package, where the camera permission can be
	 * granted by hand.
	 */
	private void openAppSettings(DialogInterface dialog, int which) {
		Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
		activity.startActivity(intent);
	}

	/**
	 * Fills the code and description without submitting; the user still has to press add.
	 */
	private void onVoucherItemClick(PromotionVoucher item) {
		codeInput.setText(item.getManyTimesCode());
		descriptionText.setText(item.getVoucherDescription());
	}

	private void onFilteredItemClick(PromotionVoucher item) {
		codeInput.setText(item.getManyTimesCode());
		descriptionText.setText(item.getVoucherDescription());
	}

	/**
	 * Payment coupons require the SALE_PROMO.DISCOUNT_PAYMENT permission; without it only a toast
	 * appears.
	 */
	private void onCouponClick(Coupon coupon) {
		if (App.getInstance().getConfigManager().hasPermission("SALE_PROMO.DISCOUNT_PAYMENT")) {
			applyCoupon(coupon);
		} else {
			ToastUtils.showTextToast(activity, App.getInstance().getResourceText(R.string.mess_permission));
		}
	}

	/**
	 * A camera scan fills the field and submits immediately, with no extra confirmation.
	 */
	private void onCodeScanned(String barcode) {
		codeInput.setText(barcode);
		submitVoucherCode();
	}

	/**
	 * onSaleUpdated carries a sale that the server has already changed; onCouponSelected hands
	 * over a coupon for the caller to apply; onDismissed fires on every dismissal.
	 */
	public interface VoucherListener {
		void onSaleUpdated(SaleOrder sale);
		void onCouponSelected(Coupon cp);
		void onDismissed();
	}

	private void updateVoucherCodeAdded() {
		// Shows the voucher already on the sale and hides the view when it has none.
		voucherCodeAdded.setVisibility(TextUtils.isEmpty(sale.getVoucherCode()) ? View.GONE : View.VISIBLE);
		voucherCodeAdded.setText(sale.getVoucherCode());
	}

	/**
	 * Each call builds a new two-column grid and a new adapter over the shared filteredItems list;
	 * it differs from setupFilteredAdapter only in the click callback.
	 */
	private void setupVoucherAdapter() {
		voucherList.setLayoutManager(new GridLayoutManager(activity, 2));
		voucherAdapter = new ItemAdapter(activity, filteredItems, item -> onVoucherItemClick(item));
		voucherList.setAdapter(voucherAdapter);
		voucherAdapter.notifyDataSetChanged();
	}

	private void setupFilteredAdapter() {
		voucherList.setLayoutManager(new GridLayoutManager(activity, 2));
		voucherAdapter = new ItemAdapter(activity, filteredItems, item -> onFilteredItemClick(item));
		voucherList.setAdapter(voucherAdapter);
		voucherAdapter.notifyDataSetChanged();
	}

	private void setupPaymentAdapter() {
		paymentAdapter = new PromotionAdapter(activity, paymentCoupons, coupon -> onCouponClick(coupon));
		paymentDiscountList.setAdapter(paymentAdapter);
		paymentAdapter.notifyDataSetChanged();
	}

	private void resetTabColors() {
		voucherTab.setTextColor(getResources().getColor(R.color.color_808080));
		directTab.setTextColor(getResources().getColor(R.color.color_808080));
		lineVoucher.setBackgroundColor(getResources().getColor(R.color.white));
		lineVoucherDirect.setBackgroundColor(getResources().getColor(R.color.white));
	}

	private void highlightTab(TextView tab, View line) {
		tab.setTextColor(getResources().getColor(R.color.O05EA5));
		line.setBackgroundColor(getResources().getColor(R.color.O05EA5));
	}

	/**
	 * Both branches set the same name and identifier. Only percent mode scales the value: a typed
	 * 15 becomes 0.15. Amount mode keeps the typed figure. isCoupon is 1, the same flag
	 * refreshPaymentCoupons requires.
	 */
	private Coupon buildDirectVoucher(double amount) {
		Coupon coupon = new Coupon();
		coupon.setIsCoupon(1);
		if (discountSwitch.isChecked()) {
			coupon.setPromotionName(activity.getString(R.string.voucher_driect));
			coupon.setPromotionIde(Promotion.DISCOUNT_TYPE_DIRECT);
		} else {
			coupon.setPromotionName(activity.getString(R.string.voucher_driect));
			coupon.setPromotionIde(Promotion.DISCOUNT_TYPE_DIRECT);
			amount /= 100.0;
		}
		coupon.setValue(amount);
		coupon.setType(discountType);
		return coupon;
	}

	private void applyCoupon(Coupon coupon) {
		listener.onCouponSelected(coupon);
		dismiss();
	}

	/**
	 * A parsed value of zero or less returns silently and leaves the dialog open.
	 */
	private void applyDirectDiscount() {
		double amount = MoneyFormat.parseCurrency(amountInput.getText().toString());
		if (amount <= 0.0d) {
			return;
		}
		listener.onCouponSelected(buildDirectVoucher(amount));
		dismiss();
	}

	/**
	 * Changes the label only when multi-voucher is enabled and the sale already has a code: an
	 * empty input shows "close", otherwise "add". In every other case the "add" set in bindViews
	 * stays.
	 */
	private void updateAddButtonText() {
		boolean multiVoucherEnabled = App.getInstance().getDataStore().getStoreSettings().hasMultiVoucher();
		if (multiVoucherEnabled && !TextUtils.isEmpty(sale.getVoucherCode())) {
			addItemButton.setText(codeInput.getText().length() == 0 ? R.string.close : R.string.add);
		}
	}

	private void handleAddVoucher() {
		boolean multiVoucherEnabled = App.getInstance().getDataStore().getStoreSettings().hasMultiVoucher();
		// Dismisses only in the case where updateAddButtonText shows "close"; every other case
		// submits the typed code.
		if (!multiVoucherEnabled || TextUtils.isEmpty(sale.getVoucherCode()) || codeInput.getText().length() != 0) {
			submitVoucherCode();
		} else {
			dismiss();
		}
	}

	private void onBackClick(View view) {
		dismiss();
	}

	private void onScanned() {
		submitVoucherCode();
	}

	private void onClearClick(View view) {
		codeInput.setText("");
	}

	private void onVoucherTabClick(View view) {
		layoutVoucher.setVisibility(View.VISIBLE);
		layoutVoucherDirect.setVisibility(View.GONE);
		tabType = "VOUCHER";
		resetTabColors();
		highlightTab(voucherTab, lineVoucher);
		// 1.0 simply enables the add button for the code tab; the direct tab passes 0.0, which
		// keeps the button disabled until a non-zero amount is typed.
		updateAddButton(1.0);
	}

	private void onDirectTabClick(View view) {
		layoutVoucher.setVisibility(View.GONE);
		layoutVoucherDirect.setVisibility(View.VISIBLE);
		tabType = "VC_DIRECT";
		resetTabColors();
		highlightTab(directTab, lineVoucherDirect);
		updateAddButton(0.0);
	}

	private void onAddClick(View view) {
		// The direct tab requires the SALE_PROMO.DISCOUNT_DIRECT permission; the code tab has no
		// permission check here.
		if ("VC_DIRECT".equals(tabType)) {
			if (App.getInstance().getConfigManager().hasPermission("SALE_PROMO.DISCOUNT_DIRECT")) {
				applyDirectDiscount();
			} else {
				ToastUtils.showTextToast(activity, App.getInstance().getResourceText(R.string.mess_permission));
			}
		} else {
			handleAddVoucher();
		}
	}

	private void onScanClick(View view) {
		checkCameraPermission();
	}

	private void onDiscountSwitch(CompoundButton buttonView, boolean isChecked) {
		updateDiscountType();
	}

	/**
	 * The local-server route sends the code and sale to addVoucher; on success the returned sale
	 * goes straight to the listener.
	 */
	protected void submitPosVoucher(String code) {
		SaleRequest request;
		if (!requesting) {
			request = new SaleRequest();
			request.setParam(code);
			request.setSale(sale);
			BaseDialog.showProgress(activity);
			PdaOrderApi api = RetrofitClients.getLocalRetrofit().create(PdaOrderApi.class);
			ApiRequest apiRequest = new ApiRequest();
			requesting = true;
			apiRequest.enqueue(api.addVoucher(request),
				given0 -> onPosVoucherSuccess((RestDmWraptDmSaleResponse) given0),
				i -> onPosVoucherError(i));
		}
	}

	private void onPosVoucherSuccess(RestDmWraptDmSaleResponse response) {
		BaseDialog.hideProgress();
		requesting = false;
		// With null data the progress is hidden but the dialog stays open and the listener is not
		// called.
		if (response.getData() != null) {
			listener.onSaleUpdated(response.getData().getSale());
			dismiss();
		}
	}

	private void onPosVoucherError(ApiException error) {
		BaseDialog.hideProgress();
		requesting = false;
		Utilities.showConnectionError(activity);
		BaseDialog.hideProgress();
		ToastUtils.showTextToast(App.getInstance(), error.getErrorMessage());
	}

	/**
	 * Unlike the local route, success here waits in showCallResultDialog before the sale is
	 * forwarded.
	 */
	private void onSalePosVoucherSuccess(RestDmWraptDmSaleResponse response) {
		BaseDialog.hideProgress();
		requesting = false;
		if (response.getData() != null) {
			showCallResultDialog(response.getData().getSale());
		}
	}

	private void onSalePosVoucherError(ApiException error) {
		requesting = false;
		String errorMessage = error.getErrorMessage();
		ToastUtils.showTextToast(App.getInstance(), errorMessage);
		BaseDialog.hideProgress();
	}

	private void formatAmountInput() {
		// In percent mode anything above 100 is replaced with "100" and the cursor moves to the
		// end. The button state uses the parsed value before capping, so 150 shows 100 and enables
		// the button.
		if (!discountSwitch.isChecked()) {
			double value = MoneyFormat.parseCurrency(amountInput.getText().toString());
			if (value > 100.0d) {
				amountInput.setText("100");
				amountInput.setSelection(amountInput.getText().length());
			}
			updateAddButton(value);
			return;
		}
		String input = amountInput.getText().toString();
		double value2 = MoneyFormat.parseCurrency(input);
		// In amount mode the text is reformatted unless it ends with ".", so a partly typed
		// decimal such as "12." is kept while the user continues.
		if (!input.endsWith(".")) {
			amountInput.setText(MoneyFormat.formatPreciseNumber(value2));
		}
		amountInput.setSelection(amountInput.getText().length());
		updateAddButton(value2);
	}

	private void updateAddButton(double value) {
		// Only an exact zero disables the button; any other value, negative ones included, enables
		// it at full opacity.
		if (value == 0.0d) {
			addItemButton.setEnabled(false);
			addItemButton.setAlpha(0.5f);
		} else {
			addItemButton.setEnabled(true);
			addItemButton.setAlpha(1.0f);
		}
	}

	private void updateDiscountType() {
		if (discountSwitch.isChecked()) {
			discountType = Coupon.AMOUNT_TYPE;
			titleAmount.setText(R.string.amount);
			// Clearing the amount on a type change stops a value typed as a percent from being
			// read as an amount, or the other way around.
			amountInput.setText("");
			return;
		}
		discountType = Coupon.PERCENT_TYPE;
		amountInput.setText("");
		titleAmount.setText(R.string.percent);
	}

	/**
	 * Loads the many-time campaign vouchers for the device's brand and store; each call increments
	 * retryCount, which caps the retries in onVouchersLoaded.
	 */
	private void fetchVouchers() {
		if (voucherFetched) {
			return;
		}
		ApiRequest apiRequest = new ApiRequest();
		PosCheckInApi api = App.getInstance().getOrderApi();
		DeviceInfo device = App.getInstance().getDevice();
		voucherFetched = false;
		retryCount++;
		loadingView.setVisibility(View.VISIBLE);

		apiRequest.enqueue(api.getManyTimeCampaign(device.getBrandId(), device.getStoreId()),
				given0 -> onVouchersResponse((RestAllDmSourceAltResponse) given0),
				i -> onVouchersError(i));
	}

	private void onVouchersResponse(RestAllDmSourceAltResponse data) {
		ArrayList vouchers = data.getData();
		// filterBySource returns null when the response has no data, so an empty success is
		// treated like an error and can be retried.
		onVouchersLoaded(filterBySource(vouchers));
	}

	private void onVouchersError(ApiException error) {
		onVouchersLoaded(null);
	}

	/**
	 * Null means the load failed; a success replaces both lists and refreshes the grid.
	 */
	private void onVouchersLoaded(ArrayList vouchers) {
		loadingView.setVisibility(View.GONE);
		voucherFetched = false;
		if (vouchers != null) {
			filteredItems.clear();
			allItems.clear();
			allItems.addAll(vouchers);
			filteredItems.addAll(allItems);
			voucherAdapter.notifyDataSetChanged();
		} else if (retryCount < 2) {
			fetchVouchers();
		}
	}

	/**
	 * Keeps only vouchers whose appliesTo accepts the sale's delivery source; a null list passes
	 * through as null so the caller can tell it apart from an empty result.
	 */
	private ArrayList filterBySource(ArrayList list) {
		if (list == null) {
			return list;
		}
		ArrayList result = new ArrayList();
		Iterator i = list.iterator();
		while (i.hasNext()) {
			PromotionVoucher voucher = (PromotionVoucher) i.next();
			if (voucher.appliesTo(sale.getSourceDeli())) {
				result.add(voucher);
			}
		}
		return result;
	}

	/**
	 * The sale's extra-data code takes precedence and only fills and locks the field. presetCode
	 * also submits immediately. Both hide the list and mark the vouchers as fetched.
	 */
	private void prefillCode() {
		String code = sale.getExtraDataCode();
		if (!TextUtils.isEmpty(code)) {
			codeInput.setText(code);
			codeInput.setEnabled(false);
			codeInput.setAlpha(0.5f);
			voucherList.setVisibility(View.GONE);
			voucherFetched = true;
			loadingView.setVisibility(View.GONE);
			return;
		}
		if (!TextUtils.isEmpty(presetCode)) {
			codeInput.setText(presetCode);
			codeInput.setEnabled(false);
			codeInput.setAlpha(0.5f);
			voucherList.setVisibility(View.GONE);
			voucherFetched = true;
			loadingView.setVisibility(View.GONE);
			submitVoucherCode();
		}
	}

	// Debounces filtering of the voucher list while typing
	private void scheduleSearch(String query) {
		// Removing the pending run first means that text typed within 500 ms is filtered once:
		// typing "AB" quickly runs a single search for "AB".
		handler.removeCallbacks(searchRunnable);
		searchText = query;
		handler.postDelayed(searchRunnable, 500);
	}

	public void hideKeyboard(View view) {
		// Runs after a 100 ms delay; flag 2 is HIDE_NOT_ALWAYS, from InputMethodManager.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 2);
			}
		}, 100);
	}

	/**
	 * A sale with a Foodbook order id reads from queryNonCoupon, other sales from queryActive. A
	 * coupon is kept when it is valid for today and this hour, the item base total lies within its
	 * inclusive from–to range, and isCoupon is 1. For example, a total of 200 with a range of
	 * 100–500 is kept.
	 */
	private void refreshPaymentCoupons() {
		paymentCoupons.clear();
		Iterator iterator = (sale.hasFoodbookOrderId() ? discountDao.queryNonCoupon() : discountDao.queryActive()).iterator();

		while (iterator.hasNext()) {
			Coupon coupon = (Coupon) iterator.next();
			if (coupon.isValidDayOfWeek()
					&& coupon.isValidHourOfDay()
					&& sale.sumItemBase() >= coupon.getFromAmount()
					&& sale.sumItemBase() <= coupon.getToAmount()
					&& coupon.getIsCoupon() == 1) {

				paymentCoupons.add(coupon);
			}
		}

		paymentAdapter.notifyDataSetChanged();
	}

	private boolean canUseDirectDiscount() {
		// True only when the typed value is positive and the store is not in edit-item-price mode
		// 23.
		double amount = MoneyFormat.parseCurrency(amountInput.getText().toString());
		StoreSettings settings = App.getInstance().getDataStore().getStoreSettings();
		return amount > 0.0d && !settings.isEditItemPriceMode23();
	}

	private void submitVoucherCode() {
		// A sale with no detail lines is rejected before the code is read, and a blank code after
		// trimming is rejected next.
		if (!sale.hasSaleDetails()) {
			ToastUtils.showToast(R.string.cart_not_empty);
			return;
		}

		String code = codeInput.getText().toString().trim();
		if (TextUtils.isEmpty(code)) {
			ToastUtils.showResourceToast(App.getInstance(), R.string.data_empty);
			return;
		}
		// Utilities.isConfigured chooses the PDA route; otherwise the local-server route is used.
		if (Utilities.isConfigured()) {
			submitPdaVoucher(code);
		} else {
			submitPosVoucher(code);
		}
	}

	/**
	 * Sends a VOUCHER_PDA command through createSalesOrder on the POS API client, carrying the
	 * sale's revLocal and a fresh session key from IdGenerator so that each submission is
	 * distinct.
	 */
	protected void submitPdaVoucher(String code) {
		SaleRequest request;
		if (!requesting) {
			request = new SaleRequest();
			request.getUserClient().setRevLocal(sale.getRevLocal());
			request.setSessionOrder(IdGenerator.uniqueKey());
			request.setCommand("VOUCHER_PDA");
			request.setParam(code);
			request.setSale(sale);
			BaseDialog.showProgress(activity);
			PdaOrderQueryApi api = RetrofitClients.getPosApiRetrofit().create(PdaOrderQueryApi.class);
			ApiRequest apiRequest = new ApiRequest();
			Call call = api.createSalesOrder(request);
			requesting = true;
			apiRequest.enqueue(call,
				given0 -> onSalePosVoucherSuccess((RestDmWraptDmSaleResponse) given0),
				i -> onSalePosVoucherError(i));
		}
	}
}
