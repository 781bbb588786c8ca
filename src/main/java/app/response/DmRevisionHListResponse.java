/*
 * Wraps SyncRecord entries read from the "data" array and returns them as a raw list.
 */
package app.response;

import app.session.Session;
import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.model.SyncRecord;

import java.util.ArrayList;

public class DmRevisionHListResponse extends BaseResponse {
    @SerializedName("data")
    private ArrayList<SyncRecord> data;

    public ArrayList getData() {
        // The logout is tied to needsSessionCheck, which answers false as declared in
        // BaseResponse, so by default the list just passes through.
        if (needsSessionCheck()) Session.logout(App.getInstance());
        return data;
    }

    @Override
    public String toString() {
        return "DmRevision [data=" + data + "] error " + getError();
    }
}
