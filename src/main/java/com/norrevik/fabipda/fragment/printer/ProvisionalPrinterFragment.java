/*
 * Fetches the store's printers from the server and lets the user tick one, whose id is kept in
 * DeviceConfig as the check-food printer. allPrinters holds the last fetched set and
 * visiblePrinters is the list the adapter draws. Search narrows that list through the adapter's
 * filter after a 700 ms pause in typing. Ticking or unticking a printer writes the id, or an empty
 * string, into the device config and sends the whole device to the server. A successful reply
 * saves the returned data, reinitializes the device, requests a full sync and refetches the list
 * so the tick marks match the stored id.
 */
package com.norrevik.fabipda.fragment.printer;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import adapter.ProvisionalPrinterAdapter;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.CateActivity;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.database.PrinterDao;
import com.norrevik.fabipda.fragment.BaseFragment;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.restful.ApiRequest;
import com.norrevik.fabipda.restful.PosClientApi;
import com.norrevik.fabipda.restful.RetrofitClients;
import com.norrevik.fabipda.util.ToastUtils;
import com.norrevik.fabipda.util.Utilities;
import app.device.DeviceConfig;
import app.device.DeviceInfo;
import holder.ProvisionalPrinterHolder;
import app.model.printer.PrinterDevice;
import app.session.PermissionFlags;
import app.response.RestDmItemResponse;
import app.response.RestDmPrinterDeviceListResponse;

import java.util.ArrayList;

public class ProvisionalPrinterFragment extends BaseFragment {
    /**
     * Full result of the last fetch; visiblePrinters is rebuilt from it whenever the search box is
     * emptied or new data arrives.
     */
    private ArrayList allPrinters = new ArrayList();
    /**
     * The same instance the adapter draws from, so it is refilled in place rather than replaced.
     */
    private ArrayList visiblePrinters = new ArrayList();
    private PrinterDao printerDao;
    private PosClientApi printerApi;
    private DeviceConfig userSession;

    private RecyclerView printerList;

    private ProvisionalPrinterAdapter adapter;
    private ImageView backButton;
    private TextView titleText;
    private ImageView addButton;
    private View headerLayout;
    private View loadingView;
    private SwipeRefreshLayout refreshLayout;
    private EditText searchText;
    private View clearSearchButton;

    private boolean printerViewed = false;

    private PermissionFlags permissions;


    public static ProvisionalPrinterFragment newInstance() {
        ProvisionalPrinterFragment newFragment = new ProvisionalPrinterFragment();
        return newFragment;
    }

    /**
     * Reloading always refetches from the server, not from the local DAO.
     */
    private void reloadPrinters() {
        loadPrinters();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindListeners();
        setupPrinterList();
        setupHeader();
        loadPrinters();
    }

    @Override
    public void onResume() {
        // Nothing is refetched on resume; the list updates only on view creation, pull-to-refresh,
        // or after a selection is saved.
        super.onResume();
    }

    private void setupPrinterList() {
        printerList.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        adapter = new ProvisionalPrinterAdapter(activity, visiblePrinters, new ProvisionalPrinterHolder.Listener() {
            @Override
            public void onItemClick(PrinterDevice model) {

            }

            @Override
            public void onCheckChanged(PrinterDevice model) {
                // Only one id is stored, so ticking a printer replaces any earlier choice, and
                // unticking stores an empty string, which showPrinters treats as no selection.
                if (model.isChecked()) {
                    userSession.setPrinterCheckFood(model.getId());
                } else {
                    userSession.setPrinterCheckFood("");
                }
                selectPrinter(userSession);

            }

        });
        printerList.setAdapter(adapter);
        adapter.refresh();
    }

