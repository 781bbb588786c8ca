/*
 * Presents the store's tables in a sectioned grid so staff can pick one, then submits the cart
 * documents given to newInstance as confirmed orders and reports the picked table to the listener.
 * onActivityCreated loads all tables from the local table store and narrows them to the first cart
 * item's table when it exists. updateTables then groups consecutive tables of the same area into
 * titled sections and rebuilds the adapters. A tap submits only when the websocket client's state
 * is 2; success shows a toast, calls the listener and dismisses, while failure shows a toast and
 * keeps the dialog open.
 */
package com.norrevik.fabipda.fragment.o2o;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.customview.SectionedGridAdapter;
import com.norrevik.fabipda.database.AreaDataSource;
import com.norrevik.fabipda.database.TableDao;
import com.norrevik.fabipda.fragment.dialog.BaseDialog;
import com.norrevik.fabipda.holder.table.TableHolder;
import com.norrevik.fabipda.model.table.AreaInfo;
import com.norrevik.fabipda.model.table.DiningTable;
import com.norrevik.fabipda.model.table.SectionArea;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.restful.ApiRequest;
import com.norrevik.fabipda.util.SaleHelper;
import com.norrevik.fabipda.util.ToastUtils;
import com.norrevik.fabipda.util.Utilities;

import adapter.ContextItemAdapter;
import app.device.DeviceConfig;
import app.order.model.OrderDocument;
import app.order.model.SaleDocument;
import app.response.DmRevisionObjectsAltResponse;
import network.KdsWebSocketClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DialogFragment to allow users to choose a table.
 */
public class PickTableFragment extends BaseDialog {
    private ImageView backButton;
    private TextView titleText;
    /**
     * Set only by newInstance; without it the dialog closes itself in onActivityCreated.
     */
    private OnTablePickedListener pickListener;
    private TableDao tableRepository;
    /**
     * Shared with ContextItemAdapter; updateTables clears and refills it in place.
     */
    protected ArrayList<DiningTable> tables = new ArrayList<>();
    private RecyclerView tableList;
    private View addItemButton;
    private View rootView;
    private View parentView;
    private ContextItemAdapter tableAdapter;
    /**
     * Header positions for the grid, rebuilt on every updateTables call.
     */
    private ArrayList<SectionArea> sectionItems;
    private AreaDataSource sectionRepository;
    private int spanCount;
    private DeviceConfig displaySettings;
    /**
     * Cart documents to submit; the first one's table name also filters the grid.
     */
    private ArrayList<SaleDocument> cartItems = new ArrayList<>();

    protected ProgressBar loadingBar;
    protected TextView errorText;

    public interface OnTablePickedListener {

        /**
         * Called when @table is picked successfully
         *
         * @param table a Table instance
         */
        void onTablePicked(DiningTable table);
    }

    /**
     * Falls back to the "other" resource text when the table's area id has no matching AreaInfo.
     */
    private SectionArea withSectionName(AreaInfo areaInfo, SectionArea sectionArea) {
        sectionArea.setName(areaInfo != null ? areaInfo.getAreaName() : App.getInstance().getResourceText(R.string.other));
        return sectionArea;
    }

    /**
     * Rebuilt from scratch on each call; section indices are positions in tables, so sectionItems
     * and tables must come from the same updateTables pass.
     */
    private void setupTableAdapter() {
        List<SectionedGridAdapter.GridSection> sections = new ArrayList<>();
        for (SectionArea item : sectionItems) {
            sections.add(new SectionedGridAdapter.GridSection(item.getIndex(), item.getName()));
        }

        tableAdapter = new ContextItemAdapter(activity, tables, new TableHolder.TableListener() {
            @Override
            public void onTableClick(DiningTable table) {
                // Submission happens only while KdsWebSocketClient.state equals 2; any other state
                // shows the local timeout message and sends nothing.
                if (KdsWebSocketClient.state == 2) {
                    submitOrder(table);
                } else {
                    ToastUtils.showTextToast(activity, App.getInstance().getResourceText(R.string.time_out_local));
                }
            }

            @Override
            public void onTableLongClick(DiningTable table) {

            }
        });

        // Sized to the section count so toArray fills it instead of allocating a new array.
        SectionedGridAdapter.GridSection[] dummy = new SectionedGridAdapter.GridSection[sections.size()];
        SectionedGridAdapter mSectionedGridAdapter = new SectionedGridAdapter(getActivity(),
                R.layout.section, R.id.section_text,
                tableList, tableAdapter);
        mSectionedGridAdapter.setSections(sections.toArray(dummy));

        tableList.setAdapter(mSectionedGridAdapter);
        tableAdapter.notifyDataSetChanged();
    }

    private void setupListeners() {
        backButton.setOnClickListener(this::onCancelClicked);
    }

    private void setupTitle() {
        titleText.setText(App.getInstance().getResourceText(R.string.choice_table));
    }

    private void onCancelClicked(View view) {
        dismiss();
    }

    /**
     * The listener receives the picked table only after the server accepts the orders.
     */
    private void onConfirmSuccess(DiningTable orderItem, DmRevisionObjectsAltResponse response) {
        hideProgress();
        ToastUtils.showTextToast(activity, App.getInstance().getResourceText(R.string.success));
        pickListener.onTablePicked(orderItem);
        dismiss();
    }

    /**
     * The dialog stays open and nothing is reported to the listener.
     */
    private void onConfirmError(ApiException e) {
        hideProgress();
        ToastUtils.showTextToast(activity, e.getErrorMessage());
    }

