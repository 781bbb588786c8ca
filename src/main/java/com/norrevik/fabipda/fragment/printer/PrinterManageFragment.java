/*
 * Lists the printers saved in the local PrinterDao and lets the user open, add, delete or
 * test-print each one. onCreate builds the DAO and Retrofit API, onCreateView finds the views, and
 * onViewCreated wires clicks, builds the adapter over the shared printers list, styles the header
 * and loads data; onResume reloads again. Deleting goes through a confirm dialog and a permission
 * check to a server call, and only a successful reply removes the printer from the list and the
 * DAO. Test prints go either to the local server or to SynService, depending on device type and
 * printer flags.
 */
package com.norrevik.fabipda.fragment.printer;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.PrinterAdapter;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.CateActivity;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.database.PrinterDao;
import com.norrevik.fabipda.dialog.BaseAlertDialog;
import com.norrevik.fabipda.fragment.BaseFragment;
import com.norrevik.fabipda.model.message.DmMessageLocalService;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.restful.ApiRequest;
import com.norrevik.fabipda.restful.PosClientApi;
import com.norrevik.fabipda.restful.RetrofitClients;
import com.norrevik.fabipda.service.SynService;
import com.norrevik.fabipda.service.localserver.api.LocalApiManager;
import com.norrevik.fabipda.util.ToastUtils;
import app.device.DeviceConfig;
import holder.PrinterHolder;
import app.model.printer.PrinterDevice;
import app.response.RestDmPrinterDeviceResponse;

import java.util.ArrayList;

public class PrinterManageFragment extends BaseFragment {
    /**
     * The same list instance is passed to PrinterAdapter, so reloads clear and refill it in place
     * instead of assigning a new list, keeping the adapter bound to current data.
     */
    private ArrayList printers = new ArrayList();
    private PrinterDao printerDao;
    private PosClientApi printerApi;

    private PrinterAdapter adapter;

    private RecyclerView printerList;

    private ImageView backButton;
    private TextView titleText;
    private ImageView addButton;
    private View headerLayout;

    private View historyView;

    private boolean printerViewed = false;

    public static PrinterManageFragment newInstance() {
        PrinterManageFragment newFragment = new PrinterManageFragment();
        return newFragment;
    }

    /**
     * Copies every printer from the local PrinterDao into the shared list and redraws; it calls
     * adapter.refresh, so it can only run after setupPrinterList has created the adapter.
     */
    private void reloadPrinters() {
        printers.clear();
        ArrayList models = printerDao.getPrinters();
        printers.addAll(models);
        adapter.refresh();
    }

    private void showDeleteDialog(PrinterDevice printer) {
        final BaseAlertDialog dialog = new BaseAlertDialog(activity) {
            @Override
            public void onOk() {
                // Permission is checked at confirm time; without POS_PRINTER.DELETE a toast is
                // shown and the dialog stays open because dismiss is skipped.
                if(App.getInstance().getConfigManager().hasPermission("POS_PRINTER.DELETE")){
                    PrinterManageFragment.this.deletePrinter(printer);
                    dismiss();
                } else{
                    ToastUtils.showText(PrinterManageFragment.this.activity,App.getInstance().getResourceText(R.string.mess_permission));
                }

            }

            @Override
            public void onCancel() {
                dismiss();
            }

            @Override
            public String getMessageText() {
                return App.getInstance().getResourceText(R.string.delete_printer);
            }

            @Override
            public String getHeaderText() {
                return null;
            }

        };
        dialog.show();
    }

    private void openPrinterDetail(PrinterDevice printer){
        CateActivity.openPrinterDetail(activity, printer);
    }

    /**
     * Wraps the printer in a one-element list as the data of a PRINT_TEST message for the local
     * server; the progress indicator opened here is closed in both callbacks.
     */
    private void sendTestPrint(PrinterDevice printer) {
        LocalApiManager api = App.getInstance().getLocalServerApi();
        DmMessageLocalService message = new DmMessageLocalService();
        message.setType(DmMessageLocalService.PRINT_TEST);
        ArrayList list = new ArrayList<>();
        list.add(printer);
        message.setData(list);

        showProgress(activity);
        api.send(message, new LocalApiManager.ResponseCallback() {
            @Override
            public void onError(ApiException e) {
                dismissProgress();
                ToastUtils.showText(activity, e.getErrorMessage());
            }

            @Override
            public void onSuccess(DmMessageLocalService responseObj) {
                dismissProgress();
                if (responseObj.isSuccess()) {
                    ToastUtils.showResource(App.getInstance(), R.string.call_api_printest);
                } else {
                    // A reply that arrives but reports failure shows the server's message with a
                    // fixed suffix, kept apart from transport errors handled in onError.
                    ToastUtils.showText(activity, responseObj.getMessage() + " M_M");
                }
            }
        });
    }

