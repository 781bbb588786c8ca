/*
 * Shows a dialog where the user picks which dining tables to merge with the current sale order.
 * When the view is created, it asks the local server for all in-store tables. It filters them by
 * the per-area table lists from the session config, groups them into area sections and shows them
 * in a grid. Tapping a table toggles its id in the order's comma-separated merge-table string.
 * That order object is the same one the caller passed to newInstance, which must set the order and
 * callback before onCreateView runs. On dismiss, the string saved when the view was created is
 * written back unless the add-item button emptied it.
 */
package com.norrevik.fabipda.fragment.posclient.orderaction;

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
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.customview.SectionedGridAdapter;
import com.norrevik.fabipda.database.AreaDataSource;
import com.norrevik.fabipda.fragment.dialog.BaseDialog;
import com.norrevik.fabipda.holder.table.TableHolder;
import com.norrevik.fabipda.model.message.DmMessageLocalService;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.model.table.AreaInfo;
import com.norrevik.fabipda.model.table.DiningTable;
import com.norrevik.fabipda.model.table.SectionArea;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.service.localserver.api.LocalApiManager;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.Utilities;

import adapter.ContextItemAdapter;
import app.device.DeviceConfig;
import app.session.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MergeTablePosClientFragment extends BaseDialog {

  protected static final String LOG_TAG =
      "com.norrevik.fabipda.fragment.posclient.orderaction.MergeTablePosClientFragment";

  /**
   * Despite its name, this holds every table shown in the grid except the order's own table; it is
   * the adapter's backing list and showTables clears and refills it.
   */
  protected ArrayList<DiningTable> selectedTables = new ArrayList<DiningTable>();
  /**
   * Set true just before the request is sent and false in both callbacks, so taps on the error
   * text cannot start overlapping requests.
   */
  protected boolean loading;
  protected TextView errorText;
  protected ProgressBar loadingBar;

  private Session config;
  private ContextItemAdapter adapter;
  private RecyclerView tableList;
  /**
   * Holds SectionArea objects that showTables rebuilds and buildSections reads.
   */
  private ArrayList sections;
  private AreaDataSource tableAreaDb;
  private int columnCount;
  private LocalApiManager localApi;
  private DeviceConfig posSettings;
  private TextView headerText20;
  private ImageView iconButton;
  private View addItemView, rootView23;
  /**
   * The merge id string saved in onCreateView; onDismiss writes it back unless it is null or
   * empty.
   */
  private String savedTableIds = "";
  private SaleOrder order;
  /**
   * Maps an area id to a list of table ids; onCreate replaces it with the config's value, which
   * may be null.
   */
  private Map tableFilter = new HashMap();
  private ClearCallback clearCallback;

  /**
   * Clears the merge string when only the order's own table is left, e.g. merge "T1" with table id
   * "T1" becomes "".
   */
  private void resetTableIds() {
    if (order.getMergeTableId() != null && order.getMergeTableId().equals(order.getTableId())) {
      order.setMergeTableId("");
    }
  }
  /**
   * Called by the add-item button just before the dialog closes.
   */
  public interface ClearCallback {
    void onSelectionCleared();
  }

  /**
   * A null area gets the "other" resource text; the same section is returned so callers can add it
   * inline.
   */
  private SectionArea applyAreaName(AreaInfo area, SectionArea section) {
    String areaName = area != null ? area.getAreaName() : App.getInstance().getResourceText(R.string.other);

    section.setName(areaName);
    return section;
  }

  /**
   * Each section becomes a grid header whose index is the list position of its first table; a new
   * table adapter over selectedTables is built on every call, and both tap and long press toggle a
   * table.
   */
  private void buildSections() {
    List<SectionedGridAdapter.GridSection> items = new ArrayList<SectionedGridAdapter.GridSection>();
    for (Object section : sections) {
      items.add(new SectionedGridAdapter.GridSection(((SectionArea) section).getIndex(), ((SectionArea) section).getName()));
    }
    adapter = new ContextItemAdapter(
        activity,
        selectedTables,
        new TableHolder.TableListener() {
          @Override public void onTableClick(DiningTable item) {
            toggleTable(item);
          }

          @Override
          public void onTableLongClick(DiningTable item) {
            toggleTable(item);
          }
        });



    SectionedGridAdapter.GridSection[] dummy = new SectionedGridAdapter.GridSection[
        items.size()];
    // The sectioned adapter wraps the table adapter and is the one actually set on the list.
    SectionedGridAdapter mSectionedAdapter = new SectionedGridAdapter(getActivity(), R.layout.section, R.id.section_text, tableList,
        adapter
    );
    mSectionedAdapter.setSections(items.toArray(dummy));
    tableList.setAdapter(mSectionedAdapter);
    adapter.notifyDataSetChanged();
  }

  private void bindClickListeners() {
    iconButton.setOnClickListener((v) -> onBackClicked(v));
    addItemView.setOnClickListener((v) -> onAddItemClicked(v));
    errorText.setOnClickListener((v) -> onErrorClicked(v));
  }

  private void bindHeader() {
    headerText20.setText(App.getInstance().getResourceText(R.string.merg_table));
  }


  /**
   * Dismissing restores the saved merge string in onDismiss, so toggles made here are undone when
   * that string was non-empty.
   */
  private void onBackClicked(View v) {
    dismiss();
  }

  /**
   * Emptying savedTableIds stops onDismiss from overwriting the order, so the current toggles are
   * kept.
   */
  private void onAddItemClicked(View v) {
    resetTableIds();
    clearCallback.onSelectionCleared();
    savedTableIds = "";
    dismiss();
  }


  private void onErrorClicked(View v) {
    requestTables();
  }

  /**
   * The request carries the current merge ids and transaction id, e.g. "lstable=T1,T3&tranid=55".
   */
  private void requestTables() {
    if (loading) return;
    showLoading();
    DmMessageLocalService message = new DmMessageLocalService();
    String param = "lstable" + "=" + order.getMergeTableId() + "&tranid=" + order.getTranId();
    message.setCommand(DmMessageLocalService.ALL_TABLE_INSTORE);
    message.setParam(param);
    loading = true;
    localApi.send(message, new LocalApiManager.ResponseCallback() {
      // The error text shown here is clickable and retries the request.
      @Override public void onError(ApiException error) {
        loading = false;
        setErrorVisible(true);
        Utilities.showConnectionError(activity);
        DebugLog.logDebug(LOG_TAG, "Err "
            + error.getMessage());
      }

      @Override public void onSuccess(DmMessageLocalService response) {
        loading = false;
        handleTablesResponse(response);
      }
    });
  }

  /**
   * On a failed or unsuccessful response, the error text is shown and tapping it sends the request
   * again.
   */
  private void handleTablesResponse(DmMessageLocalService res) {
    if (res == null || !res.isSuccess()) {
      setErrorVisible(true);
    } else {
      ArrayList<DiningTable> tables = new ArrayList<DiningTable>();
      // If parsing throws, tables stays empty, so an empty grid is shown and the error text is
      // hidden.
      try {
        tables = App.getInstance().getGson().fromJson(res.getData().toString(), new TypeToken<List<DiningTable>>() {
        }.getType());
      } catch (Exception e) {
        e.printStackTrace();
      }
      ArrayList<DiningTable> tables2 = new ArrayList<DiningTable>();
      // With no filter configured, every returned table is shown in server order.
      if (this.tableFilter == null || this.tableFilter.size() <= 0) {
        tables2.addAll(tables);
      } else {
        // An area with an empty id list keeps all of its tables, otherwise only the listed ones
        for (String key : (Set<String>) this.tableFilter.keySet()) {
          // The output is grouped by filter key rather than server order, and a table is added
          // once for each key that matches it; e.g. {"A": [], "B": ["t5"]} yields all of area A's
          // tables, then t5.
          for (DiningTable table : tables) {
            if (((ArrayList) this.tableFilter.get(key)).size() == 0) {
              if (table.getAreaId().equals(key)) {
                tables2.add(table);
              }
            } else {
              ArrayList<String> tableIds = new ArrayList<String>();
              for (String id : (ArrayList<String>) this.tableFilter.get(key)) {
                if (table.getTableId().equals(id)) {
                  tables2.add(table);
                }
              }
            }
          }
        }
      }
      // Sections are built from this list, so the grouping above decides where headers fall.
      showTables(tables2);
      setErrorVisible(false);
    }
  }

  /**
   * Both branches hide the loading bar.
   */
  public void setErrorVisible(boolean visible) {
    if (visible) {
      errorText.setVisibility(View.VISIBLE);
      errorText.setText(R.string.error_network);
      loadingBar.setVisibility(View.GONE);
    } else {
      loadingBar.setVisibility(View.GONE);
      errorText.setVisibility(View.GONE);
    }
  }

  public void showLoading() {
    errorText.setVisibility(View.GONE);
    loadingBar.setVisibility(View.VISIBLE);
  }

  /**
   * The order is stored by reference, so every change made by toggleTable is seen by the caller.
   */
  public static MergeTablePosClientFragment newInstance(SaleOrder _order, ClearCallback clearCallback) {

    MergeTablePosClientFragment page = new MergeTablePosClientFragment();
    page.clearCallback = clearCallback;
    page.order = _order;
    return page;
  }

  /**
   * The table gets the order's transaction id first and has it cleared again only on removal. The
   * first pick creates "own,picked", e.g. own "T1" plus "T3" gives "T1,T3". A later pick is
   * appended, or removed if already present. The own table is never in the grid, so it is never
   * toggled here.
   */
  private void toggleTable(DiningTable table) {


    table.setTranIdGroup(order.getTranId());
    if (TextUtils.isEmpty(order.getMergeTableId())) {
      order.setMergeTableId(order.getTableId() + "," + table.getTableId());
    } else {
      String mergeTableId = order.getMergeTableId();
      DebugLog.logDebug(LOG_TAG, "Table id " + mergeTableId + "/ " + table.getTableName() + "/ " + table.getTableId());

      List<String> ids = new ArrayList<String>(Arrays.asList(mergeTableId.split(",")));
      if (ids.contains(table.getTableId())) {
        // Drop the table id together with its separating comma
        while (ids.remove(table.getTableId())) { }
        mergeTableId = TextUtils.join(",", ids);
        table.setTranIdGroup("");
        order.setMergeTableId(mergeTableId);
        resetTableIds();
      } else {
        order.setMergeTableId(order.getMergeTableId() + "," + table.getTableId());
      }
    }
    // Redraws the grid so the new selection state is shown.
    adapter.notifyDataSetChanged();
    DebugLog.logDebug(LOG_TAG, "Load table merrge" + order.getMergeTableId() + "/=/" + table.getTableId());
  }

  @Override public View onCreateView(
      LayoutInflater _inflater, ViewGroup _parent, Bundle _state) {
    View rootView = _inflater.inflate(getLayoutId(), null);
    attachTouchListeners(parentView = rootView.findViewById(R.id.parent));
    headerText20 = rootView.findViewById(R.id.header_text);
    iconButton = rootView.findViewById(R.id.btn_icon1);
    tableList = rootView.findViewById(R.id.list_table);
    posSettings = DeviceConfig.getInstance();
    columnCount = posSettings.getColumnTable();
    // A phone layout forces 2 columns; an unset (0) config value falls back to 5.
    if (posSettings.isEnableUiPhone()) {
      columnCount = 2;
    } else if (columnCount == 0) {
      columnCount = 5;
    }
    tableList.setLayoutManager(new GridLayoutManager(activity, columnCount));
    localApi = App.getInstance().getLocalServerApi();

    addItemView = rootView.findViewById(R.id.add_item);
    // Saved here, after newInstance has set the order.
    savedTableIds = order.getMergeTableId();
    errorText = rootView.findViewById(R.id.error);
    loadingBar = rootView.findViewById(R.id.loading);
    rootView23 = rootView;
    return rootView;
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    requestTables();
    bindHeader();
    bindClickListeners();
  }

  protected int getLayoutId() {
    return R.layout.fragment_merge_table;
  }

  /**
   * tableAreaDb must exist before showTables runs, and tableFilter before the response is handled.
   */
  @Override public void onCreate(Bundle _state) {
    super.onCreate(_state);
    tableAreaDb = AreaDataSource.getInstance(activity);
    config = App.getInstance().getConfigManager();
    this.tableFilter = this.config.getTables();
  }

  @Override public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    Utilities.hideKeyboard(rootView23, activity);
    if (!TextUtils.isEmpty(savedTableIds)) {
      order.setMergeTableId(savedTableIds);
    }
  }

  /**
   * Walks the tables once, skipping the order's own table, and opens a section whenever the area
   * changes. sectionindex counts only non-own tables, so each index matches a position in the list
   * after the own table is removed. E.g. [A1, own, A2, B1] gives sections A at 0 and B at 2, over
   * the list [A1, A2, B1].
   */
  public void showTables(ArrayList _tables) {
    sections = new ArrayList();
    DiningTable selectedTable = null;
    ArrayList<AreaInfo> areas = tableAreaDb.getAllAreas();
    Map<String, AreaInfo> areaMap = new HashMap<String, AreaInfo>();
    for (AreaInfo area : areas) {
      areaMap.put(area.getAreaId(), area);
    }
    int sectionindex = 0;
    for (int i = 0; i < _tables.size(); i++) {
      DiningTable table = (DiningTable) _tables.get(i);
      if (table.getTableId().equals(order.getTableId())) {
        selectedTable = table;
      } else {
        if (sections.size() == 0) {
          sectionindex = 0;
          SectionArea section = new SectionArea();
          section.setIndex(sectionindex);
          section.setAreaId(table.getAreaId());
          AreaInfo area = areaMap.get(table.getAreaId());
          sections.add(applyAreaName(area, section));
        } else {
          // Only the previous section is compared, so an area that shows up again after another
          // area gets a second section.
          if (!((SectionArea) sections.get(sections.size() - 1)).getAreaId().equals(table.getAreaId())) {
            SectionArea section = new SectionArea();
            section.setIndex(sectionindex);
            section.setAreaId(table.getAreaId());
            AreaInfo area = areaMap.get(table.getAreaId());
            String areaName = area != null ? area.getAreaName() : table.getAreaId();

            section.setName(areaName);
            sections.add(applyAreaName(area, section));
          }
        }

        sectionindex++;
      }
    }
    if (selectedTable != null) {
      // Removed so the order's own table cannot be picked for merging.
      _tables.remove(selectedTable);
    }
    // Filled in place because the adapter keeps a reference to this list.
    selectedTables.clear();
    selectedTables.addAll(_tables);
    buildSections();
  }

  @Override public Dialog onCreateDialog(Bundle savedInstanceState) {

    Dialog dialog = super.onCreateDialog(savedInstanceState);
    // The title feature is requested here because the dialog's content is not yet set.
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    dialog.getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.translucent_dark)));
    // A tap outside closes the dialog like the back button, so onDismiss restores the saved merge
    // string.
    dialog.setCanceledOnTouchOutside(true);
    return dialog;
  }
}
