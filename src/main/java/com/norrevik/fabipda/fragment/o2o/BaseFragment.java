/*
 * Sends a batch of incoming order documents to a dining table, either through the remote POS API
 * when Utilities.isConfigured() is true or through the local server otherwise. The fragment keeps
 * the documents in orderItems and a parallel list in detailItems, which the adapter shows. Buffet
 * items can be stripped out before sending, and single documents can be cancelled. After a send
 * succeeds, a dialog offers to go to the table; choosing it locks or fetches the table's sale and
 * opens OrderActivity. The isRequesting and isLocking flags are set before each network call and
 * cleared in its callbacks, so repeated taps do not start duplicate requests.
 */
package com.norrevik.fabipda.fragment.o2o;

import android.text.TextUtils;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.OrderActivity;
import com.norrevik.fabipda.adapter.IndexedAdapter;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.bussiness.GlobalDataManager;
import com.norrevik.fabipda.bussiness.SaleBussiness;
import com.norrevik.fabipda.bussiness.SaleProgramProcessor;
import com.norrevik.fabipda.bussiness.SaleService;
import com.norrevik.fabipda.database.PrinterDao;
import com.norrevik.fabipda.database.SaleDao;
import com.norrevik.fabipda.database.TableDao;
import com.norrevik.fabipda.dialog.BaseAlertDialog;
import com.norrevik.fabipda.dialog.HtmlAlertDialog;
import com.norrevik.fabipda.model.message.DmMessageLocalService;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.model.sale.SaleInfo;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.model.table.DiningTable;
import com.norrevik.fabipda.model.table.UserLocal;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.restful.ApiRequest;
import com.norrevik.fabipda.restful.PdaOrderApi;
import com.norrevik.fabipda.restful.PdaOrderQueryApi;
import com.norrevik.fabipda.restful.RetrofitClients;
import com.norrevik.fabipda.service.localserver.api.LocalApiManager;
import com.norrevik.fabipda.util.BroadcastSender;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.NetworkUtils;
import com.norrevik.fabipda.util.SaleHelper;
import com.norrevik.fabipda.util.ToastUtils;
import com.norrevik.fabipda.util.Utilities;

import app.device.DeviceConfig;
import app.order.model.OrderDocument;
import app.order.model.SaleDocument;
import app.pos.model.OrderInfo;
import app.order.model.OrderRequest;
import app.pos.model.PaymentDetails;
import app.pos.model.SaleResult;
import app.response.DmRevisionObjectsAltResponse;
import app.response.RestDmItemWithFlagResponse;
import app.response.RestDmSaleResponse;
import app.response.RestDmWraptDmSaleResponse;

import java.util.ArrayList;

import retrofit2.Call;

/**
 * Uses the inherited activity, tag and progress helpers. The send and removal helpers read
 * orderItems, detailItems, adapter and buffetOrderCode directly, so these must be filled before
 * those helpers are called.
 */
public class BaseFragment extends com.norrevik.fabipda.fragment.BaseFragment {
    /**
     * Option code checked against every item in removeBuffetItems; when it is null or empty,
     * nothing is removed.
     */
    protected String buffetOrderCode;
    /**
     * Incoming sale documents. Index i must match index i of detailItems because removeItemAt
     * removes both at the same position; the first entry supplies the customer phone, the customer
     * name and, on the offline path, the session order id.
     */
    protected ArrayList<SaleDocument> orderItems = new ArrayList<>();
    /**
     * Raw list kept parallel to orderItems; sendOrderOnline casts its first element to
     * OrderDocument to get the session order id.
     */
    protected ArrayList detailItems = new ArrayList();
    protected IndexedAdapter adapter;
    /**
     * Set to true just before a send request and cleared in its callbacks; while it is true,
     * sendOrderOnline and sendOrderOffline return at once.
     */
    protected boolean isRequesting;
    protected SaleDao tableDatabase;
    /**
     * Set to true by sendOrder and when the last item is removed, so the screen knows its data
     * changed.
     */
    protected boolean needReload = false;
    /**
     * Guards lockTableAndOpen against a second request while one is pending; every success and
     * error callback of both paths resets it.
     */
    private boolean isLocking = false;
    /**
     * Accumulates removed item names, each followed by a comma, for example "Soup,Tea,"; nothing
     * here clears it, so repeated removals keep appending.
     */
    protected String removedBuffetItems = "";
    protected SaleProgramProcessor saleBusiness;
    protected TableDao orderDao;

