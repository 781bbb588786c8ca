/*
 * Dialog for merging dining tables into the current sale order: it loads the tables from the local
 * server, groups them by area into a sectioned grid and lets the user toggle tables into the
 * order's comma-separated merge list. onCreate fetches the area source, and onCreateView inflates
 * the layout and records the order's merge id. onViewCreated sends the table request, and a
 * successful reply is parsed from JSON into buildSections, which feeds setupTableGrid. saleOrder
 * must be non-null before onCreateView runs, because it is read there. On dismiss, the recorded
 * merge id is put back when it was not empty.
 */
package com.norrevik.fabipda.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.customview.SectionedGridAdapter;
import com.norrevik.fabipda.database.AreaDataSource;
import com.norrevik.fabipda.holder.table.TableHolder;
import com.norrevik.fabipda.model.message.DmMessageLocalService;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.model.table.AreaInfo;
import com.norrevik.fabipda.model.table.DiningTable;
import com.norrevik.fabipda.model.table.SectionArea;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.service.localserver.api.LocalApiManager;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.ToastUtils;
import com.norrevik.fabipda.util.Utilities;

import adapter.ContextItemAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MergeTableFragment extends BaseDialog {
    protected static final String TAG = MergeTableFragment.class.getName();
    private ImageView backIcon;
    private TextView titleText;
    private View addItemButton;

    private RecyclerView tableList;
    private ContextItemAdapter tableAdapter;
    /**
     * Raw list of DiningTable handed to the adapter; buildSections clears and refills it in place
     * instead of replacing the list.
     */
    protected ArrayList tables = new ArrayList();
    /**
     * Each section's index is the position in tables where that area's run begins.
     */
    private ArrayList<SectionArea> sections;

    private SaleOrder saleOrder;
    private View dialogView;

    /**
     * Merge id as it was when the view was created; onDismiss restores it when it is non-empty.
     */
    private String originalMergeTableId = "";
    private AreaDataSource areaDataSource;

    /**
     * An area missing from the lookup gets the localized "other" label.
     */
    private SectionArea buildSection(AreaInfo areaInfo, SectionArea section) {

        section.setName(areaInfo != null ? areaInfo.getAreaName() : App.getInstance().getResourceText(R.string.other));

        return section;
    }

    /**
     * Header positions come from each section's index, and the tables are laid out in the 4-column
     * grid set in onCreateView.
     */
    private void setupTableGrid() {

        List<SectionedGridAdapter.GridSection> sectionList = new ArrayList<>();
        for (SectionArea a : sections) {
            sectionList.add(new SectionedGridAdapter.GridSection(a.getIndex(), a.getName()));
        }

        tableAdapter = new ContextItemAdapter(activity, tables, new TableHolder.TableListener() {
            @Override
            public void onTableClick(DiningTable table) {

                toggleTable(table);
            }

            @Override
            public void onTableLongClick(DiningTable table) {

            }
        });

        // Add your adapter to the sectionAdapter
        SectionedGridAdapter.GridSection[] dummy = new SectionedGridAdapter.GridSection[sectionList.size()];
        // The toArray call fills the array, which was sized to sectionList, so every section is
        // passed in order.
        SectionedGridAdapter sectionedGridAdapter = new SectionedGridAdapter(
                getActivity(), R.layout.section, R.id.section_text, tableList, tableAdapter);
        sectionedGridAdapter.setSections(sectionList.toArray(dummy));

        // Apply this adapter to the RecyclerView
        tableList.setAdapter(sectionedGridAdapter);
        tableAdapter.notifyDataSetChanged();
    }

    private void setupListeners() {

        backIcon.setOnClickListener(this::onBackClick);
        addItemButton.setOnClickListener(this::onAddItemClick);
    }

    private void setupTitle() {
        titleText.setText(App.getInstance().getResourceText(R.string.merg_table));
    }

    private void onBackClick(View v) {
        dismiss();
    }

    private void onAddItemClick(View v) {
        throw null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        dialogView = inflater.inflate(getLayoutId(), null);
        rootView = dialogView.findViewById(R.id.parent);
        attachTouchListeners(rootView);

        titleText = (TextView) dialogView.findViewById(R.id.header_text);
        backIcon = (ImageView) dialogView.findViewById(R.id.btn_icon1);
        tableList = (RecyclerView) dialogView.findViewById(R.id.list_table);
        // Four tables per row.
        tableList.setLayoutManager(new GridLayoutManager(activity, 4));
        addItemButton = (View) dialogView.findViewById(R.id.add_item);

        // Captured here so the merge id can be restored when the dialog is dismissed.
        originalMergeTableId = saleOrder.getMergeTableId();

        return dialogView;
    }

    protected int getLayoutId() {
        return R.layout.fragment_merge_table;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadTables();
        setupTitle();
        setupListeners();
    }

    /**
     * Groups only consecutive tables that share an areaId, so the input order decides the
     * sections. For example, areas A, A, B, A give sections A at 0, B at 2 and A at 3. Area names
     * are resolved through a map built from AreaDataSource.
     */
    public void buildSections(ArrayList tableList) {

        sections = new ArrayList();
        ArrayList<AreaInfo> areaList = areaDataSource.getAreas();
        AreaInfo areaInfo;
        Map<String, AreaInfo> map = new HashMap<>();
        for (AreaInfo a : areaList) {
            map.put(a.getAreaId(), a);
        }

        for (int i = 0; i < tableList.size(); i++) {

            DiningTable table = (DiningTable) tableList.get(i);
            // The first table always opens a section at index 0.
            if (sections.size() == 0) {
                SectionArea section = new SectionArea();
                section.setIndex(0);
                section.setAreaId(table.getAreaId());
                areaInfo = map.get(table.getAreaId());
                sections.add(buildSection(areaInfo, section));

            } else if (!((SectionArea) sections.get(sections.size() - 1)).getAreaId().equals(table.getAreaId())) {

                SectionArea section = new SectionArea();
                section.setIndex(i);
                section.setAreaId(table.getAreaId());
                areaInfo = map.get(table.getAreaId());
                // buildSection on the next line sets the name again, so the name it chooses is the
                // one that is kept.
                section.setName(areaInfo != null ? areaInfo.getAreaName() : table.getAreaId());
                sections.add(buildSection(areaInfo, section));
            }
        }

        // The shared list is filled only after the sections are built; setupTableGrid then creates
        // a new adapter over it.
        tables.clear();
        tables.addAll(tableList);

        setupTableGrid();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.translucent_dark)));
        // A tap outside the dialog dismisses it, which also runs onDismiss.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        areaDataSource = AreaDataSource.getInstance(activity);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Outside a non-empty recorded id, merges made while the dialog was open stay on the order
        // after it closes.
        super.onDismiss(dialog);
        Utilities.hideKeyboard(dialogView, activity);
        if (!TextUtils.isEmpty(originalMergeTableId)) {
            saleOrder.setMergeTableId(originalMergeTableId);
        }
    }

    /**
     * The request is asynchronous. The error path passes null to handleTablesResponse, which
     * leaves the grid unbuilt, and then shows a connection error.
     */
    private void loadTables() {
        DmMessageLocalService message = new DmMessageLocalService();
        message.setCommand("");

        App.getInstance().getLocalServerApi().send(message, new LocalApiManager.ResponseCallback() {
            @Override
            public void onError(ApiException exp) {

                handleTablesResponse(null);
                DebugLog.logDebug(TAG, "Err " + exp.getMessage());
                Utilities.showConnectionError(activity);
            }

            @Override
            public void onSuccess(DmMessageLocalService response) {

                handleTablesResponse(response);
            }
        });
    }

    private void handleTablesResponse(DmMessageLocalService response) {

        // A null or unsuccessful response leaves the grid untouched. A JSON parse failure keeps
        // the empty list, so an empty grid is built.
        if (response != null && response.isSuccess()) {
            ArrayList<DiningTable> tables = new ArrayList<>();
            try {
                tables = App.getInstance().getGson().fromJson(response.getData().toString(), new TypeToken<List<DiningTable>>() {
                }.getType());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            buildSections(tables);
        }
    }

    /**
     * A table is rejected if it has an open order, if it is the order's own table, or if it is
     * already grouped under another transaction. Otherwise it is stamped with this order's tranId
     * and its id is added to or removed from the merge list. For example, with own table T1 and an
     * empty list, tapping T5 gives "T1,T5" and tapping T7 gives "T1,T5,T7". Tapping T5 again pads
     * the list to ",T1,T5,T7,", replaces ",T5," with "," and trims it to "T1,T7".
     */
    private void toggleTable(DiningTable table) {

        if (table.isHaveOrder()) {
            ToastUtils.showResourceToast(App.getInstance(), R.string.mess_chuyen_ban);
            return;
        }

        if (table.getTableId().equals(saleOrder.getTableId())) {
            ToastUtils.showResourceToast(App.getInstance(), R.string.merg_table_duplicate);
            return;
        }

        if (!TextUtils.isEmpty(table.getTranIdGroup()) && !table.getTranIdGroup().equals(saleOrder.getTranId())) {
            ToastUtils.showResourceToast(App.getInstance(), R.string.merg_table_not_tranid);
            return;
        }

        table.setTranIdGroup(saleOrder.getTranId());
        if (TextUtils.isEmpty(saleOrder.getMergeTableId())) {
            saleOrder.setMergeTableId(saleOrder.getTableId() + "," + table.getTableId());
        } else {
            String mergeTableId = saleOrder.getMergeTableId();
            DebugLog.logDebug(TAG, "Table id " + mergeTableId + "/ " + table.getTableName() + "/ " + table.getTableId());
            // Padding both ends with commas makes the match whole-id only, so T1 does not match
            // inside T10.
            String paddedMergeTableId = "," + mergeTableId + ",";
            if (paddedMergeTableId.contains("," + table.getTableId() + ",")) {
                mergeTableId = paddedMergeTableId.replace("," + table.getTableId() + ",", ",");
                // If the removed id was the only entry, "," is all that remains (length 1), and
                // the list becomes empty.
                mergeTableId = mergeTableId.length() > 1 ? mergeTableId.substring(1, mergeTableId.length() - 1) : "";
                // The removal path clears the tranId stamp set above, so the table is free for
                // other orders again.
                table.setTranIdGroup("");
                saleOrder.setMergeTableId(mergeTableId);
            } else {
                saleOrder.setMergeTableId(saleOrder.getMergeTableId() + "," + table.getTableId());
            }
        }

        // Redraws the grid so each tile shows its updated group state.
        tableAdapter.notifyDataSetChanged();
    }
}
