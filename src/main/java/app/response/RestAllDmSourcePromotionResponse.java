/*
 * Holds Coupon entries read from the "data" array and exposes them as a raw list.
 */
package app.response;

import app.session.Session;
import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.model.promotion.Coupon;

import java.util.ArrayList;

public class RestAllDmSourcePromotionResponse extends BaseResponse {
    @SerializedName("data")
    private ArrayList<Coupon> data;

    public ArrayList getData() {
        // The session check comes first and logs out only when needsSessionCheck returns true. The
        // list is returned in every case.
        if (needsSessionCheck()) Session.logout(App.getInstance());
        return data;
    }

    @Override
    public String toString() {
        return "RestAllDmSource [data=" + data + "] error " + getError();
    }
}
