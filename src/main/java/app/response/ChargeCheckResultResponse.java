/*
 * Wraps a reply whose "data" key Gson maps to a MomoResponse. getData first asks needsSessionCheck
 * and logs the app session out only when that returns true.
 */
package app.response;

import app.session.Session;
import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.app.App;
import momo.MomoResponse;

public class ChargeCheckResultResponse extends BaseResponse {
    @SerializedName("data")
    private MomoResponse data;

    public MomoResponse getData() {
        if (needsSessionCheck()) Session.logout(App.getInstance());
        return data;
    }

    @Override
    public String toString() {
        return "ChargeCheckResult [data=" + data + "] error " + getError();
    }
}
