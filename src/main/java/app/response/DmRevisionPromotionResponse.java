/*
 * Wraps a "data" array of Promotion entries, returned as a raw ArrayList.
 */
package app.response;

import app.session.Session;
import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.model.promotion.Promotion;

import java.util.ArrayList;

public class DmRevisionPromotionResponse extends BaseResponse {
    @SerializedName("data")
    private ArrayList<Promotion> data;

    public ArrayList getData() {
        // The session check runs first and logs out only when needsSessionCheck returns true. The
        // list is returned in every case.
        if (needsSessionCheck()) Session.logout(App.getInstance());
        return data;
    }

    @Override
    public String toString() {
        return "DmRevision [data=" + data + "] error " + getError();
    }
}
