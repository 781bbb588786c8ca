/*
 * Shows every unit stored by UnitDao in a list that narrows as the user types, and passes the
 * tapped unit to the listener before closing. onCreate gets the DAO and a Handler, onCreateView
 * binds the views, and onViewCreated wires the search watcher and clicks, builds the adapter over
 * filteredUnits and then loads the units. allUnits holds the full set and filteredUnits holds what
 * the adapter shows. Each text change waits 700 ms before the filter runs through the Handler.
 */
package com.norrevik.fabipda.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.BaseActivity;
import com.norrevik.fabipda.adapter.FilterableProductAdapter;
import com.norrevik.fabipda.database.UnitDao;
import com.norrevik.fabipda.model.ProductUnit;

import java.util.ArrayList;

public class AddUnitDialog extends BaseDialog {
    protected LinearLayoutManager layoutManager;
    private ImageView backButton;
    private ImageView clearButton;
    private RecyclerView recyclerView;
    private EditText searchInput;
    private View rootView4;
    private View inflatedView;
    private OnUnitSelectedListener listener;
    private Handler handler;
    private UnitDao unitRepository;
    protected FilterableProductAdapter adapter;
    protected ArrayList allUnits;
    /**
     * This is the same list instance the adapter was built with, so it is changed in place with
     * clear and addAll and must not be replaced.
     */
    protected ArrayList filteredUnits;

    /**
     * Holds the text from the latest scheduleSearch call; the runnable reads it when it fires, not
     * when it was posted.
     */
    public String searchText;
    protected Runnable searchRunnable;

    public AddUnitDialog() {
        allUnits = new ArrayList();
        filteredUnits = new ArrayList();
        searchText = "";
        searchRunnable = new Runnable() {
            @Override
            public void run() {
                // A non-empty query goes to the adapter's filter over filteredUnits. An empty one
                // restores the full list and hides the clear button.
                if (searchText.length() > 0) {
                    adapter.getFilter(filteredUnits).filter(searchText);
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    resetFilteredList();
                    adapter.notifyDataSetChanged();
                    clearButton.setVisibility(View.GONE);
                }
            }
        };
    }

    /**
     * listener is null when the dialog was built without newInstance, so it is checked; the dialog
     * closes either way.
     */
    private void onUnitSelected(ProductUnit unit) {
        if (listener != null) {
            listener.onSelected(unit);
        }
        dismiss();
    }

    private void setClickListeners() {
        backButton.setOnClickListener(v -> onBackClicked(v));
        clearButton.setOnClickListener(v -> onClearClicked(v));
    }

    private void resetFilteredList() {
        filteredUnits.clear();
        filteredUnits.addAll(allUnits);
    }

    /**
     * Only afterTextChanged reacts, so every edit goes through the delay, including setText("")
     * from the clear button.
     */
    private void addSearchWatcher() {
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                scheduleSearch(s.toString());
            }
        });
    }

    private void onItemClick(ProductUnit unit) {
        onUnitSelected(unit);
    }

    private void onBackClicked(View v) {
        dismiss();
    }

    /**
     * Emptying the field fires the watcher, so the full list returns 700 ms later through the
     * runnable's empty branch, not at once.
     */
    private void onClearClicked(View v) {
        searchInput.setText("");
    }

    /**
     * Clearing first keeps a repeated load from doubling the entries; a null result from queryAll
     * leaves both lists empty.
     */
    private void loadUnits() {
        allUnits.clear();
        ArrayList units = unitRepository.queryAll();
        if (units != null) {
            allUnits.addAll(units);
        }
        resetFilteredList();
    }

    /**
     * The listener is kept only in a field, so a copy the framework rebuilds has none.
     */
    public static AddUnitDialog newInstance(OnUnitSelectedListener listener) {
        AddUnitDialog dialog = new AddUnitDialog();
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.translucent_dark)));
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onCreate uses this activity for UnitDao, which works because attach comes before create.
        activity = (BaseActivity) getActivity();
    }

    // Runs the search 700 ms after the last change, dropping any pending run
    protected void scheduleSearch(String text) {
        handler.removeCallbacks(searchRunnable);
        // Example: typing "k" and then "g" within 700 ms drops the first post, and the single run
        // that follows reads "kg".
        searchText = text;
        handler.postDelayed(searchRunnable, 700);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unitRepository = UnitDao.getInstance(activity);
        // Created on the main thread, so searchRunnable also runs there and may touch the views
        // and the adapter.
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflatedView = inflater.inflate(getLayoutResId(), null);
        rootView4 = inflatedView;
        // The inner element with id parent gets the base touch listeners, but the whole inflated
        // view is what is returned.
        rootView = rootView4.findViewById(R.id.parent);
        attachTouchListeners(rootView);
        backButton = (ImageView) inflatedView.findViewById(R.id.btn_icon1);
        recyclerView = (RecyclerView) inflatedView.findViewById(R.id.recycle_item);
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        searchInput = (EditText) inflatedView.findViewById(R.id.search);
        clearButton = (ImageView) inflatedView.findViewById(R.id.clear);
        return rootView4;
    }

    protected int getLayoutResId() {
        return R.layout.fragment_add_unit;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        addSearchWatcher();
        setClickListeners();
        setupAdapter();
        loadUnits();
    }

    protected void setupAdapter() {
        adapter = new FilterableProductAdapter(activity, filteredUnits, item -> onItemClick(item));
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    public interface OnUnitSelectedListener {
        void onSelected(ProductUnit unit);
    }
}
