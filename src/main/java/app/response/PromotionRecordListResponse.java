/*
 * Holds PromotionRecord entries from the "data" array. toString labels the text DmRevision.
 */
package app.response;

import app.session.Session;
import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.model.promotion.PromotionRecord;

import java.util.ArrayList;

public class PromotionRecordListResponse extends BaseResponse {
    @SerializedName("data")
    private ArrayList<PromotionRecord> data;

    public ArrayList getData() {
        // Logout runs only when needsSessionCheck returns true. The raw list, possibly null, is
        // returned afterwards.
        if (needsSessionCheck()) Session.logout(App.getInstance());
        return data;
    }

    @Override
    public String toString() {
        return "DmRevision [data=" + data + "] error " + getError();
    }
}
