package app.model.printer;

import com.norrevik.fabipda.model.sale.SaleOrder;

import json.JsonKey;

import shift.Shift;

import java.io.Serializable;

public class PrinterAction implements Serializable {
    /**
     * The id defaults to the creation time in ms, so actions built in the same millisecond share
     * an id.
     */
    @JsonKey("id_action")
    private long idAction = System.currentTimeMillis();
    @JsonKey("action")
    private String action;
    @JsonKey("shift")
    private Shift shift;
    @JsonKey("printer")
    private PrinterDevice printer;
    @JsonKey("content")
    private SaleOrder content;

    public PrinterAction(SaleOrder content, String action) {
        this.content = content;
        this.action = action;
    }

    public void setPrinter(PrinterDevice printer) {
        this.printer = printer;
    }

    /**
     * This leaves content, shift and printer null until they are set.
     */
    public PrinterAction(String action) {
        this.action = action;
    }
}
