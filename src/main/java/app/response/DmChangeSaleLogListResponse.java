/*
 * Holds a "data" array of SaleChange records read by Gson and hands it out as a raw ArrayList.
 */
package app.response;

import app.session.Session;
import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.model.sale.SaleChange;

import java.util.ArrayList;

public class DmChangeSaleLogListResponse extends BaseResponse {
    @SerializedName("data")
    private ArrayList<SaleChange> data;

    public ArrayList getData() {
        // Logout through App.getInstance() runs only when needsSessionCheck returns true. The list
        // is returned either way, and it is null if the key was absent.
        if (needsSessionCheck()) Session.logout(App.getInstance());
        return data;
    }

    @Override
    public String toString() {
        return "DmChangeSaleLog [data=" + data + "] error " + getError();
    }
}
