/*
 * Shows a full-screen dialog over one sale order that lets staff send kitchen requests or mark
 * items as done. newInstance stores the order and listener and copies the given details into
 * saleDetails. Each tab or button then refills selectedDetails from those copies, sets mode and
 * puts a new adapter over selectedDetails in the RecyclerView. The submit button (moreButton)
 * routes by mode: CONFIRM_MODE writes done quantities to the order and through SaleDetailDao, and
 * the other modes build a DmMessageLocalService message, log it and request a full sync. The
 * priority-table path asks for confirmation first and sends the current selection without looking
 * at mode.
 */
package com.norrevik.fabipda.fragment.posclient.orderaction;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.adapter.SaleDetailAdapter;
import com.norrevik.fabipda.adapter.SaleDetailAdapter2;
import com.norrevik.fabipda.adapter.SaleDetailItemAdapter;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.database.DataLogDatabase;
import com.norrevik.fabipda.database.PositionPrinterDao;
import com.norrevik.fabipda.database.PrinterDao;
import com.norrevik.fabipda.database.SaleDetailDao;
import com.norrevik.fabipda.dialog.BaseAlertDialog;
import com.norrevik.fabipda.fragment.dialog.BaseDialog;
import com.norrevik.fabipda.model.message.DmMessageLocalService;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.model.sale.SaleItem;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.service.localserver.api.LocalApiManager;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.SaleHelper;
import com.norrevik.fabipda.util.ToastUtils;
import com.norrevik.fabipda.util.Utilities;

import app.device.DeviceConfig;
import app.session.Session;
import app.session.User;

import java.util.ArrayList;
import java.util.Calendar;

public class RequestDeleteFragment extends BaseDialog {

	protected static final String TAG = "com.norrevik.fabipda.fragment.posclient.orderaction.r";
	private ImageView closeButton20;
	private TextView headerText22;
	private RecyclerView itemList;
	private View rootView24;

	private TextView requestDeleteButton;
	private TextView priorityFoodButton;
	private TextView priorityTableButton;
	private TextView confirmButton;
	private View backView;
	private View menuList;

	private SaleDetailAdapter itemAdapter;
	private SaleDetailAdapter2 priorityAdapter;
	private SaleDetailItemAdapter requestAdapter;

	/**
	 * Starts as REQUEST_MODE. setupHeader may switch it to CONFIRM_MODE, and setupMode turns any
	 * value other than CONFIRM_MODE back into REQUEST_MODE.
	 */
	private String mode = RequestDeleteFragment.REQUEST_MODE;

	/**
	 * Baseline copies made once in newInstance. Every tab switch copies from here again, so edits
	 * made to selectedDetails in one tab are dropped when another tab loads.
	 */
	private ArrayList saleDetails = new ArrayList();
	/**
	 * Working list that the current adapter shows. It is cleared and refilled on each tab switch,
	 * and it is what the submit actions read.
	 */
	private ArrayList selectedDetails = new ArrayList();
	/**
	 * Rebuilt on every submitDeleteRequest call, holding one negative-quantity copy per selected
	 * line that has a split quantity.
	 */
	private ArrayList deleteDetails = new ArrayList();

    private SaleOrder saleOrder;

    private LocalApiManager localServer;
    private PrinterDao orderDb;
    private PositionPrinterDao detailDb;
    private RequestDeleteListener listener;

    /**
     * Mode values, compared with equals(). PRIORITY_MODE only changes the message param in
     * submitDeleteRequest.
     */
    private static final String REQUEST_MODE = "REQUEST";
    private static final String PRIORITY_MODE = "PRIORITY_ITEM";
    private static final String CONFIRM_MODE = "CONFIRM_ITEM_DONE";

    /**
     * Every element of details is cast to DmSaleDetail, so any other type throws
     * ClassCastException here. The listener is not saved in fragment arguments.
     */
    public static RequestDeleteFragment newInstance(SaleOrder order, ArrayList details, RequestDeleteListener listener) {

		RequestDeleteFragment fragment = new RequestDeleteFragment();
		fragment.saleOrder = order;
		fragment.listener = listener;
		for(Object d : details) {
			fragment.saleDetails.add(SaleHelper.copyDetail((DmSaleDetail)d));
		}
		return fragment;
	}

