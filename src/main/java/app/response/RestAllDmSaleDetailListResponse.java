package app.response;

import app.session.Session;
import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.model.sale.SaleOrder;

import java.util.ArrayList;

public class RestAllDmSaleDetailListResponse extends BaseResponse {
    @SerializedName("data")
    private ArrayList<SaleOrder> data;

    /**
     * Raw SaleOrder list or null; logout only when needsSessionCheck() returns true, never from
     * BaseResponse.
     */
    public ArrayList getData() {
        if (needsSessionCheck()) Session.logout(App.getInstance());
        return data;
    }

    @Override
    public String toString() {
        return "RestAllDmSaleDetail [data=" + data + "] error " + getError();
    }
}
