/*
 * Full-screen dialog that edits which tables this device does not serve. Two lists share the
 * screen: served tables, which are every TableDao row minus the not-served ones, and not-served
 * tables, loaded by name from the comma-separated list in DeviceConfig. Tapping a served table
 * moves it across; tapping a not-served table removes it and rebuilds the served list from the
 * database. Save writes the names back as a comma list into DeviceConfig, attaches that config to
 * the device and sends it with updateDevice; the dialog closes only after success.
 */
package com.norrevik.fabipda.fragment.o2o;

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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.database.AreaDataSource;
import com.norrevik.fabipda.database.TableDao;
import com.norrevik.fabipda.fragment.dialog.BaseDialog;
import com.norrevik.fabipda.model.table.DiningTable;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.restful.ApiRequest;
import com.norrevik.fabipda.util.ToastUtils;
import com.norrevik.fabipda.util.Utilities;

import app.device.DeviceConfig;
import app.device.DeviceInfo;

import app.response.RestDmItemResponse;

import adapter.ActivityItemAdapter;
import adapter.ActivityListAdapter;

import java.util.ArrayList;

public class TableSelectionDialog extends BaseDialog {

    // Immersive sticky full screen with hidden navigation bar
    private static final int HIDE_NAV_FLAGS = 5894;

    private View rootView;
    private View parentView;
    private TextView saveButton;

    private RecyclerView notSerRecycler;
    private ActivityItemAdapter notSerAdapter;
    /**
     * Tables this device does not serve; shown by ActivityItemAdapter and the source of the saved
     * name list.
     */
    private ArrayList notSerTables = new ArrayList<>();

    private RecyclerView serRecycler;
    private ActivityListAdapter serAdapter;
    /**
     * Served tables, rebuilt from TableDao by refreshTableLists; shown by ActivityListAdapter.
     */
    private ArrayList serTables = new ArrayList<>();

    private ArrayList notSaveTables = new ArrayList<>();

    private TableDao dataStore;
    private AreaDataSource settings;
    private TextView notSerTitle;
    private TextView serTitle;
    private ImageView backButton;

    public TableSelectionDialog() {
    }

    public static TableSelectionDialog newInstance() {
        TableSelectionDialog fragment = new TableSelectionDialog();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutRes(), null);
        attachTouchListeners(parentView = rootView.findViewById(R.id.parent));

        backButton = rootView.findViewById(R.id.btn_icon1);
        serTitle = rootView.findViewById(R.id.title_ser);
        notSerTitle = rootView.findViewById(R.id.title_not_ser);
        serRecycler = rootView.findViewById(R.id.recycle_ser);
        serRecycler.setLayoutManager(new LinearLayoutManager(activity));
        notSerRecycler = rootView.findViewById(R.id.recycle_not_ser);
        notSerRecycler.setLayoutManager(new LinearLayoutManager(activity));