    /**
     * Keeps the tables whose name equals the cart item's table name and shows every table if none
     * match. Example: with tables T1 to T5, a cart on T3 shows just T3, while a cart on T9 shows
     * all five.
     */
    private void loadTables(SaleDocument cartItem) {
        ArrayList<DiningTable> tables = tableRepository.queryAll();
        ArrayList<DiningTable> localItems = new ArrayList<>();
        for (DiningTable table : tables) {
            if (table.getTableName().equals(cartItem.getTableName())) {
                localItems.add(table);
            }
        }
        if (localItems.size() == 0) {
            localItems.addAll(tables);
        }
        updateTables(localItems);
        loadingBar.setVisibility(View.GONE);
    }

    /**
     * The list is stored as given and must hold at least one item, because onActivityCreated reads
     * its first element.
     */
    public static PickTableFragment newInstance(ArrayList<SaleDocument> items, OnTablePickedListener pickListener) {
        PickTableFragment fragment = new PickTableFragment();

        fragment.pickListener = pickListener;
        fragment.cartItems = items;
        return fragment;
    }

    /**
     * Every cart document is converted and marked confirmed, then all are sent in one request; the
     * picked table is used only after success.
     */
    private void submitOrder(DiningTable item) {
        showProgress(activity);
        ApiRequest request = new ApiRequest();
        ArrayList<OrderDocument> order = new ArrayList<>();
        for (SaleDocument cart : cartItems) {
            order.add(SaleHelper.convertToOrder(cart));
        }

        for (OrderDocument order1 : order) {
            order1.setOrderState("confirmed");
        }

        DmRevisionObjectsAltResponse requestObjects = new DmRevisionObjectsAltResponse();
        requestObjects.setData(order);

        request.execute(App.getInstance().getCustomerApi().submitOrders(requestObjects), (result) -> {
            onConfirmSuccess(item, (DmRevisionObjectsAltResponse) result);
        }, (e) -> {
            onConfirmError(e);
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), null);
        attachTouchListeners(parentView = rootView.findViewById(R.id.parent));
        titleText = rootView.findViewById(R.id.header_text);
        backButton = rootView.findViewById(R.id.btn_icon1);
        tableList = rootView.findViewById(R.id.list_table);
        displaySettings = DeviceConfig.getInstance();
        spanCount = displaySettings.getColumnTable();
        // A configured column count of 0 falls back to a 5-column grid.
        if (spanCount == 0) {
            spanCount = 5;
        }
        tableList.setLayoutManager(new GridLayoutManager(activity, spanCount));
        addItemButton = rootView.findViewById(R.id.add_item);
        addItemButton.setVisibility(View.GONE);
        errorText = rootView.findViewById(R.id.error);
        loadingBar = rootView.findViewById(R.id.loading);
        return rootView;
    }

    protected int getLayoutId() {
        return R.layout.fragment_pick_table;
    }

    /**
     * Builds one section per run of consecutive tables sharing an area id, each anchored at the
     * run's first position. Example: areas A, A, B, B, B, A give sections at 0 (A), 2 (B) and 5
     * (A), so an area split by another gets two headers.
     */
    public void updateTables(ArrayList<DiningTable> tables) {
        sectionItems = new ArrayList<>();

        ArrayList<AreaInfo> areas = sectionRepository.getAllAreas();

        Map<String, AreaInfo> areaMap = new HashMap<>();
        for (AreaInfo item : areas) {
            areaMap.put(item.getAreaId(), item);
        }

        // index advances once per table, so it always equals i.
        int index = 0;
        for (int i = 0; i < tables.size(); i++) {
            DiningTable table = tables.get(i);
            if (sectionItems.size() == 0) {
                SectionArea sectionArea = new SectionArea();
                sectionArea.setIndex(0);
                sectionArea.setAreaId(table.getAreaId());

                AreaInfo areaInfo = areaMap.get(table.getAreaId());
                sectionItems.add(withSectionName(areaInfo, sectionArea));
            } else {
                if (!sectionItems.get(sectionItems.size() - 1).getAreaId().equals(table.getAreaId())) {
                    SectionArea sectionArea = new SectionArea();
                    sectionArea.setIndex(index);
                    sectionArea.setAreaId(table.getAreaId());
                    AreaInfo areaInfo = areaMap.get(table.getAreaId());
                    // withSectionName on the next line replaces this name, so an unknown area
                    // shows the "other" text, not its id.
                    sectionArea.setName(areaInfo != null ? areaInfo.getAreaName() : table.getAreaId());
                    sectionItems.add(withSectionName(areaInfo, sectionArea));
                }
            }
            index++;
        }

        // The shared list is refilled before the adapters that read it are rebuilt.
        this.tables.clear();
        this.tables.addAll(tables);
        setupTableAdapter();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before the dialog's content is set, which is why this
        // is done while the dialog is created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.translucent_dark)));
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A dialog re-created by the system instead of through newInstance has no listener and
        // closes at once.
        if (pickListener == null) {
            dismiss();
            return;
        }
        // Loading runs directly in this call, so the repositories obtained in onCreate must
        // already be set.
        loadTables(cartItems.get(0));
        setupTitle();
        setupListeners();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both repositories are obtained here, before onActivityCreated reads from them.
        sectionRepository = AreaDataSource.getInstance(activity);
        tableRepository = TableDao.getInstance(activity);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Hides the keyboard through rootView whenever the dialog goes away, whether by back
        // button, outside touch or a successful submit.
        Utilities.hideKeyboard(rootView, activity);
    }
}