    /**
     * Builds a new sale bound to the table's id, area and source, with sale type "OTS"; the caller
     * stamps it and adds the name.
     */
    private SaleOrder createSaleFromTable(DiningTable table) {
        SaleOrder sale = SaleOrder.create();
        sale.setTableId(table.getTableId());
        sale.setAreaId(table.getAreaId());
        sale.setSaleType("OTS");

        sale.setSourceDeli(table.getSourceId());
        return sale;
    }

    /**
     * For each document, removes the items that GlobalDataManager.containsOption reports as
     * belonging to buffetOrderCode, and records their names for showBuffetRemoveDialog. The outer
     * loop walks a copy of orderItems, while removal happens in the documents' own item lists.
     */
    protected void removeBuffetItems() {
        DebugLog.logDebug(tag, "remove bufet order " + buffetOrderCode);
        if (!TextUtils.isEmpty(buffetOrderCode)) {
            ArrayList saleDocuments = new ArrayList(orderItems);
            GlobalDataManager netBussiness = App.getInstance().getNetBussiness();
            for (SaleDocument doc : (ArrayList<SaleDocument>)saleDocuments) {
                // iterate over a copy so items can be removed from the document
                ArrayList<DmSaleDetail> items = new ArrayList<>(doc.getItems());
                for (DmSaleDetail item : items) {
                    // For example, if "Soup" and "Tea" both match the code, removedBuffetItems
                    // becomes "Soup,Tea," and both leave their document.
                    if (netBussiness.containsOption(item.getItemId(), buffetOrderCode)) {
                        removedBuffetItems += item.getItemName() + ",";
                        doc.getItems().remove(item);
                    }
                }
            }
        }
    }

    /**
     * Does nothing when no buffet item was removed. Otherwise it shows a single-button notice
     * whose text is the buffet_o2o_remove string with the numbered list substituted in.
     */
    protected void showBuffetRemoveDialog() {
        if (TextUtils.isEmpty(removedBuffetItems)) {
            return;
        }
        HtmlAlertDialog dialog = new HtmlAlertDialog(activity) {

            @Override
            public String getHeaderText() {
                return activity.getString(R.string.thongbao);
            }

            @Override
            public String getMessage() {
                String items = buildRemovedItemsHtml();
                // The numbered list is wrapped in red font and line breaks, then substituted for
                // the literal "[#buffet]" token in the resource text.
                String buffet = "<br><font color=\"red\">" + items + "</font><br>";
                String message = "\n" + activity.getString(R.string.buffet_o2o_remove);
                return message.replace("[#buffet]", buffet);

            }

            @Override
            public void onCancel() {
                dismiss();
            }

            @Override
            public void onOk() {
                dismiss();
            }

        };
        dialog.setOkText(R.string.btn_xacnhan);
        // With only one button, both callbacks just close the dialog.
        dialog.setSingleButtonMode();
        dialog.show();
    }


    /**
     * Marks the document as cancelled with reason "NOT_AVAILABLE" and sends it alone through
     * replaceOrders. On success the row at index is removed, so index must still point at the same
     * row when the reply arrives.
     */
    protected void cancelItem(OrderDocument orderDocument, final int index) {
        orderDocument.setReasonCanceled("NOT_AVAILABLE");
        ArrayList list = new ArrayList();
        list.add(orderDocument);
        DmRevisionObjectsAltResponse response = new DmRevisionObjectsAltResponse();
        response.setData(list);
        showProgress(activity);
        // The reply body is not read; only success or failure decides the next step.
        new ApiRequest().execute(App.getInstance().getPosApi().replaceOrders(response), resp -> {
                    onDeleteItemSuccess(index, (DmRevisionObjectsAltResponse) resp);
                },
                error -> {
                    onDeleteItemError(error);
                });
    }

    /**
     * Removes the row through removeItemAt, which may close the screen if this was the last
     * document.
     */
    private void onDeleteItemSuccess(int index, DmRevisionObjectsAltResponse response) {
        dismissProgress();
        ToastUtils.showTextToast(activity, App.getInstance().getResourceText(R.string.success));
        removeItemAt(index);
    }

