/*
 * A Gson response whose "data" array becomes ServiceChargePromotion objects. getData first
 * consults needsSessionCheck from BaseResponse and logs the app out when it says so. It still
 * returns the list, or null when "data" was absent.
 */
package app.response;

import app.session.Session;
import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.model.promotion.ServiceChargePromotion;

import java.util.ArrayList;

public class RestAllDmSourceGResponse extends BaseResponse {
    @SerializedName("data")
    private ArrayList<ServiceChargePromotion> data;

    /**
     * Raw ServiceChargePromotion list or null; logout only when needsSessionCheck() returns true,
     * never from BaseResponse.
     */
    public ArrayList getData() {
        if (needsSessionCheck()) Session.logout(App.getInstance());
        return data;
    }

    @Override
    public String toString() {
        return "RestAllDmSource [data=" + data + "] error " + getError();
    }
}
