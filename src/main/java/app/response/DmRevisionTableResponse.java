/*
 * Wraps a "data" array of DiningTable entries, returned as a raw ArrayList.
 */
package app.response;

import app.session.Session;
import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.model.table.DiningTable;

import java.util.ArrayList;

public class DmRevisionTableResponse extends BaseResponse {
    @SerializedName("data")
    private ArrayList<DiningTable> data;

    public ArrayList getData() {
        // A true needsSessionCheck logs out first. The stored list is returned either way, null if
        // the key was missing.
        if (needsSessionCheck()) Session.logout(App.getInstance());
        return data;
    }

    @Override
    public String toString() {
        return "DmRevision [data=" + data + "] error " + getError();
    }
}
