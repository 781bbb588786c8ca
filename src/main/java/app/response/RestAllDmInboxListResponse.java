/*
 * Gson reads the "objects" key, not "data", into a list of TableSummary entries.
 */
package app.response;

import app.order.model.TableSummary;
import app.session.Session;
import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.app.App;

import java.util.ArrayList;

public class RestAllDmInboxListResponse extends BaseResponse {
    @SerializedName("objects")
    private ArrayList<TableSummary> data;

    public ArrayList getData() {
        // The session check runs before the return and logs out only when needsSessionCheck
        // answers true.
        if (needsSessionCheck()) Session.logout(App.getInstance());
        return data;
    }

    @Override
    public String toString() {
        return "RestAllDmInbox [data=" + data + "] error " + getError();
    }
}
