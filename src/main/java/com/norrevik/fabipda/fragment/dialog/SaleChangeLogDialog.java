/*
 * Shows a dialog listing the change history of one sale order, fetched from the customer API.
 * newInstance stores the sale and a dismiss listener, onCreateView binds the views, and
 * onViewCreated builds the header (which starts the load), wires the close button and attaches an
 * adapter over the shared items list. The request covers the whole calendar days from the sale's
 * start date to its transaction date. On success the list contents are replaced, and on failure an
 * error text is shown. Tapping a row either reprints or opens a detail dialog, and dismissing the
 * dialog calls the listener.
 */
package com.norrevik.fabipda.fragment.dialog;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.holder.order.SaleChangeLogHolder;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.model.sale.SaleChange;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.restful.ApiRequest;
import com.norrevik.fabipda.util.DateUtils;
import com.norrevik.fabipda.util.ReprintUtils;
import com.norrevik.fabipda.util.Utilities;

import java.util.ArrayList;
import java.util.Calendar;

import ui.SaleItemAdapter;

import decoration.DividerDecoration;

import app.device.DeviceInfo;

import app.response.DmChangeSaleLogListResponse;

public class SaleChangeLogDialog extends BaseDialog {
    protected static final String TAG = "com.norrevik.fabipda.fragment.dialog.z2";

    private TextView headerText;
    private ImageView closeButton;
    private RecyclerView recyclerView;
    private TextView errorText;
    private SaleItemAdapter adapter;
    private SaleOrder sale;
    private DismissListener listener;
    private View rootView;
    /**
     * showItems clears and refills this same list rather than replacing it, then notifies the
     * adapter that was built with it in setupRecyclerView.
     */
    private ArrayList items = new ArrayList();

    private void loadChangeLog(SaleOrder sale) {
        showProgress(activity);
        // The range is widened to whole days: a start date of 10:30 on one day and a transaction
        // date of 16:00 two days later give midnight of the first day through midnight of the last
        // day plus DateUtils.END_OF_DAY_OFFSET.
        long from = startOfDay(sale.getStartDate());
        long to = endOfDay(sale.getTranDate());

        ApiRequest r = new ApiRequest();
        DeviceInfo deviceInfo = App.getInstance().getDevice();
        String superCode = deviceInfo.getBrandUid();
        String chainCode = deviceInfo.getCompanyUid();
        String storeCode = deviceInfo.getStoreUid();
        String tranId = sale.getTranId();
        if (sale.isExtraDataEdited()) {
            // Get data from the original bill.
            tranId = sale.getOriginTranId();
        }

        // The brand, company and store UIDs from the device go with the chosen transaction ID and
        // the range. A successful packet is cast to DmChangeSaleLogListResponse, and any
        // ApiException goes to onLoadFailed.
        r.execute(App.getInstance().getCustomerApi()
                        .getSaleChangeLogs(tranId, storeCode, superCode, chainCode, from, to),
                responsePacket -> onChangeLogLoaded((DmChangeSaleLogListResponse) responsePacket),
                this::onLoadFailed);
    }