    /**
     * Pairs the i-th selected copy with the i-th entry of saleOrder's detail list by position. For
     * each copy with a split quantity, it adds that split to the done count of the order's detail
     * and persists it. Package lines also update their toppings. It then toasts success, notifies
     * the listener and closes the dialog.
     */
    private void confirmItems() {

        ArrayList items = saleOrder.getSaleDetailsList();
        SaleDetailDao dao = SaleDetailDao.getInstance(activity);

        for (int i = 0; i < selectedDetails.size(); i++) {

            DmSaleDetail selected = (DmSaleDetail) selectedDetails.get(i);
            DmSaleDetail original = (DmSaleDetail) items.get(i);

            if (!selected.hasPackageId()) {

                if (selected.hasSplitQuantity()) {

                    // Update quantity_done
                    original.setQuantityDone(selected.getSplitQuantity() + selected.getQuantityDone());
                    dao.updateQuantityDone(selected.getIdSaleDetail(), selected.getSplitQuantity());
                }
            } else {

                if (selected.hasSplitQuantity()) {

                    // Update quantity_done for sale_detail
                    // Update quantity_done for sale_item
                    original.setQuantityDone(selected.getSplitQuantity() + selected.getQuantityDone());
                    // Sets the order's topping done counts before the DAO call, which updates the
                    // parent together with its children.
                    copyQuantities(selected, original);
                    dao.updateQuantityDoneWithChildren(selected.getIdSaleDetail(), selected.getSplitQuantity());
                }

                // For each topping copy with baseRate > 0, the order's topping gets done +=
                // baseRate and the copy's done is set to baseRate. For example, done 1 and
                // baseRate 2 give the order 3 and the copy 2. updateTopping runs once per such
                // topping and receives the whole selected detail.
                if (selected.hasDiscountOnPrice()) {

                    ArrayList childItems = selected.ensureToppings();

                    for (int j = 0; j < childItems.size(); j++) {

                        SaleItem child = (SaleItem) childItems.get(j);
                        if (child.getBaseRate() > 0) {

                            SaleItem originItem = (SaleItem) original.ensureToppings().get(j);
                            originItem.setQuantityDone(child.getBaseRate() + child.getQuantityDone());
                            child.setQuantityDone(child.getBaseRate());
                            dao.updateTopping(selected);
                        }
                    }
                }
            }
        }

        ToastUtils.showResourceToast(activity, R.string.success);
        listener.onItemsConfirmed();

        dismiss();
    }

    /**
     * Sets each order topping's done count. If this confirmation finishes the parent (split + done
     * == quantity), the topping gets its full quantity. Otherwise it gets done + rawQuantity ×
     * split, capped at its quantity. For example, quantity 6, done 2, raw 2 and split 1 give 4.
     * The loop runs over the order's toppings and indexes the copy's toppings by the same
     * position.
     */
    private void copyQuantities(DmSaleDetail selected, DmSaleDetail original) {

        boolean isFullyDone = selected.getSplitQuantity() + selected.getQuantityDone() == selected.getQuantity();
        ArrayList items = selected.ensureToppings();
        ArrayList originItems = original.ensureToppings();

        for (int i = 0; i < originItems.size(); i++) {

            SaleItem item = (SaleItem)items.get(i);
            SaleItem originItem = (SaleItem)originItems.get(i);
            double doneQuantity = isFullyDone
                    ? item.getQuantity()
                    : item.getQuantityDone() + item.getRawQuantity() * selected.getSplitQuantity();

            // validate topping max quantity
            doneQuantity = doneQuantity > item.getQuantity()
                    ? item.getQuantity()
                    : doneQuantity;

            originItem.setQuantityDone(doneQuantity);
        }
    }