    private void onDeleteItemError(ApiException error) {
        dismissProgress();
        error.printStackTrace();
        ToastUtils.showTextToast(activity, error.getErrorMessage());
    }

    /**
     * Marks the screen for reload before dispatching; a configured device uses the remote API, any
     * other device uses the local server. It is reached from onSendSuccess and from the table
     * chooser.
     */
    protected void sendOrder(DiningTable table) {
        needReload = true;
        if (Utilities.isConfigured()) {
            sendOrderOnline(table);
        } else {
            sendOrderOffline(table);
        }
    }

    /**
     * Converts every order document to an OrderDocument, marks each as "confirmed"/"CONFIRMED" and
     * posts them together through createSales. Only when that succeeds does onSendSuccess call
     * sendOrder, so the table update always follows confirmation; on error nothing is sent to the
     * table.
     */
    protected void confirmAndSend(DiningTable table) {
        showProgress(activity);
        ApiRequest req = new ApiRequest();
        ArrayList<OrderDocument> orders = new ArrayList<>();
        for (SaleDocument saleDocument : (ArrayList<SaleDocument>) orderItems) {
            orders.add(SaleHelper.convertToOrder(saleDocument));
        }
        for (OrderDocument orderDocument : orders) {
            orderDocument.setOrderState("confirmed");
            orderDocument.setStatus("CONFIRMED");
        }

        DmRevisionObjectsAltResponse response = new DmRevisionObjectsAltResponse();
        response.setData(orders);
        req.execute(App.getInstance().getPosApi().createSales(response), resp -> {
                    onSendSuccess(table, (DmRevisionObjectsAltResponse) resp);
                },
                error -> {
                    onSendError(error);
                });
    }

    private void onSendSuccess(DiningTable table, DmRevisionObjectsAltResponse response) {
        dismissProgress();
        ToastUtils.showTextToast(activity, App.getInstance().getString(R.string.success));
        sendOrder(table);
    }

    private void onSendError(ApiException error) {
        dismissProgress();
        ToastUtils.showTextToast(activity, error.getErrorMessage());
    }

    /**
     * Flattens the items of all documents into one list, stamps each with the sale's tran id and
     * applies discounts through SaleBussiness.forSale. The customer from the first document is
     * copied into the sale's extra data. orderItems must not be empty, because get(0) throws
     * IndexOutOfBoundsException on an empty list.
     */
    protected OrderRequest buildUpdateRequest(SaleOrder sale) {
        ArrayList<DmSaleDetail> saleItems = new ArrayList<>();
        String customerPhone = ((SaleDocument) orderItems.get(0)).getMembershipPhoneNumber();
        String customerName = ((SaleDocument) orderItems.get(0)).getMembershipName();
        for (SaleDocument document : (ArrayList<SaleDocument>) orderItems) {
            // addAll copies references, so setTranId and addDiscount below also change the items
            // held inside orderItems.
            saleItems.addAll(document.getItems());
        }
        SaleBussiness business = SaleBussiness.forSale(sale);
        for (DmSaleDetail dmSaleDetail : saleItems) {
            dmSaleDetail.setTranId(sale.getTranId());
            business.addDiscount(dmSaleDetail);
        }

        SaleInfo saleInfo = sale.getExtraData();
        saleInfo.setCustomerPhone(customerPhone);
        saleInfo.setCustomerName(customerName);
        OrderRequest request = new OrderRequest();
        // The same command string is used by sendOrderOffline, although each path sends through a
        // different API method.
        request.setCommand("UPDATE_SALE_O2O_V2");
        request.setSale(sale);
        request.setSaleChange(saleItems);
        request.setPrinterList(PrinterDao.getInstance(activity).loadPrinters());
        return request;
    }