    private void bindListeners() {
        backButton.setOnClickListener(this::onBackClick);
        addButton.setOnClickListener(this::onAddClick);
        refreshLayout.setOnRefreshListener(() -> {
            reloadPrinters();
        });
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit restarts the delayed search rather than filtering right away.
                scheduleSearch(s.toString());
            }
        });
        clearSearchButton.setOnClickListener(this::clearSearch);
    }

    private void setupHeader() {
        titleText.setText(getResources().getString(R.string.provisional_invoice_printer));
        backButton.setVisibility(DeviceConfig.getInstance().isEnableUiPhone() ? View.VISIBLE : View.GONE);
        if (App.getInstance().isEnabled()) {
            headerLayout.setBackgroundColor(getResources().getColor(R.color.bg_home_bar));
            titleText.setTextColor(getResources().getColor(R.color.white));
            titleText.setGravity(Gravity.CENTER);
            addButton.setImageResource(R.drawable.icon_add_trang);
            backButton.setImageResource(R.drawable.back_white);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        backButton = view.findViewById(R.id.btn_icon1);
        titleText = view.findViewById(R.id.header_text);
        addButton = view.findViewById(R.id.add_item);
        headerLayout = view.findViewById(R.id.headerLayout);
        // The add button is hidden on this screen.
        addButton.setVisibility(View.GONE);
        printerList = view.findViewById(R.id.list_printer);
        refreshLayout = view.findViewById(R.id.swipe_refesh);
        loadingView = view.findViewById(R.id.loading);
        searchText = view.findViewById(R.id.text_search);
        clearSearchButton = view.findViewById(R.id.close);
        // The clear button starts hidden and is shown by searchRunnable only while the keyword is
        // non-empty.
        clearSearchButton.setVisibility(View.GONE);
        return view;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_provisionl_printer_manage;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        printerDao = PrinterDao.getInstance(activity);
        printerApi = RetrofitClients.getPosApiRetrofit().create(PosClientApi.class);
        userSession = App.getInstance().getDevice().getExtraData();
    }

    //listener
    private void onBackClick(View view) {
        activity.onBackPressFinishHidenKey(view);
    }

    private void onAddClick(View view) {
        if (permissions.printerCreate) {
            openPrinterDetail(null);
            printerViewed = false;
        } else {
            ToastUtils.showText(activity, App.getInstance().getResourceText(R.string.mess_permission));
        }

    }


    /**
     * Latest search text, written by scheduleSearch and read by searchRunnable when it finally
     * runs.
     */
    public String searchKeyword = "";

    // Filters the list once typing has paused
    protected Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            // A non-empty keyword is handed to the adapter's filter; an empty one restores the
            // full list from allPrinters.
            if (searchKeyword.length() > 0) {
                clearSearchButton.setVisibility(View.VISIBLE);
                adapter.getSearchFilter().filter(searchKeyword);
            } else {
                clearSearchButton.setVisibility(View.GONE);
                refreshVisiblePrinters();
            }
            adapter.refresh();
        }
    };

    /**
     * Cancels any pending run before posting a new one, so only the last edit within 700 ms
     * triggers a search. For example, typing "a" then "b" 300 ms apart runs the search once, 700
     * ms after "b", with keyword "ab".
     */
    protected void scheduleSearch(String s) {
        handler.removeCallbacks(searchRunnable);
        searchKeyword = s;
        handler.postDelayed(searchRunnable, 700);
    }

    private void refreshVisiblePrinters() {
        visiblePrinters.clear();
        visiblePrinters.addAll(allPrinters);
    }

    private void openPrinterDetail(PrinterDevice printer) {
        CateActivity.openPrinterDetail(activity, printer);
    }


    private void onLoadSuccess(RestDmPrinterDeviceListResponse response) {
        showPrinters(response.getData());
    }

    private void onLoadError(ApiException error) {
        // A failed fetch is shown as an empty list, with no error message.
        showPrinters(null);
    }

    /**
     * Hides the loading view, stops the pull-to-refresh spinner and replaces allPrinters; a null
     * list leaves it empty.
     */
    private void showPrinters(ArrayList models) {
        loadingView.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
        allPrinters.clear();
        if (models != null) {
            // Tick marks are synced to the stored id only when one is stored; with an empty id
            // each printer keeps the checked state it arrived with.
            if (!TextUtils.isEmpty(userSession.getPrinterCheckFood())) {
                for (PrinterDevice printer : (ArrayList<PrinterDevice>) models) {
                    if (printer.getId().equals(userSession.getPrinterCheckFood())) {
                        printer.setChecked(true);
                    } else {
                        printer.setChecked(false);
                    }
                }
            }

            allPrinters.addAll(models);
        }
        // The visible list is reset to the full set here, even when a keyword is still in the
        // search box.
        refreshVisiblePrinters();
        adapter.refresh();
    }

    private void loadPrinters() {
        loadingView.setVisibility(View.VISIBLE);
        DeviceInfo device = App.getInstance().getDevice();
        ApiRequest request = new ApiRequest();
        // Printers are fetched for the store id of the current device.
        request.execute(printerApi.getPrinterDevices(device.getStoreId()),
                response -> onLoadSuccess((RestDmPrinterDeviceListResponse) response),
                error -> onLoadError(error));
    }

    private void clearSearch(View view) {
        // Setting empty text fires the text watcher, so the normal delayed search hides the clear
        // button and restores the full list.
        searchText.setText("");
    }

    private void selectPrinter(DeviceConfig config) {
        showProgress(activity);
        DeviceInfo device = App.getInstance().getDevice();
        // The changed config is written into the shared DeviceInfo before the request, and the
        // whole device is sent to updateDevice.
        device.setExtraData(config);
        ApiRequest request = new ApiRequest();
        request.execute(App.getInstance().getCustomerApi().updateDevice(device),
                response -> onSelectSuccess((RestDmItemResponse) response),
                error -> onSelectError(error));
    }

    private void onSelectSuccess(RestDmItemResponse response) {
        dismissProgress();
        ToastUtils.showText(getContext(),"" + getResources().getString(R.string.success));
        // Saves the returned item, reinitializes the device, asks for a full sync, then refetches
        // printers so the ticks follow the saved id.
        response.getData().save(App.getInstance());
        App.getInstance().initDevice();
        Utilities.requestFullSync(activity);
        reloadPrinters();
    }

    private void onSelectError(ApiException error) {
        dismissProgress();
        ToastUtils.showText(getContext(),"" + error.getMessage());
    }
}
