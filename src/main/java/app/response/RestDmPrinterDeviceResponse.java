/*
 * Carries one PrinterDevice under "data". No getter is declared, so it appears in the toString
 * text next to the error.
 */
package app.response;

import app.model.printer.PrinterDevice;
import com.google.gson.annotations.SerializedName;

public class RestDmPrinterDeviceResponse extends BaseResponse {
    @SerializedName("data")
    private PrinterDevice data;


    @Override
    public String toString() {
        return "RestDmPrinterDevice [data=" + data + "] error " + getError();
    }
}