    private void setupRecyclerView() {
        adapter = new SaleItemAdapter(activity,
                items,
                new SaleChangeLogHolder.SaleChangeLogListener() {
                    @Override
                    public void onSaleClicked(SaleChange saleChange) {
                        // Sale-change rows reprint their change data with no detail (null).
                        // Reprint rows open the sale's current state, and any other row opens its
                        // change data, passing along whether the entry is a split or reprint bill.
                        if (saleChange.isSaleChange()) {
                            ReprintUtils.reprintItem(activity,
                                    saleChange.getChangeData(), null);
                        } else {
                            SaleOrder sale = saleChange.isReprintAction()
                                    ? saleChange.getSaleCurrent()
                                    : saleChange.getChangeData();
                            showDetailDialog(sale,
                                    saleChange.isSplitOrReprintBill());
                        }
                    }

                    @Override
                    public void onSubItemClicked(SaleChange saleChange, DmSaleDetail detail) {
                        // Reprints a copy made by SaleOrder.createCopy together with the tapped
                        // detail line.
                        SaleOrder sale = SaleOrder.createCopy(saleChange.getChangeData());
                        ReprintUtils.reprintItem(activity, sale, detail);
                    }
                });

        DividerDecoration itemDecoration = new DividerDecoration(adapter);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void setupClickListeners() {
        closeButton.setOnClickListener(this::onCloseClicked);
        moreButton.setOnClickListener(v -> {
        });
    }

    /**
     * Without a sale, the header shows only the order-history text and no request is made. With
     * one it reads, for example, "<order history> T5 - #1234", and the load starts here.
     */
    private void updateHeader() {
        String text = App.getInstance().getResourceText(R.string.order_history);
        headerText.setText(text);
        if (sale != null) {
            text += " " + sale.getTableName() + " - #" + sale.getTranIdTail();
            loadChangeLog(sale);
            headerText.setText(text);
        }
    }

    private void onChangeLogLoaded(DmChangeSaleLogListResponse responsePacket) {
        ArrayList logs = responsePacket.getData();
        showItems(logs);
    }

    private void onLoadFailed(ApiException ex) {
        showItems(null);
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    /**
     * A null list means failure and keeps the old items. An empty list is a success that hides the
     * error and clears the list. Progress is hidden in both cases. This calls the adapter, so
     * setupRecyclerView must have run first.
     */
    private void showItems(ArrayList logs) {
        hideProgress();
        if (logs != null) {
            errorText.setVisibility(View.GONE);
            items.clear();
            items.addAll(logs);
            adapter.notifyDataSetChanged();
        } else {
            errorText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sale and listener are set directly as fields; updateHeader and onDismiss read them.
     */
    public static SaleChangeLogDialog newInstance(SaleOrder sale, DismissListener l) {
        SaleChangeLogDialog instance = new SaleChangeLogDialog();
        instance.sale = sale;
        instance.listener = l;
        return instance;
    }

    public interface DismissListener {
        void onDismissed();
    }

    /**
     * The detail dialog gets a no-op callback and is shown under this class's TAG.
     */
    private void showDetailDialog(SaleOrder sale, boolean isSplitOrReprintAction) {
        SaleDetailDialog
                .newInstanceWithPayments(sale,
                        () -> {
                        },
                        isSplitOrReprintAction)
                .show(activity.getSupportFragmentManager(), TAG);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // After inflating, the extra header button is hidden, and touch listeners are attached to
        // the parent view.
        rootView = inflater.inflate(getLayoutId(), null);
        headerText = rootView.findViewById(R.id.header_text);
        closeButton = rootView.findViewById(R.id.btn_icon1);
        moreButton = rootView.findViewById(R.id.add_item);
        moreButton.setVisibility(View.GONE);
        parentView = rootView.findViewById(R.id.parent);
        attachTouchListeners(parentView);
        recyclerView = rootView.findViewById(R.id.list_sale_change_log);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        errorText = rootView.findViewById(R.id.error);
        return rootView;
    }

    protected int getLayoutId() {
        return R.layout.fragment_dialog_sale_change_log;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateHeader();
        setupClickListeners();
        setupRecyclerView();
    }

    /**
     * Midnight of the given day plus DateUtils.END_OF_DAY_OFFSET.
     */
    public long endOfDay(long time) {
        long startTime = startOfDay(time);
        return startTime + DateUtils.END_OF_DAY_OFFSET;
    }

    /**
     * Uses the default time zone of Calendar.getInstance, so 14:25:07.300 becomes 00:00:00.000 of
     * the same local day.
     */
    public long startOfDay(long time) {
        Calendar rightNow = Calendar.getInstance();
        rightNow.setTimeInMillis(time);
        rightNow.set(Calendar.HOUR_OF_DAY, 0);
        rightNow.set(Calendar.MINUTE, 0);
        rightNow.set(Calendar.SECOND, 0);
        rightNow.set(Calendar.MILLISECOND, 0);
        return rightNow.getTimeInMillis();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Android requires requestFeature before any content is added to the window, which is why
        // it happens here before the view is created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.translucent_dark)));
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The listener is called before the keyboard is hidden using rootView.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        listener.onDismissed();
        Utilities.hideKeyboard(rootView, activity);
    }

}