    /**
     * On the remote path it asks lockOrdersList to lock the sale, identified by area, table and
     * tran id with OrderInfo.SOURCE. On the local path it requests the full sale detail by tran
     * id. Either result opens OrderActivity, or reports that another holder has the table.
     */
    protected void lockTableAndOpen(SaleOrder sale, DiningTable table) {
        if (Utilities.isConfigured()) {
            if (isLocking) {
                return;
            }
            PdaOrderQueryApi orderApi = RetrofitClients.getPosApiRetrofit().create(PdaOrderQueryApi.class);
            ApiRequest apiRequest = new ApiRequest();
            OrderInfo orderInfo = new OrderInfo();
            orderInfo.setAreaId(sale.getAreaId());
            orderInfo.setTableId(sale.getTableId());
            orderInfo.setTranId(sale.getTranId());
            orderInfo.setSource(OrderInfo.SOURCE);
            showProgress(activity);
            // The flag is set only after the guard check, so the first call proceeds and later
            // calls return until a callback clears it.
            isLocking = true;
            apiRequest.execute(orderApi.lockOrdersList(orderInfo),
                    response -> {
                        onLockTableResult(table, (RestDmItemWithFlagResponse) response);
                    },
                    error -> {
                        onLockTableError(error);
                    });
        } else {
            if (isLocking) {
                return;
            }

            DmMessageLocalService messageLocalService = new DmMessageLocalService();
            messageLocalService.setCommand(DmMessageLocalService.GET_SALE_FUL_DETAIL);
            messageLocalService.setParam(sale.getTranId());
            showProgress(activity);
            isLocking = true;
            App.getInstance().getLocalServerApi().send(messageLocalService, new LocalApiManager.ResponseCallback() {
                @Override
                public void onError(ApiException error) {
                    isLocking = false;
                    dismissProgress();
                    DebugLog.logDebug(tag, "Err " + error.getMessage());
                    String message = activity.getString(R.string.error_network);
                    DeviceConfig deviceConfig = App.getInstance().getDevice().getDeviceConfig();
                    // Produces text such as "<error_network> <reason>\nmyIp: <device addresses> -
                    // Pos Server   (<configured ip>)", so the user can compare the device address
                    // with the server's.
                    message += " " + error.getErrorMessage() + "\nmyIp: " + NetworkUtils.getLocalAddresses(true) + " - Pos Server   (" + deviceConfig.getIpAddress() + ")";
                    ToastUtils.showTextToast(App.getInstance(), message);
                    Utilities.showConnectionError(activity);
                }

                @Override
                public void onSuccess(DmMessageLocalService message) {
                    isLocking = false;
                    dismissProgress();
                    if (message.isSuccess()) {
                        SaleOrder sale = message.parseSale();
                        openLocalOrder(sale, message, table);

                    } else {
                        // A lock-replaced reply carries the client that holds the table, which
                        // handleTableBusy inspects; any other failure only shows the reply data.
                        if (message.isLockReplaced()) {
                            UserLocal userLocal = message.parseUserClient();
                            handleTableBusy(userLocal, sale, table);
                        } else {
                            ToastUtils.showMessageToast(message.getData().toString());
                        }
                    }
                }
            });
        }
    }

    /**
     * Opens the order when the reply has valid data. Otherwise it names the current holder by
     * replacing "#name" with the order's display name. The activity is finished in both branches.
     */
    private void onLockTableResult(DiningTable table, RestDmItemWithFlagResponse response) {
        isLocking = false;
        dismissProgress();
        if (response.hasValidData()) {
            openLockedOrder(response.getData(), table);
        } else {
            ToastUtils.showMessageToast(App.getInstance().getResourceText(R.string.pos_o2o_lock).replace("#name", response.getData().getOrder().getDisplayName()));
            activity.finish();
        }
    }

    /**
     * A failed lock request also closes the activity after showing the error.
     */
    private void onLockTableError(ApiException error) {
        isLocking = false;
        dismissProgress();
        ToastUtils.showMessageToast(error.getErrorMessage());
        activity.finish();
    }

    /**
     * When the lock belongs to this same device it force-locks at once without asking. Otherwise
     * it asks for confirmation, naming the other device in place of "#name"; only OK force-locks,
     * and Cancel leaves the table alone.
     */
    private void handleTableBusy(UserLocal userLocal, SaleOrder sale, DiningTable table) {
        String message = App.getInstance().getResourceText(R.string.message_table).replace("#name", userLocal.getDeviceLabel());
        if (userLocal.isOwnDevice()) {
            forceLockTable(sale, table);
        } else {
            new BaseAlertDialog(activity) {
                @Override
                public String getHeaderText() {
                    return null;
                }

                @Override
                public String getMessageText() {
                    return message;
                }

                @Override
                public void onCancel() {
                    dismiss();
                }

                @Override
                public void onOk() {
                    forceLockTable(sale, table);
                    dismiss();
                }
            }.show();

        }
    }