    /**
     * Each selected line with a split quantity becomes a copy whose quantity is the negated split.
     * For example, split 2 gives quantity -2, and the item amounts and totals are then recomputed
     * from that value. The message carries those copies as the sale change and a copy of the whole
     * order as JSON data.
     */
    private void submitDeleteRequest() {

    	deleteDetails.clear();
    	for (int i = 0; i < selectedDetails.size(); i++) {
			DmSaleDetail detail = (DmSaleDetail) selectedDetails.get(i);
    		if(detail.hasSplitQuantity()) {
				DmSaleDetail d = SaleHelper.copyDetail(detail);
				d.setQuantity(detail.getSplitQuantity());
				d.setQuantity(d.getQuantity() * -1);
				d.updateItemAmounts();
				d.recalculateTotals();
				deleteDetails.add(d);
			}
		}
		SaleOrder order = SaleOrder.createCopy(saleOrder);

        User user = App.getInstance().getConfigManager().getUser();
        order.setEmployeeName(user.getDisplayName());
        order.setEmployeeId(user.getId());
        // The sent order carries the current user and the current time as its start date.
        order.setStartDate(Calendar.getInstance().getTimeInMillis());

        DmMessageLocalService msgService = new DmMessageLocalService();

        msgService.setSaleChange(deleteDetails);
        msgService.setCommand("KDS_SEND_REQ_DEL_FROM_CLIENT");

        // CONFIRM_MODE sets no param, but onSubmitClicked never calls this method in that mode.
        if(RequestDeleteFragment.REQUEST_MODE.equals(mode)) {
            msgService.setParam("PRINTER_REQUEST_DELETE");
        } else if(RequestDeleteFragment.PRIORITY_MODE.equals(mode)) {
            msgService.setParam("PUSH_SALEDETAIL_ON_TOP");
        }

        msgService.setData(App.getInstance().getGson().toJson(order));

        // Nothing is logged or synced when no detail had a split quantity. The dialog still runs
        // dismiss() and closes the flow either way.
        if(deleteDetails.size() > 0) {
            DataLogDatabase.getInstance(App.getInstance()).insertMessageLog(msgService);
            Utilities.requestFullSync(App.getInstance());

            listener.onDeleteRequestSent();
        }

		dismiss();

    }

    /**
     * Reached only from the priority-table confirmation. It sends selectedDetails as they stand,
     * which is whatever the last tab loaded, plus the unmodified saleOrder. It always logs, syncs
     * and notifies, even when the selection is empty.
     */
    private void sendDeleteRequest() {

        DmMessageLocalService msgService = new DmMessageLocalService();
        msgService.setSaleChange(selectedDetails);
        msgService.setCommand("KDS_SEND_REQ_DEL_FROM_CLIENT");
        msgService.setParam("PUSH_SALE_ON_TOP");
        msgService.setData(App.getInstance().getGson().toJson(saleOrder));

        DataLogDatabase.getInstance(App.getInstance()).insertMessageLog(msgService);
        Utilities.requestFullSync(App.getInstance());

        listener.onDeleteRequestSent();

        dismiss();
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated with no parent, so the root layout's own size params are not applied. onStart
		// sizes the window instead.
		rootView24 = inflater.inflate(getLayoutId(), null);
		headerText22 = rootView24.findViewById(R.id.header_text);
		closeButton20 = rootView24.findViewById(R.id.btn_icon1);
		moreButton = rootView24.findViewById(R.id.add_item);
		itemList = rootView24.findViewById(R.id.list_item);

		requestDeleteButton = rootView24.findViewById(R.id.request_delete);
		priorityFoodButton = rootView24.findViewById(R.id.priority_food);
		priorityTableButton = rootView24.findViewById(R.id.priority_table);
		rootView = rootView24.findViewById(R.id.parent);
		confirmButton = rootView24.findViewById(R.id.confirm_item_done);
		backView = rootView24.findViewById(R.id.back);
		menuList = rootView24.findViewById(R.id.list_menu);

		attachTouchListeners(rootView);
		
		return rootView24;
	}

