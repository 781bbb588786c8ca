/*
 * Holds PrinterDevice entries from the "data" array, exposed as a raw ArrayList.
 */
package app.response;

import app.model.printer.PrinterDevice;
import app.session.Session;
import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.app.App;

import java.util.ArrayList;

public class RestDmPrinterDeviceListResponse extends BaseResponse {
    @SerializedName("data")
    private ArrayList<PrinterDevice> data;

    public ArrayList getData() {
        // Logout through App.getInstance() runs only when needsSessionCheck returns true. The
        // list, possibly null, is returned afterwards.
        if (needsSessionCheck()){
            Session.logout(App.getInstance());
        }
        return data;
    }

    @Override
    public String toString() {
        return "RestDmPrinterDevice [data=" + data + "] error " + getError();
    }
}