    /**
     * Uses the holder's revision as the sale's local revision and rebinds the sale to the chosen
     * table's area and table. It then closes this screen and starts OrderActivity; finish only
     * schedules closing, so activity still serves as the launch context.
     */
    private void openLocalOrder(SaleOrder sale, DmMessageLocalService message, DiningTable table) {
        sale.setRevLocal(message.getUserClient().getRevision());
        sale.setAreaId(table.getAreaId());
        sale.setTableId(table.getTableId());
        activity.finish();
        OrderActivity.start(activity, sale);
        // Clearing detailItems drops the sent documents, since they now belong to the opened sale.
        detailItems.clear();
    }

    /**
     * Takes the sale and its revision from the lock reply, then rebinds it to the chosen table
     * before opening it.
     */
    private void openLockedOrder(SaleResult response, DiningTable table) {
        SaleOrder sale = response.getSale();
        sale.setAreaId(table.getAreaId());
        sale.setTableId(table.getTableId());
        sale.setRevLocal(response.getOrder().getRevision());
        activity.finish();
        // chuyen sang trang order
        OrderActivity.start(activity, sale);
    }

    /**
     * Builds and stamps a new sale for the table, named "<table> - <area>" (for example "T5 -
     * Garden"). It then wraps the sale with the merged items, the customer details and the session
     * order id, and posts it through createSalesOrder. The returned order goes to
     * showGoTableDialog with an empty event text.
     */
    private void sendOrderOnline(DiningTable table) {
        if (isRequesting) {
            return;
        }
        SaleOrder sale = createSaleFromTable(table);
        sale.setTableName(table.getTableName() + " - " + table.getAreaName());
        SaleService.stampSale(sale);
        OrderRequest updateSaleRequest = buildUpdateRequest(sale);
        String customerPhone = ((SaleDocument) orderItems.get(0)).getMembershipPhoneNumber();
        String customerName = ((SaleDocument) orderItems.get(0)).getMembershipName();
        PaymentDetails paymentDetails = new PaymentDetails();
        paymentDetails.setCustomerName(customerName);
        paymentDetails.setCustomerPhone(customerPhone);
        updateSaleRequest.setExtraData(paymentDetails);
        // The new sale is sent with local revision 0; buildUpdateRequest already holds this same
        // sale object.
        sale.setRevLocal(0L);
        updateSaleRequest.setSale(sale);
        // The first element of detailItems must be an OrderDocument, or the cast throws
        // ClassCastException.
        updateSaleRequest.setSessionOrder(((OrderDocument) detailItems.get(0)).getDocumentId());
        PdaOrderQueryApi orderApi = RetrofitClients.getPosApiRetrofit().create(PdaOrderQueryApi.class);
        ApiRequest updateRequest = new ApiRequest();
        Call call = orderApi.createSalesOrder(updateSaleRequest);
        showProgress(activity);
        isRequesting = true;
        updateRequest.execute(call,
                response -> {
                    onUpdateSaleResult(table, (RestDmWraptDmSaleResponse) response);
                },
                error -> {
                    onUpdateSaleError(error);
                });
    }

    /**
     * When the reply has no data, only the progress indicator is closed and no dialog appears.
     */
    private void onUpdateSaleResult(DiningTable table, RestDmWraptDmSaleResponse response) {
        isRequesting = false;
        dismissProgress();
        if (response.getData() != null) {
            showGoTableDialog(response.getData().getOrder(), "", table);
        }
    }

    private void onUpdateSaleError(ApiException error) {
        isRequesting = false;
        dismissProgress();
        ToastUtils.showMessageToast(error.getErrorMessage());
    }

