/*
 * Shows a four-column grid of menu items that the current buffet item can be up-sized to, and
 * hands a confirmed choice to a listener. newInstance stores the current item, the sale and the
 * listener in fields. onViewCreated dismisses without a listener; otherwise it builds the adapter
 * over the items list and then fills that list from the sale's menu items, keeping only those
 * whose ids appear in the current item's up-size list. Tapping a card opens a confirmation alert
 * whose OK passes the item on and closes the picker.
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
import com.norrevik.fabipda.adapter.item.SaleCardAdapter;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.dialog.HtmlAlertDialog;
import com.norrevik.fabipda.fragment.dialog.BaseDialog;
import com.norrevik.fabipda.model.item.MenuItem2;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.util.Utilities;

import java.util.ArrayList;
import java.util.Collections;

public class UpSizeBuffetFragment extends BaseDialog {
    private TextView headerText;

    private ImageView closeButton;

    private RecyclerView recyclerView;

    private View addItemView;

    private View errorView;

    private View contentView;
    private SaleCardAdapter adapter;
    private SaleOrder sale;
    /**
     * Filled in place by loadItems after being handed to the adapter, and refreshed through
     * adapter.refresh.
     */
    private ArrayList<MenuItem2> items = new ArrayList<>();
    private OnItemSelectedListener listener;
    /**
     * The item being up-sized; its up-size list decides which menu items are shown.
     */
    private MenuItem2 item;


    public interface OnItemSelectedListener {
        void onItemSelected(MenuItem2 item);
    }

    protected int getLayoutId() {
        return R.layout.fragment_up_size_buffet;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onItemChosen calls the listener without a null check, so without one the picker closes
        // before anything is shown.
        if (listener == null) {
            dismiss();
            return;
        }
        // The adapter must exist before setupHeader, because setupHeader calls loadItems, which
        // calls adapter.refresh.
        setupAdapter();
        setupHeader();
        setupListeners();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), null);
        contentView = view;
        headerText = (TextView) view.findViewById(R.id.header_text);
        closeButton = (ImageView) view.findViewById(R.id.btn_icon1);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        // Four cards per row.
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 4));
        rootView = view.findViewById(R.id.parent);
        addItemView = view.findViewById(R.id.add_item);
        addItemView.setVisibility(View.GONE);

        errorView = view.findViewById(R.id.text_error);
        attachTouchListeners(rootView);
        return view;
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

    // ------------------------------------------------------------------------------------------------
//        :  Internal methods
// ------------------------------------------------------------------------------------------------

    private void setupListeners() {
        closeButton.setOnClickListener(this::onCloseClicked);
    }

    private void setupAdapter() {
        adapter = new SaleCardAdapter(activity, items, sale);
        adapter.setListener(this::onItemClicked);
        recyclerView.setAdapter(adapter);
        adapter.refresh();
    }

    private void loadItems() {
        ArrayList<MenuItem2> temp = new ArrayList<>();
        // The list is cleared first so that repeated loads do not add duplicate entries.
        items.clear();

        temp.addAll(App.getInstance().getNetBussiness().getMenuItems(sale));
        // Sorting happens before filtering, so the kept items stay in ascending sort order.
        Collections.sort(temp, (item1, item2) -> compareByPrice(item1, item2));

        // keep only the items listed as up-size options of the current item
        for (MenuItem2 item : temp) {
            if (hasSize(item.getItemId()))
                items.add(new MenuItem2(item));
        }

        // The error text shows only when no menu item matches the up-size list.
        if (items.size() > 0)
            errorView.setVisibility(View.GONE);
        else
            errorView.setVisibility(View.VISIBLE);

        adapter.refresh();
    }

    private boolean hasSize(String items) {
        // True when the given item id is among the current item's up-size ids.
        return item.getUpSizeItems().contains(items);
    }

    private static int compareByPrice(MenuItem2 item1, MenuItem2 item2) {
        // Ascending by sort order, despite the method's name.
        return Double.compare(item1.getSortOrder(), item2.getSortOrder());
    }

    private void setupHeader() {
        headerText.setText(R.string.choice_up_size_buffet);
        loadItems();
    }

    private void onItemClicked(MenuItem2 item) {
        showConfirmDialog(item);
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    private void onItemChosen(MenuItem2 item) {
        listener.onItemSelected(item);
        dismiss();
    }

    private void showConfirmDialog(final MenuItem2 item) {
        new HtmlAlertDialog(activity) {
            @Override
            public void onOk() {
                // onItemChosen notifies the listener and dismisses this picker; the following call
                // then dismisses the alert itself.
                onItemChosen(item);
                dismiss();
            }

            @Override
            public void onCancel() {
                dismiss();
            }

            @Override
            public String getHeaderText() {
                return null;
            }

            @Override
            public String getMessage() {
                // The #item placeholder in the resource text is replaced with the item name
                // wrapped in a colored font tag.
                return App.getInstance().getResourceText(R.string.mess_up_size_buffe)
                        .replace("#item", "<font color=\"#0560A6\">" + item.getItemName() + "</font>");
            }

        }.show();
    }

    // ------------------------------------------------------------------------------------------------
//        :  External methods
// ------------------------------------------------------------------------------------------------

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Uses contentView as the anchor to hide any soft keyboard left open.
        Utilities.hideKeyboard(contentView, activity);
    }

    // :: external static methods
    public static UpSizeBuffetFragment newInstance(MenuItem2 item, SaleOrder sale, OnItemSelectedListener listener) {
        UpSizeBuffetFragment fragment = new UpSizeBuffetFragment();
        fragment.sale = sale;
        fragment.listener = listener;
        fragment.item = item;
        return fragment;
    }
}
