/*
 * Holds DmSaleDetail entries read from "data" and hands them out as a raw ArrayList.
 */
package app.response;

import app.session.Session;
import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.model.sale.DmSaleDetail;

import java.util.ArrayList;

public class RestAllDmSaleDetailSaleListResponse extends BaseResponse {
    @SerializedName("data")
    private ArrayList<DmSaleDetail> data;

    public ArrayList getData() {
        // The session check precedes the return, so a logout requested by needsSessionCheck
        // happens whether or not the list is null.
        if (needsSessionCheck()) Session.logout(App.getInstance());
        return data;
    }

    @Override
    public String toString() {
        return "RestAllDmSaleDetail [data=" + data + "] error " + getError();
    }
}