        saveButton = rootView.findViewById(R.id.save);
        return rootView;
    }

    @Override
    public void onStart() {
        // The window exists once super.onStart has run, so it is stretched to fill the screen
        // here.
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    protected int getLayoutRes() {
        return R.layout.fragment_receiver_notifi_table;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Requested before any content is added to the dialog, as Window.requestFeature requires.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.translucent_dark)));
        dialog.setCanceledOnTouchOutside(true);
        configureDialogWindow(dialog);
        return dialog;
    }

    private void configureDialogWindow(Dialog dialog) {
        dialog.getWindow().getDecorView().setSystemUiVisibility(HIDE_NAV_FLAGS);
        final View decor = dialog.getWindow().getDecorView();
        // Hide the system bars again whenever they come back
        decor.setOnSystemUiVisibilityChangeListener((visibility) -> {
            // When the system clears the fullscreen flag, for example after a swipe reveals the
            // bars, the same flags are applied again.
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                decor.setSystemUiVisibility(HIDE_NAV_FLAGS);
            }
        });
    }

    /**
     * The table is not added to serTables directly; refreshTableLists queries the database again
     * and filters out only what is still marked not served.
     */
    private void onNotSerItemClick(DiningTable table) {
        notSerTables.remove(table);
        notSerAdapter.notifyDataSetChanged();
        refreshTableLists();
    }

    private void onSerItemClick(DiningTable table) {
        moveToNotSer(table);
    }

    /**
     * Every name gets a trailing comma, so not-served tables A and B are saved as "A,B,". An empty
     * list saves an empty string.
     */
    private void onSaveClicked(View view) {
        String listName = "";
        for (DiningTable n : (ArrayList<DiningTable>) notSerTables) {
            listName += n.getTableName() + ",";
        }
        DeviceConfig settings = DeviceConfig.getInstance();
        settings.setListTableNotSer(listName);
        saveSelectedTables(settings);
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    /**
     * The device object returned by the server is stored locally before the dialog closes.
     */
    private void onSaveSuccess(RestDmItemResponse response) {
        hideProgress();
        ToastUtils.showTextToast(getContext(), "" + getResources().getString(R.string.success));
        response.getData().save(activity);
        dismiss();
    }

    /**
     * The dialog stays open after a failed save, so the selection can be saved again.
     */
    private void onSaveError(ApiException e) {
        hideProgress();
        ToastUtils.showTextToast(getContext(), "" + e.getMessage());
    }

    /**
     * A null or empty saved list leaves nothing marked; otherwise the names are resolved to table
     * rows through TableDao.queryByNames.
     */
    private void loadSelectedTables() {
        DeviceConfig settings = DeviceConfig.getInstance();
        this.notSerTables.clear();
        String s = settings.getListTableNotSer();
        if (!TextUtils.isEmpty(s)) {
            String[] arr = s.split(",");
            ArrayList<DiningTable> list = this.dataStore.queryByNames(arr);
            if (list != null) {
                this.notSerTables.addAll(list);
            }
        }
        this.notSerAdapter.notifyDataSetChanged();
    }

    /**
     * Tables are matched by id. For example, database rows [T1, T2, T3] with T2 marked: at i = 1
     * T2 is removed and i drops to 0, the loop increment moves to index 1, which now holds T3, and
     * serTables becomes [T1, T3].
     */
    private void refreshTableLists() {
        this.serTables.clear();
        ArrayList<DiningTable> list = this.dataStore.queryAll();
        // Tables already marked as not served are removed from the served list
        if (this.notSerTables.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                DiningTable cuurTable = list.get(i);
                for (DiningTable selected : (ArrayList<DiningTable>) this.notSerTables) {
                    if (cuurTable.getTableId().equals(selected.getTableId())) {
                        list.remove(i);
                        i = i - 1;
                    }
                }
            }
        }
        this.serTables.addAll(list);
        serAdapter.notifyDataSetChanged();
    }

    /**
     * The same instance is added to one list and removed from the other, so the table moves
     * between the two views without a database query.
     */
    private void moveToNotSer(DiningTable data) {
        this.notSerTables.add(data);
        this.notSerAdapter.notifyDataSetChanged();
        this.serTables.remove(data);
        serAdapter.notifyDataSetChanged();
    }

    private void setupSerAdapter() {
        serAdapter = new ActivityListAdapter(activity, this.serTables, this::onSerItemClick);
        serRecycler.setAdapter(serAdapter);
        serAdapter.notifyDataSetChanged();
    }

    private void setupNotSerAdapter() {
        notSerAdapter = new ActivityItemAdapter(activity, this.notSerTables, this::onNotSerItemClick);
        notSerRecycler.setAdapter(notSerAdapter);
        notSerAdapter.notifyDataSetChanged();
    }

    private void setTitles() {
        serTitle.setText(App.getInstance().getResourceText(R.string.list_ser));
        notSerTitle.setText(App.getInstance().getResourceText(R.string.list_not_ser));
    }

    private void setupButtonListeners() {
        backButton.setOnClickListener(this::onCloseClicked);
        saveButton.setOnClickListener(this::onSaveClicked);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Adapters are created before loading so loadSelectedTables can notify notSerAdapter, and
        // the not-served list is filled before refreshTableLists uses it to filter the served
        // tables.
        super.onActivityCreated(savedInstanceState);
        setTitles();
        setupButtonListeners();
        setupSerAdapter();
        setupNotSerAdapter();
        loadSelectedTables();
        refreshTableLists();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.dataStore = TableDao.getInstance(activity);
        this.settings = AreaDataSource.getInstance(activity);
    }

    /**
     * The device's extra data is replaced with the edited config before updateDevice sends it; the
     * progress is hidden in onSaveSuccess or onSaveError.
     */
    private void saveSelectedTables(DeviceConfig settings) {
        showProgress(activity);
        DeviceInfo device = App.getInstance().getDevice();
        device.setExtraData(settings);
        new ApiRequest()
                .execute(
                        App.getInstance().getCustomerApi().updateDevice(device),
                        response -> onSaveSuccess((RestDmItemResponse) response),
                        e -> onSaveError(e)
                );
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Hides the soft keyboard using the dialog's root view once the dialog is gone.
        super.onDismiss(dialog);
        Utilities.hideKeyboard(rootView, activity);
    }
}