    /**
     * Only asks the server to delete by printer id; the in-memory list and the local DAO row stay
     * untouched until onDeleteSuccess runs.
     */
    private void deletePrinter(final PrinterDevice printer) {
        showProgress(activity);
        ApiRequest request = new ApiRequest();
        request.execute(printerApi.deletePrinterDevice(printer.getId()),
                response -> onDeleteSuccess(printer, (RestDmPrinterDeviceResponse) response),
                error -> onDeleteError(error));
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: listeners and header need the views found in onCreateView, and
        // reloadPrinters needs the adapter built by setupPrinterList.
        bindListeners();
        setupPrinterList();
        setupHeader();
        reloadPrinters();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads from the DAO each time the fragment comes back to the foreground, so printers
        // stored in the DAO while another screen was shown appear in the list.
        reloadPrinters();
    }

    private void setupPrinterList() {
        printerList.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        adapter = new PrinterAdapter(activity, printers, new PrinterHolder.Listener() {
            @Override
            public void onDelete(PrinterDevice model) {
                showDeleteDialog(model);
            }

            @Override
            public void onOpen(PrinterDevice model) {
                // Opening a printer requires POS_PRINTER.VIEW; a denial only shows a toast.
                if(App.getInstance().getConfigManager().hasPermission("POS_PRINTER.VIEW")){
                    openPrinterDetail(model);
                    printerViewed = true;
                } else{
                    ToastUtils.showMessage(R.string.mess_permission);
                }

            }

            @Override
            public void onTestPrint(PrinterDevice printer) {
                // Device type 2 sends LAN test prints through the local server
                if (DeviceConfig.getInstance().getDeviceTypeLocal() == 2
                        && printer.isLanPrinter()
                        && !printer.isDirectPrint()) {
                    sendTestPrint(printer);
                } else {
                    // Every other case, including a LAN printer flagged for direct print or any
                    // printer on other device types, goes through SynService from this device.
                    SynService.printTest(activity, printer);
                }
            }
        });
        printerList.setAdapter(adapter);
        adapter.refresh();
    }

    private void bindListeners() {
        backButton.setOnClickListener(this::onBackClick);
        addButton.setOnClickListener(this::onAddClick);
    }

    private void setupHeader() {
        titleText.setText(getResources().getString(R.string.cau_hinh_mayin));
        // The back button is shown only in phone UI mode; otherwise it is removed with GONE so it
        // takes no space.
        backButton.setVisibility(DeviceConfig.getInstance().isEnableUiPhone()?View.VISIBLE:View.GONE);
        // When App.isEnabled is true the header switches to the home bar colour with white text
        // and white icons; otherwise the layout's own styling stays.
        if(App.getInstance().isEnabled()){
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
        // Every view field is assigned here, before onViewCreated uses them; the add button is
        // forced visible and the order history view hidden.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        backButton = view.findViewById(R.id.btn_icon1);
        titleText = view.findViewById(R.id.header_text);
        addButton = view.findViewById(R.id.add_item);
        headerLayout = view.findViewById(R.id.headerLayout);
        addButton.setVisibility(View.VISIBLE);
        printerList = view.findViewById(R.id.list_printer);
        historyView = view.findViewById(R.id.order_history);
        historyView.setVisibility(View.GONE);
        return view;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_printer_manage;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The DAO and API client are created before any view exists, because the first reload in
        // onViewCreated reads from printerDao.
        printerDao = PrinterDao.getInstance(activity);
        printerApi = RetrofitClients.getPosApiRetrofit().create(PosClientApi.class);
    }

    //call api
    private void onDeleteSuccess(PrinterDevice printer, RestDmPrinterDeviceResponse response) {
        dismissProgress();
        // The list removal depends on the stored object matching this printer, while the DAO
        // delete goes by id; the response body is not read.
        printers.remove(printer);
        printerDao.deleteByDeviceId(printer.getId());
        adapter.refresh();
        ToastUtils.showText(activity, App.getInstance().getResourceText(R.string.success));
    }

    private void onDeleteError(ApiException error) {
        dismissProgress();
        // Joins the localized network error text and the API error message with ": ", so the toast
        // reads as the network error text followed by the API message.
        String message = App.getInstance().getResourceText(R.string.error_network) + ": " + error.getErrorMessage();
        ToastUtils.showText(activity, message);
    }

    //listener
    private void onBackClick(View view) {
        activity.onBackPressFinishHidenKey(view);
    }
    private void onAddClick(View view) {
        // Passing null opens the detail screen with no printer, under the create permission;
        // without POS_PRINTER.CREATE the click does nothing, with no toast.
        if(App.getInstance().getConfigManager().hasPermission("POS_PRINTER.CREATE")){
            openPrinterDetail(null);
            printerViewed = false;
        }

    }
}
