/*
 * Shows the buffet items offered for a sale in a grid, lets the user add quantity by tapping
 * items, and returns the items with a positive quantity to a listener on confirm. onCreate reads
 * the device and store settings. onCreateView inflates the grid, using 2 columns on the phone UI
 * and 4 otherwise. onActivityCreated then loads and sorts the items, wires the buttons, attaches
 * the adapter, and joins a local "SINGLE_DIALOG" broadcast that dismisses the dialog. onDismiss
 * leaves that broadcast. The buffetItems list is shared by the adapter, the tap handler and the
 * confirm step.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.adapter.item.ItemDetailAdapter;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.fragment.dialog.BaseDialog;
import com.norrevik.fabipda.model.item.MenuItem2;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.model.store.StoreSettings;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.ToastUtils;
import com.norrevik.fabipda.util.Utilities;

import app.device.DeviceConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class ChoiceBuffetDialog extends BaseDialog {

    /**
     * Log tag; only used when the close receiver is unregistered.
     */
    protected static final String TAG4 = "com.norrevik.fabipda.fragment.order.e";


    private View rootView10;

    private TextView titleText;
    private ImageView closeButton11;
    private View confirmButton;
    private RecyclerView recyclerView;
    private SaleOrder sale;

    private DeviceConfig session;
    private StoreSettings storeConfig;
    private BuffetSelectListener selectListener;

    private ItemDetailAdapter itemAdapter;

    /**
     * The same list object is handed to the adapter, and taps change quantities on its elements,
     * so this list holds the user's choices until confirm. selectedItems is cleared and rebuilt on
     * every confirm.
     */
    private ArrayList buffetItems = new ArrayList();
    private ArrayList selectedItems = new ArrayList();

    private CloseActionReceiver closeReceiver;

    /**
     * The sale and listener go straight into fields rather than into fragment arguments. A
     * recreated instance therefore has a null sale, which onActivityCreated handles by dismissing.
     */
    public static ChoiceBuffetDialog newInstance(SaleOrder sale, BuffetSelectListener buffetSelectListener) {
        ChoiceBuffetDialog dialog = new ChoiceBuffetDialog();

        dialog.sale = sale;
        dialog.selectListener = buffetSelectListener;

        return dialog;
    }

    protected int getLayoutResId() {
        return R.layout.fragment_choice_buffet;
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
        // Inflated without a parent. The returned view is the whole dialog content.
        View view = inflater.inflate(getLayoutResId(), null);
        rootView10 = view;

        titleText = rootView10.findViewById(R.id.header_text);
        closeButton11 = rootView10.findViewById(R.id.btn_icon1);
        recyclerView = rootView10.findViewById(R.id.recycler);

        // session is already set here because onCreate runs before onCreateView.
        if (session.isEnableUiPhone()) {
            recyclerView.setLayoutManager(new GridLayoutManager(activity, 2));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(activity, 4));
        }

        // The inherited rootView must point at the parent layout before attachTouchListeners is
        // given it.
        rootView = rootView10.findViewById(R.id.parent);
        confirmButton = rootView10.findViewById(R.id.save);

        attachTouchListeners(rootView);


        return rootView10;
    }

    @Override
    public void onCreate(Bundle saveIntance) {
        super.onCreate(saveIntance);

        // Both settings objects must be read here, before onCreateView and loadBuffetItems use
        // them.
        session = App.getInstance().getDevice().getDeviceConfig();
        storeConfig = App.getInstance().getDataStore().getStoreSettings();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Utilities.hideKeyboard(rootView10, activity);
        unRegistMainBroadCast();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a sale there is nothing to list, so the dialog closes before any item or
        // receiver work.
        if (sale == null) {
            dismiss();
            return;
        }

        // Items must be loaded before setupItemAdapter passes the list to the adapter. The close
        // action is dispatched before this dialog's own receiver is registered, so that receiver
        // is not yet listening when the action goes out.
        loadBuffetItems();
        bindListeners();

        setupItemAdapter();

        broadCastCloseAction();
        registMainBroadCast();

    }

    private void setupItemAdapter() {
        itemAdapter = new ItemDetailAdapter(activity, this.buffetItems, this.sale);
        // Each tap on an item adds exactly 1 to its quantity.
        itemAdapter.setListener((itemdetail) -> {
            increaseQuantity(itemdetail);
        });
        recyclerView.setAdapter(itemAdapter);
        itemAdapter.notifyDataSetChanged();

        // With no items the dialog closes without calling the listener.
        if(buffetItems.size() == 0) {
            dismiss();
        }
    }

    private void bindListeners() {
        closeButton11.setOnClickListener(this::onCloseClick);
        confirmButton.setOnClickListener(this::onConfirmClick);
    }

    private void loadBuffetItems() {
        // Besides filling the list, this sets the title and the close button's visibility.
        titleText.setText(R.string.choice_buffet);

        ArrayList<MenuItem2> tempItems = new ArrayList<>();
        buffetItems.clear();
        tempItems.addAll(App.getInstance().getNetBussiness().getItemsForSale(sale));

        // Items are ordered ascending by getSortOrder, not by price; sort orders 3, 1, 2 end up as
        // 1, 2, 3.
        Collections.sort(tempItems, (v1, v2) -> {
            return compareByPrice(v1, v2);
        });

        Iterator<MenuItem2> iterator = tempItems.iterator();
        while (iterator.hasNext()) {
            MenuItem2 menuItem = iterator.next();
            MenuItem2 temp = new MenuItem2(menuItem);
            buffetItems.add(temp);
        }

        // When a buffet item is required the close button is hidden, so leaving through the
        // buttons means confirming with at least one item.
        if (storeConfig.isRequireBuffetItem()) {
            closeButton11.setVisibility(View.GONE);
        } else {
            closeButton11.setVisibility(View.VISIBLE);
        }
    }

    private static int compareByPrice(MenuItem2 lhs, MenuItem2 rhs) {
        double left = lhs.getSortOrder();
        double right = rhs.getSortOrder();

        return Double.compare(left, right);
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    /**
     * Receives the list of items with a positive quantity, which may be empty when no buffet item
     * is required.
     */
    public interface BuffetSelectListener {
        void onItemsSelected(ArrayList items);
    }

    // The order screen's name for BuffetSelectListener.
    public interface SelectionListener extends BuffetSelectListener {
    }

    private void onConfirmClick(View view) {
        confirmSelection();
    }

    /**
     * Quantities 0, 2 and 1 give a two-item selection. If the store requires a buffet item and
     * nothing was chosen, a toast is shown and the dialog stays open. Otherwise the listener gets
     * selectedItems itself, not a copy, and the dialog closes.
     */
    private void confirmSelection() {

        selectedItems.clear();
        Iterator<MenuItem2> iterator = buffetItems.iterator();
        while (iterator.hasNext()) {
            MenuItem2 item = iterator.next();
            if(item.getQuantity() > 0)
                selectedItems.add(item);
        }
        if(storeConfig.isRequireBuffetItem() && selectedItems.size() <= 0) {

            ToastUtils.showTextToast(activity, App.getInstance().getResourceText(R.string.please_choose_buffet_ticket));
        } else {
            selectListener.onItemsSelected(selectedItems);
            dismiss();
        }


    }

    /**
     * The whole adapter is refreshed after each increment, not just the changed cell.
     */
    private void increaseQuantity(MenuItem2 item) {
        double qty = item.getQuantity();
        qty += 1;

        item.setQuantity(qty);
        itemAdapter.notifyDataSetChanged();
    }

    /**
     * Any exception from dismiss is swallowed, so a late broadcast cannot crash the host.
     */
    private class CloseActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                dismiss();
            } catch (Exception e) {

            }
        }
    }

    private void broadCastCloseAction() {
        Intent intent = new Intent();
        intent.setAction("SINGLE_DIALOG");
        App.getInstance().dispatchLocalIntent(intent);
    }

    /**
     * Registered with the host activity's LocalBroadcastManager, which is the one
     * unRegistMainBroadCast removes it from.
     */
    private void registMainBroadCast() {
        closeReceiver = new CloseActionReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("SINGLE_DIALOG");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(closeReceiver, intentFilter);
    }

    /**
     * Failures while unregistering are ignored, since onDismiss can run whether or not
     * registration happened.
     */
    private void unRegistMainBroadCast() {
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(closeReceiver);
            DebugLog.logDebug(TAG4, "unRegistMainBroadCast");

        } catch (Exception e) {
        }
    }
}