	@Override
	public void onStart() {

        super.onStart();

		// getDialog() is null when the fragment is not being shown as a dialog. Otherwise the
		// window is stretched to fill the screen.
		Dialog dialog = getDialog();
		if (dialog != null) {

			int width = WindowManager.LayoutParams.MATCH_PARENT;
			int height = WindowManager.LayoutParams.MATCH_PARENT;
			dialog.getWindow().setLayout(width, height);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		super.onViewCreated(view, savedInstanceState);
		// A fragment recreated by the system comes back through the no-argument constructor with
		// listener and saleOrder unset, so it closes at once instead of running.
		if (listener == null) {
			dismiss();
			return;
		}
		// setupHeader must run before setupMode, because it decides whether mode becomes
		// CONFIRM_MODE, and setupMode reads that choice. applyPermissions then hides the buttons
		// the user may not use.
		setupHeader();
		copyAllDetails();
		setupMode();
        applyPermissions();
        setupClickListeners();
	}

    private void setupClickListeners() {

        closeButton20.setOnClickListener(v -> onCloseClicked(v));
        moreButton.setOnClickListener(v -> onSubmitClicked(v));

        // With the menu layout, the dialog opens on a menu and each entry swaps to the list.
        // Otherwise, tab buttons switch lists in place.
        if (App.getInstance().getDevice().getSettings().isMenuLayout())
            setupFullControls();
        else
            setupLimitedControls();
    }

    private void setupHeader() {

	    headerText22.setText(App.getInstance().getResourceText(R.string.request_to_kitchen));
        moreButton.setText(App.getInstance().getResourceText(R.string.request));

	    DeviceConfig config = DeviceConfig.getInstance();
	    DebugLog.logWarning(TAG, "Check enable: " + config.isConfirmItemDone());
        // Confirm mode needs both the device setting and the POS_UTILITY.CONFIRM permission.
        // Otherwise the confirm button is hidden and mode stays as it was.
        if (config.isConfirmItemDone() && App.getInstance().getConfigManager().isPermitted("POS_UTILITY.CONFIRM")) {
            mode = CONFIRM_MODE;
            confirmButton.setVisibility(View.VISIBLE);
        } else {
            confirmButton.setVisibility(View.GONE);
        }
	}

	/**
	 * Highlights the confirm button in confirm mode and the request button in every other case,
	 * loads the matching list and sets the label of the submit button.
	 */
	private void setupMode() {

        boolean confirmMode = CONFIRM_MODE.equals(mode);

        resetButtonColors();

        TextView selected = confirmMode
                ? confirmButton
                : requestDeleteButton;

        highlightView(selected);
        mode = confirmMode
                ? CONFIRM_MODE
                : REQUEST_MODE;

        copyAllDetails();

        if (confirmMode) {

            showItemList();
            moreButton.setText(App.getInstance().getResourceText(R.string.btn_xacnhan));
        } else {

            showRequestList();
            moreButton.setText(App.getInstance().getResourceText(R.string.request));
        }
    }

	/**
	 * Starts on the menu with the list and the submit button hidden. Each menu entry shows the
	 * list, the back view and the submit button, and hides the close button and the menu.
	 */
	private void setupFullControls() {

        resetButtonColors();
        itemList.setVisibility(View.GONE);
        moreButton.setVisibility(View.GONE);
        requestDeleteButton.setOnClickListener(v -> onRequestTabClicked(v));
        priorityFoodButton.setOnClickListener(v -> onPriorityFoodTabClicked(v));
        priorityTableButton.setOnClickListener(v -> onPriorityTableTabClicked(v));
        confirmButton.setOnClickListener(v -> onConfirmTabClicked(v));
        backView.setOnClickListener(v -> onBackToMenuClicked(v));
    }

    private void setupLimitedControls() {

        requestDeleteButton.setOnClickListener(v -> onRequestButtonClicked(v));
        priorityFoodButton.setOnClickListener(v -> onPriorityFoodButtonClicked(v));
        priorityTableButton.setOnClickListener(v -> onPriorityTableButtonClicked(v));
        confirmButton.setOnClickListener(v -> onConfirmButtonClicked(v));
    }

    private void onCloseClicked(View v) {

        dismiss();
    }

    /**
     * Only CONFIRM_MODE confirms. REQUEST_MODE and PRIORITY_MODE both send through
     * submitDeleteRequest, which picks the param from mode.
     */
    private void onSubmitClicked(View v) {

        if(CONFIRM_MODE.equals(mode)) {

            confirmItems();
        } else {

            submitDeleteRequest();
        }
    }

    private void onRequestTabClicked(View v) {

        copyAllDetails();
        showRequestList();
        mode = REQUEST_MODE;
        moreButton.setText(App.getInstance().getResourceText(R.string.request));
        backView.setVisibility(View.VISIBLE);
        moreButton.setVisibility(View.VISIBLE);
        closeButton20.setVisibility(View.GONE);
        menuList.setVisibility(View.GONE);
        itemList.setVisibility(View.VISIBLE);
    }

    private void onPriorityFoodTabClicked(View v) {

        // The priority list only offers lines whose quantity differs from their done quantity.
        copyPendingDetails();
        showPriorityList();
        mode = PRIORITY_MODE;
        moreButton.setText(App.getInstance().getResourceText(R.string.request));
        backView.setVisibility(View.VISIBLE);
        moreButton.setVisibility(View.VISIBLE);
        closeButton20.setVisibility(View.GONE);
        menuList.setVisibility(View.GONE);
        itemList.setVisibility(View.VISIBLE);
    }

    private void onPriorityTableTabClicked(View v) {

        // Leaves mode and selectedDetails as the previous tab set them, so the submit button still
        // acts on that earlier mode. Only the prompt's OK sends the priority-table request.
        showPrioritizeTableDialog();
        moreButton.setText(App.getInstance().getResourceText(R.string.request));
        backView.setVisibility(View.VISIBLE);
        moreButton.setVisibility(View.VISIBLE);
        closeButton20.setVisibility(View.GONE);
        menuList.setVisibility(View.GONE);
        itemList.setVisibility(View.VISIBLE);
    }

    private void onConfirmTabClicked(View v) {

        mode = CONFIRM_MODE;
        copyAllDetails();
        showItemList();
        moreButton.setText(App.getInstance().getResourceText(R.string.btn_xacnhan));
        backView.setVisibility(View.VISIBLE);
        moreButton.setVisibility(View.VISIBLE);
        closeButton20.setVisibility(View.GONE);
        menuList.setVisibility(View.GONE);
        itemList.setVisibility(View.VISIBLE);
    }

    private void onBackToMenuClicked(View v) {
        // Returns to the menu view without changing mode or selectedDetails.
        moreButton.setVisibility(View.GONE);
        itemList.setVisibility(View.GONE);
        backView.setVisibility(View.GONE);
        closeButton20.setVisibility(View.VISIBLE);
        menuList.setVisibility(View.VISIBLE);
    }

    private void onRequestButtonClicked(View v) {

        resetButtonColors();
        highlightView(v);
        copyAllDetails();
        showRequestList();
        mode = REQUEST_MODE;
        moreButton.setText(App.getInstance().getResourceText(R.string.request));
    }

    private void onPriorityFoodButtonClicked(View v) {

        resetButtonColors();
        highlightView(v);
        copyPendingDetails();
        showPriorityList();
        mode = PRIORITY_MODE;
        moreButton.setText(App.getInstance().getResourceText(R.string.request));
    }

    private void onPriorityTableButtonClicked(View v) {

        resetButtonColors();
        highlightView(v);
        showPrioritizeTableDialog();
        moreButton.setText(App.getInstance().getResourceText(R.string.request));
    }

    private void onConfirmButtonClicked(View v) {

        resetButtonColors();
        highlightView(v);
        mode = CONFIRM_MODE;
        copyAllDetails();
        showItemList();
        moreButton.setText(App.getInstance().getResourceText(R.string.btn_xacnhan));
    }

    /**
     * Resets all four tab buttons to white so that only the one passed to highlightView stands
     * out.
     */
    private void resetButtonColors() {

        confirmButton.setBackgroundColor(getResources().getColor(R.color.white));
        requestDeleteButton.setBackgroundColor(getResources().getColor(R.color.white));
        priorityFoodButton.setBackgroundColor(getResources().getColor(R.color.white));
        priorityTableButton.setBackgroundColor(getResources().getColor(R.color.white));
    }

    private void highlightView(View view) {
        view.setBackgroundColor(getResources().getColor(R.color.F6F6F6));
    }

	private void applyPermissions() {

        Session session = App.getInstance().getConfigManager();

        // Each missing permission hides its button. setupHeader only picks CONFIRM_MODE when
        // POS_UTILITY.CONFIRM is granted.
        if(!session.isPermitted("POS_UTILITY.PRIO")) {

            priorityFoodButton.setVisibility(View.GONE);
        }

        if(!session.isPermitted("POS_UTILITY.PRIO_TAB")) {

            priorityTableButton.setVisibility(View.GONE);
        }

        if(!session.isPermitted("POS_UTILITY.REQUEST")) {

            requestDeleteButton.setVisibility(View.GONE);
        }

        if(!session.isPermitted("POS_UTILITY.CONFIRM")) {

            confirmButton.setVisibility(View.GONE);
        }
	}

	protected int getLayoutId()
	{
		return R.layout.fragment_request_delete;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		Utilities.hideKeyboard(rootView24, activity);
	}

	/**
	 * Looks up the local server API and two DAOs once per fragment instance, before the view is
	 * built.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		localServer = App.getInstance().getLocalServerApi();
		orderDb = PrinterDao.getInstance(activity);
		detailDb = PositionPrinterDao.getInstance(activity);
	}

	/**
	 * OK sends the request through sendDeleteRequest and then dismisses. Cancel only dismisses.
	 */
	private void showPrioritizeTableDialog() {
		BaseAlertDialog dialog = new BaseAlertDialog(activity) {
			
			@Override
			public String getMessageText() {
				return App.getInstance().getResourceText(R.string.mess_prioritize_table);
			}
			
			@Override
			public String getHeaderText() {
				return App.getInstance().getResourceText(R.string.thongbao);
			}
			
			@Override
			public void onOk() {
				sendDeleteRequest();
				dismiss();
			}
			
			@Override
			public void onCancel() {
				dismiss();
			}
		};

		dialog.show();
	}

	/**
	 * Each show method builds a new layout manager and a new adapter over the same selectedDetails
	 * list, so the caller must refill that list before calling one of them.
	 */
	private void showItemList() {

        itemList.setLayoutManager(new LinearLayoutManager(activity));
        itemAdapter = new SaleDetailAdapter(activity, selectedDetails, new MergeTableBaseListener());
        itemList.setAdapter(itemAdapter);
        itemAdapter.notifyDataSetChanged();
    }

    private void showRequestList() {

        itemList.setLayoutManager(new LinearLayoutManager(activity));
        requestAdapter = new SaleDetailItemAdapter(activity, selectedDetails, new MergeTableSelectionListener());
        itemList.setAdapter(requestAdapter);
        requestAdapter.notifyDataSetChanged();
    }

    private void showPriorityList() {

        itemList.setLayoutManager(new LinearLayoutManager(activity));
        priorityAdapter = new SaleDetailAdapter2(activity, selectedDetails, new MergeTableStateListener());
        itemList.setAdapter(priorityAdapter);
        priorityAdapter.notifyDataSetChanged();
    }

    private void copyAllDetails() {

        selectedDetails.clear();
        for (int i = 0 ; i < saleDetails.size(); i++) {
            selectedDetails.add(SaleHelper.copyDetail((DmSaleDetail)saleDetails.get(i)));
        }
    }

    /**
     * Keeps only lines that are not fully done, comparing the two doubles exactly. For example,
     * quantity 3 with done 3 is skipped, while quantity 3 with done 2 is kept.
     */
    private void copyPendingDetails() {

        selectedDetails.clear();
        for (int i = 0 ; i < saleDetails.size(); i++) {

            DmSaleDetail detail = (DmSaleDetail)saleDetails.get(i);
            boolean isPending = detail.getQuantity() != detail.getQuantityDone();
            if (isPending) {
                selectedDetails.add(SaleHelper.copyDetail(detail));
            }
        }
    }

	/**
	 * Callbacks fired after a request is logged or after items are confirmed. Both fire before the
	 * dialog dismisses.
	 */
	public interface RequestDeleteListener {
		void onDeleteRequestSent();
        void onItemsConfirmed();
	}
}
