/*
 * Bundles what a sale call sends: the sale and its worked-out version, a command and parameter,
 * session, client user, changed details, payments, payment extras and printers. Callers fill it
 * through setters before it is serialized with Gson. getOrder chooses between the two sale
 * objects.
 */
package app.pos.model;

import com.google.gson.annotations.SerializedName;

import app.model.printer.PrinterDevice;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.model.sale.PaymentDetail;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.model.table.UserLocal;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * SaleOrder, sale_logic, command, param, session_order, payments and extra_data stay null until set.
 */
public class SaleRequest implements Serializable {
    @SerializedName("sale")
    private SaleOrder sale;
    @SerializedName("sale_logic")
    private SaleOrder saleLogic;

    @SerializedName("command")
    private String command;
    @SerializedName("param")
    private String param;
    @SerializedName("session_order")
    private String sessionOrder;
    @SerializedName("user_client")
    private UserLocal userClient;
    @SerializedName("sale_change")
    private ArrayList<DmSaleDetail> saleChange;
    @SerializedName("payments")
    private ArrayList<PaymentDetail> payments;
    @SerializedName("extra_data")
    private PaymentDetails extraData;
    @SerializedName("printer_list")
    private ArrayList<PrinterDevice> printerList;
    @SerializedName("is_print_label")
    private boolean printLabel;

    /**
     * The changed-detail list, client user and printer list start non-null and empty, and label
     * printing starts on. Fields that are never set stay null, and Gson skips null fields by
     * default.
     */
    public SaleRequest() {
        saleChange = new ArrayList<>();
        userClient = new UserLocal();
        printLabel = true;
        printerList = new ArrayList<>();
    }


    public SaleOrder getSale() {
        return sale;
    }

    public SaleOrder getSaleLogic() {
        return saleLogic;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setExtraData(PaymentDetails extraData) {
        this.extraData = extraData;
    }

    public void setParam(String param) {
        this.param = param;
    }

    /**
     * The payment list is stored as given, not copied, so later changes to the caller's list show
     * up here.
     */
    public void setPayments(ArrayList payments) {
        this.payments = payments;
    }

    public void setPrinterList(ArrayList printerList) {
        this.printerList = printerList;
    }

    public void setSale(SaleOrder sale) {
        this.sale = sale;
    }

    public void setSaleLogic(SaleOrder saleLogic) {
        this.saleLogic = saleLogic;
    }

    /**
     * Replaces the empty list made by the constructor; passing null leaves the field null.
     */
    public void setSaleChange(ArrayList saleChange) {
        this.saleChange = saleChange;
    }

    public void setSessionOrder(String sessionOrder) {
        this.sessionOrder = sessionOrder;
    }

    public UserLocal getUserClient() {
        return userClient;
    }

    public ArrayList getPrinterList() {
        return printerList;
    }

    /**
     * The sale the server worked out, or the one sent when none came back.
     */
    public SaleOrder getOrder() {
        return saleLogic != null ? saleLogic : sale;
    }
}
