/*
 * Wraps a "data" array of PromotionVoucher entries, returned as a raw ArrayList.
 */
package app.response;

import app.session.Session;
import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.app.App;
import model.sale.PromotionVoucher;

import java.util.ArrayList;

public class RestAllDmSourceAltResponse extends BaseResponse {
    @SerializedName("data")
    private ArrayList<PromotionVoucher> data;

    public ArrayList getData() {
        // Logout through App.getInstance() runs only on a true needsSessionCheck. Then the list,
        // possibly null, is returned.
        if (needsSessionCheck()) Session.logout(App.getInstance());
        return data;
    }

    @Override
    public String toString() {
        return "RestAllDmSource [data=" + data + "] error " + getError();
    }
}
