/*
 * Wraps a "data" array of SaleSource entries, handed out as a raw ArrayList.
 */
package app.response;

import app.session.Session;
import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.app.App;
import salemodel.SaleSource;

import java.util.ArrayList;

public class RestAllDmSourceResponse extends BaseResponse {
    @SerializedName("data")
    private ArrayList<SaleSource> data;

    public ArrayList getData() {
        // Logout runs only on a true needsSessionCheck, before the stored list, or null, is
        // returned.
        if (needsSessionCheck()) Session.logout(App.getInstance());
        return data;
    }

    @Override
    public String toString() {
        return "RestAllDmSource [data=" + data + "] error " + getError();
    }
}
