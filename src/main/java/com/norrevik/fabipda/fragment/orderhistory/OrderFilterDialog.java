/*
 * Lets the user pick one menu item from a searchable list and reports the choice through the
 * abstract onItemPicked. Every constructor builds the same view: setupViews copies items into
 * filteredItems, wraps filteredItems in an ItemAdapter, and wires the text box so typing filters
 * through the adapter while clearing the box restores the full list. A tap on a row calls
 * onItemPicked and then dismisses the dialog. Only the constructor taking a list fills items; the
 * other two start with an empty list.
 */
package com.norrevik.fabipda.fragment.orderhistory;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Window;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.model.item.MenuItem2;

import java.util.ArrayList;

import ui.ItemAdapter;

public abstract class OrderFilterDialog extends Dialog {
    private RecyclerView recyclerView;
    private EditText itemIdInput;
    private String filterText = "";
    /**
     * Source list; the adapter is built over filteredItems, not over this list.
     */
    private ArrayList<MenuItem2> items = new ArrayList<>();
    private ItemAdapter itemAdapter;
    private ArrayList<MenuItem2> filteredItems = new ArrayList<>();
    private Context context;

    public OrderFilterDialog(Context context, int themeResId) {
        super(context, themeResId);
        // Must come before setContentView, because Android rejects window feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.context = context;
        setContentView(R.layout.dialog_fillter_order);
        setupViews();
    }

    private void setupViews() {
        recyclerView = (RecyclerView) findViewById(R.id.list_item);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        itemIdInput = (EditText) findViewById(R.id.item_id);
        // Fills filteredItems before the adapter is created, so the list opens showing every item.
        resetFilter();
        setupAdapter();
        getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;
        setCanceledOnTouchOutside(true);
        itemIdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Non-empty text goes to the adapter's own filter. Empty text rebuilds
                // filteredItems from items, so deleting the last character shows the whole list
                // again.
                if (s.toString().length() > 0) {
                    itemAdapter.getFilter().filter(s);
                    itemAdapter.notifyDataSetChanged();
                } else {
                    resetFilter();
                    itemAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void setupAdapter() {
        itemAdapter = new ItemAdapter(context, filteredItems, item -> onItemSelected(item));
        recyclerView.setAdapter(itemAdapter);
        itemAdapter.notifyDataSetChanged();
    }

    private void onItemSelected(MenuItem2 item) {
        onItemPicked(item);
        dismiss();
    }

    private void resetFilter() {
        filteredItems.clear();
        filteredItems.addAll(items);
    }

    /**
     * Assigns items before setupViews so that resetFilter has them to copy.
     */
    public OrderFilterDialog(Context context, String txt, ArrayList<MenuItem2> items) {
        super(context, R.style.style_dialog2);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.context = context;
        this.filterText = txt;
        this.items = items;
        setContentView(R.layout.dialog_fillter_order);
        setupViews();
    }

    public abstract void onItemPicked(MenuItem2 item);

    public OrderFilterDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.context = context;
        setContentView(R.layout.dialog_fillter_order);
        setupViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
