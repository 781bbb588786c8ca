/*
 * Serializable printer job record whose fields map to JSON keys through Gson annotations, with an
 * id set to the creation time in milliseconds. One constructor takes a sale order and an action
 * and the other only an action, and the target printer is attached afterwards through setPrinter.
 */
package app.model.printer;

import com.norrevik.fabipda.model.sale.SaleOrder;

import com.google.gson.annotations.SerializedName;

import shift.Shift;

import java.io.Serializable;

public class PrinterAction implements Serializable {
    @SerializedName("id_action")
    private long idAction = System.currentTimeMillis();
    @SerializedName("action")
    private String action;
    @SerializedName("shift")
    private Shift shift;
    @SerializedName("printer")
    private PrinterDevice printer;
    @SerializedName("content")
    private SaleOrder content;

    public PrinterAction(SaleOrder content, String action) {
        this.content = content;
        this.action = action;
    }

    public void setPrinter(PrinterDevice printer) {
        this.printer = printer;
    }

    public PrinterAction(String action) {
        this.action = action;
    }
}
