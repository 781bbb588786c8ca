/*
 * Lists app versions fetched from the customer API, grouped by source, with a popup to narrow the
 * list to one source and pull-to-refresh to reload. onCreate loads the DeviceConfig that picks the
 * phone or tablet layout. onCreateView binds the views and, through setupListeners, builds the
 * adapter and starts the first download. sources holds the groups and versions holds the flattened
 * items the adapter shows; each filter rebuilds versions from sources. Tapping an item opens its
 * link.
 */
package com.norrevik.fabipda.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.BaseActivity;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.restful.ApiRequest;
import com.norrevik.fabipda.restful.PosClientApi;
import com.norrevik.fabipda.util.Utilities;

import java.util.ArrayList;

import app.device.DeviceConfig;

import app.response.DmRemoveSaleListResponse;

import version.VersionGroup;
import version.VersionItem;

import dallanex.VersionAdapter;

public class VersionDialog extends BaseDialog {
    private RecyclerView recyclerView;
    private TextView sourceFilterView;
    private VersionAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private View loadingView;
    /**
     * The VersionAdapter holds this same list instance, so it is rebuilt in place and the adapter
     * is then notified.
     */
    private ArrayList versions;
    /**
     * Holds the groups from the last load and feeds both the source popup and filterBySource.
     */
    private ArrayList sources;
    private DeviceConfig deviceInfo;

    public VersionDialog() {
        sources = new ArrayList();
        versions = new ArrayList();
    }

    private void loadVersions() {
        loadingView.setVisibility(View.VISIBLE);
        PosClientApi api = App.getInstance().getCustomerApi();
        new ApiRequest().execute(api.downloadApk(), result -> onVersionsLoaded((DmRemoveSaleListResponse) result), err -> onLoadError(err));
    }

    private void setupAdapter() {
        adapter = new VersionAdapter(activity, versions, item -> openVersionLink(item));
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void setupListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        swipeRefresh.setOnRefreshListener(() -> onRefresh());
        sourceFilterView.setOnClickListener(v -> onSourceClicked(v));
        // closeButton and headerText are inherited from BaseDialog, and onCreateView binds them
        // before this runs.
        headerText.setText(R.string.list_version);
        setupAdapter();
        // The request starts while the view is still being created, and the loading view stays
        // visible until displayVersions hides it.
        loadVersions();
    }

    private void onVersionsLoaded(DmRemoveSaleListResponse response) {
        displayVersions((ArrayList) response.getData());
    }

    private void onLoadError(ApiException err) {
        // A failed load is shown as an empty list, and the error is not reported to the user.
        displayVersions(null);
    }

    private void openVersionLink(VersionItem item) {
        Utilities.openUrl(activity, item.getLink());
    }

    private void onRefresh() {
        loadVersions();
        // The label returns to the all-sources entry because the reload repopulates versions from
        // every group.
        sourceFilterView.setText(App.getInstance().getResourceText(R.string.all_sources));
    }

    private void onSourceClicked(View anchor) {
        showSourcePopup();
    }

    private boolean onSourceSelected(MenuItem item) {
        sourceFilterView.setText(item.getTitle());
        filterBySource(String.valueOf(item.getTitle()));
        return false;
    }

    public static VersionDialog newInstance() {
        return new VersionDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), null);
        moreButton = (TextView) view.findViewById(R.id.page_header_more);
        closeButton = view.findViewById(R.id.page_header_close);
        headerText = (TextView) view.findViewById(R.id.page_header_text);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refesh);
        loadingView = view.findViewById(R.id.loading);
        sourceFilterView = (TextView) view.findViewById(R.id.list_source);
        setupListeners();
        setupKeyboardListener(view);
        return view;
    }

    protected int getLayoutResId() {
        // deviceInfo is set in onCreate, which the framework calls before onCreateView, the only
        // caller here.
        return deviceInfo.isEnableUiPhone()
                ? R.layout.dialog_version_fragment_phone
                : R.layout.dialog_version_fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (BaseActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceInfo = DeviceConfig.loadDeviceConfig();
    }

    /**
     * Example: group A with 2 versions and group B with 3 give five rows. A null source clears
     * both lists, and the refresh and loading indicators stop in either case.
     */
    private void displayVersions(ArrayList source) {
        swipeRefresh.setRefreshing(false);
        loadingView.setVisibility(View.GONE);
        sources.clear();
        versions.clear();
        if (source != null) {
            sources.addAll(source);
            for (VersionGroup group : (ArrayList<VersionGroup>) source) {
                versions.addAll(group.getVersions());
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void filterBySource(String selectedSource) {
        versions.clear();
        for (VersionGroup group : (ArrayList<VersionGroup>) sources) {
            // The all-sources label matches every group, so each group's versions are added.
            // Otherwise only the first group whose source equals the choice is used, and the loop
            // stops there; picking B from A(2) and B(3) shows three rows.
            if (App.getInstance().getResourceText(R.string.all_sources).equals(selectedSource)) {
                versions.addAll(group.getVersions());
            } else if (selectedSource.equals(group.getSource())) {
                versions.addAll(group.getVersions());
                break;
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void showSourcePopup() {
        PopupMenu popup = new PopupMenu(activity, sourceFilterView, Gravity.TOP);
        // The first entry is always the all-sources label, and it is the only entry until a load
        // succeeds.
        popup.getMenu().add(App.getInstance().getResourceText(R.string.all_sources));
        for (VersionGroup group : (ArrayList<VersionGroup>) sources) {
            popup.getMenu().add(group.getSource());
        }
        popup.setOnMenuItemClickListener(item -> onSourceSelected(item));
        popup.show();
    }
}
