/*
 * Carries a "data" array of BaseRecord items for callers that read it through getData.
 */
package app.response;

import app.session.Session;
import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.model.BaseRecord;

import java.util.ArrayList;

public class DmRevisionCResponse extends BaseResponse {
    @SerializedName("data")
    private ArrayList<BaseRecord> data;

    public ArrayList getData() {
        // needsSessionCheck comes from BaseResponse, which answers false, so the list comes back
        // with no logout unless a subclass overrides that check.
        if (needsSessionCheck()) Session.logout(App.getInstance());
        return data;
    }

    @Override
    public String toString() {
        return "DmRevision [data=" + data + "] error " + getError();
    }
}