    /**
     * Asks the local server to take the lock for this tran id. A successful reply opens the order
     * as in the normal path, and an unsuccessful one only closes the progress indicator. isLocking
     * is not touched here.
     */
    private void forceLockTable(SaleOrder sale, DiningTable table) {
        DmMessageLocalService messageLocalService = new DmMessageLocalService();
        messageLocalService.setCommand(DmMessageLocalService.FORCE_LOCK);
        messageLocalService.setParam(sale.getTranId());
        showProgress(activity);
        App.getInstance().getLocalServerApi().send(messageLocalService, new LocalApiManager.ResponseCallback() {
            @Override
            public void onError(ApiException error) {
                dismissProgress();
                DebugLog.logDebug(tag, "Err " + error.getMessage());
                String message = activity.getString(R.string.error_network);
                DeviceConfig deviceConfig = App.getInstance().getDevice().getDeviceConfig();
                message += " " + error.getErrorMessage() + "\nmyIp: " + NetworkUtils.getLocalAddresses(true) + " - Pos Server   (" + deviceConfig.getIpAddress() + ")";
                ToastUtils.showTextToast(App.getInstance(), message);
                Utilities.showConnectionError(activity);
            }

            @Override
            public void onSuccess(DmMessageLocalService message) {
                DebugLog.logDebug(tag, "foceLockTable local " + message.isSuccess() + "/ " + message);
                if (message.isSuccess()) {
                    openLocalOrder(message.parseSale(), message, table);
                }
                dismissProgress();
            }
        });
    }

    /**
     * The reply's extra text becomes the highlighted event text in the go-table dialog.
     * detailItems is cleared only when data is present.
     */
    private void onUpdateOfflineResult(DiningTable table, RestDmSaleResponse response) {
        dismissProgress();
        if (response.getData() != null) {
            isRequesting = false;
            detailItems.clear();
            showGoTableDialog(response.getData(), response.getExtra(),table);
        } else {
            showErrorDialog(String.valueOf(response.getData()));
        }
    }

    /**
     * Shows the network error with the exception's message and the shared connection-error screen,
     * and re-enables sending.
     */
    private void onOfflineUpdateError(ApiException error) {
        isRequesting = false;
        dismissProgress();
        DebugLog.logDebug(tag, "Err " + error.getMessage());
        String message = getString(R.string.error_network);
        ToastUtils.showTextToast(activity, message + " " + error.getMessage());
        Utilities.showConnectionError(activity);
    }

    /**
     * Shows a notice that cannot be dismissed by back press and has a single button; both
     * callbacks finish the activity after closing.
     */
    private void showErrorDialog(String message) {
        BaseAlertDialog dialog = new BaseAlertDialog(activity) {
            @Override
            public String getHeaderText() {
                return activity.getString(R.string.thongbao);
            }

            @Override
            public String getMessageText() {
                return message;
            }

            @Override
            public void onCancel() {
                activity.finish();
                dismiss();
            }

            @Override
            public void onOk() {
                activity.finish();
                dismiss();
            }
        };
        dialog.setOkText(R.string.btn_ok);
        dialog.setCancelable(false);
        dialog.hideCancelButton();
        dialog.show();

    }

    /**
     * Turns the comma list into numbered HTML lines. String.split drops trailing empty strings, so
     * "Soup,Tea," gives two entries and becomes "1. Soup<br>2. Tea<br>".
     */
    private String buildRemovedItemsHtml() {
        String[] items = removedBuffetItems.split(",");
        String itemsString = "";
        int index = 1;
        for (String item : items) {
            itemsString += index + ". " + item + "<br>";
            index++;
        }
        return itemsString;
    }

