/*
 * Holds AreaInfo entries read from the "data" array, exposed as a raw list.
 */
package app.response;

import app.session.Session;
import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.model.table.AreaInfo;

import java.util.ArrayList;

public class DmRevisionTableItemResponse extends BaseResponse {
    @SerializedName("data")
    private ArrayList<AreaInfo> data;

    public ArrayList getData() {
        // Logout through App.getInstance() runs only on a true needsSessionCheck, before the
        // possibly null list is returned.
        if (needsSessionCheck()) Session.logout(App.getInstance());
        return data;
    }

    @Override
    public String toString() {
        return "DmRevision [data=" + data + "] error " + getError();
    }
}
