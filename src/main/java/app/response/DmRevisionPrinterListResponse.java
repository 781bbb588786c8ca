/*
 * Wraps a "data" array of PrinterPositionInfo entries, exposed as a raw ArrayList.
 */
package app.response;

import app.model.printer.PrinterPositionInfo;
import app.session.Session;
import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.app.App;

import java.util.ArrayList;

public class DmRevisionPrinterListResponse extends BaseResponse {
    @SerializedName("data")
    private ArrayList<PrinterPositionInfo> data;

    public ArrayList getData() {
        // The logout runs only on a true needsSessionCheck. Then the list, or null, is returned.
        if (needsSessionCheck()) Session.logout(App.getInstance());
        return data;
    }

    @Override
    public String toString() {
        return "DmRevision [data=" + data + "] error " + getError();
    }
}