    /**
     * Confirms the update using o2o_update, with "#name" replaced by the table name. When event is
     * not empty, buffet_o2o_remove is appended and its "#buffet" token is replaced with the event
     * text in red. The dialog cannot be cancelled by touch or back press, and both buttons send
     * the secondary-action broadcast. OK locks and opens the sale, while Cancel closes the
     * activity.
     */
    protected void showGoTableDialog(SaleOrder sale, String event,DiningTable table) {
        HtmlAlertDialog dialog = new HtmlAlertDialog(activity) {

            @Override
            public String getHeaderText() {
                return activity.getString(R.string.thongbao);
            }

            @Override
            public String getMessage() {
                String updateNotify = activity.getString(R.string.o2o_update);
                updateNotify = updateNotify.replace("#name", table.getTableName());
                if (!TextUtils.isEmpty(event)) {
                    String buffet = "<br> <font color=\"red\">" + event + "</font>";
                    updateNotify = (updateNotify + "\n" + activity.getString(R.string.buffet_o2o_remove)).replace("#buffet", buffet);
                }
                return updateNotify;

            }

            @Override
            public void onCancel() {
                BroadcastSender.sendSecondaryAction();
                activity.finish();
                dismiss();
            }

            @Override
            public void onOk() {
                BroadcastSender.sendSecondaryAction();
                lockTableAndOpen(sale, table);
                dismiss();
            }

        };
        dialog.setOkText(R.string.go_table);
        dialog.setCancelText(R.string.ext_o2o);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Removes the same position from both parallel lists, for example going from size 3 to size 2
     * after removing index 1. When only one entry remains, it clears both lists, flags a reload,
     * leaves the screen and broadcasts the secondary action instead.
     */
    protected void removeItemAt(int index) {
        if (orderItems.size() > 1) {
            orderItems.remove(index);
            detailItems.remove(index);
            adapter.refresh();
        } else {
            orderItems.clear();
            detailItems.clear();
            adapter.refresh();
            needReload = true;
            leaveScreen();
            BroadcastSender.sendSecondaryAction();
        }
    }

    /**
     * Shows a table picker, and the picked table goes straight into sendOrder.
     */
    protected void showTableChooser(ArrayList tableForOrders) {
        PickTableFragment fragment = PickTableFragment.newInstance(tableForOrders, new PickTableFragment.OnTablePickedListener() {
            @Override
            public void onTablePicked(DiningTable table) {
                sendOrderAfterChoose(table);
            }
        });
        fragment.show(activity.getSupportFragmentManager(), tag);
    }

    private void sendOrderAfterChoose(DiningTable table) {
        sendOrder(table);
    }

    /**
     * Sends a "PROCESS_O2O_ORDER" message to the local server with the request's table name as its
     * data.
     */
    protected void processO2oOrder(OrderRequest order) {
        LocalApiManager localApi = App.getInstance().getLocalServerApi();
        DmMessageLocalService messageLocalService = new DmMessageLocalService();
        messageLocalService.setCommand("PROCESS_O2O_ORDER");
        messageLocalService.setData(order.getTableName());
        localApi.send(messageLocalService, new LocalApiManager.ResponseCallback() {
            @Override
            public void onError(ApiException error) {

            }

            @Override
            public void onSuccess(DmMessageLocalService message) {

            }
        });
    }

    /**
     * Sends the merged items of all documents to the local server keyed by the table id, without
     * building a sale or stamping items. The first document supplies the session order id and the
     * customer details; with no documents these stay empty strings. The reply is handled by
     * onUpdateOfflineResult.
     */
    private void sendOrderOffline(DiningTable table) {
        if (isRequesting) {
            return;
        }
        ArrayList<DmSaleDetail> saleItems = new ArrayList<>();
        for (SaleDocument document : (ArrayList<SaleDocument>) orderItems) {
            saleItems.addAll(document.getItems());
        }
        ArrayList printers = PrinterDao.getInstance(activity).loadPrinters();
        String customerPhone = "";
        String customerName = "";
        String orderCode = "";
        if (orderItems.size() > 0) {
            orderCode = ((SaleDocument) orderItems.get(0)).getDocumentId();
            customerPhone = ((SaleDocument) orderItems.get(0)).getMembershipPhoneNumber();
            customerName = ((SaleDocument) orderItems.get(0)).getMembershipName();
        }
        // The table id alone tells the local server which table's sale to update.
        String param = table.getTableId();
        PdaOrderApi orderApi;
        orderApi = RetrofitClients.getLocalRetrofit().create(PdaOrderApi.class);
        OrderRequest request = new OrderRequest();
        request.setCommand("UPDATE_SALE_O2O_V2");
        request.setParam(param);
        request.setSaleChange(saleItems);
        request.setPrinterList(printers);
        request.setSessionOrder(orderCode);
        PaymentDetails paymentDetails = new PaymentDetails();
        paymentDetails.setCustomerPhone(customerPhone);
        paymentDetails.setCustomerName(customerName);
        request.setExtraData(paymentDetails);
        // createO2oOrder goes through the local Retrofit client, unlike the remote client used on
        // the online path.
        Call call = orderApi.createO2oOrder(request);
        ApiRequest updateRequest = new ApiRequest();
        showProgress(activity);
        isRequesting = true;
        updateRequest.execute(call,
                response -> {
                    onUpdateOfflineResult(table, (RestDmSaleResponse) response);
                },
                error -> {
                    onOfflineUpdateError(error);
                });
    }
}
