/*
 * Wraps a "data" array of MenuItem2 entries, handed out as a raw ArrayList.
 */
package app.response;

import app.session.Session;
import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.model.item.MenuItem2;

import java.util.ArrayList;

public class RestAllDmItemBResponse extends BaseResponse {
    @SerializedName("data")
    private ArrayList<MenuItem2> data;

    public ArrayList getData() {
        // Logout through App.getInstance() happens only on a true needsSessionCheck. The list, or
        // null, comes back in every case.
        if (needsSessionCheck()) Session.logout(App.getInstance());
        return data;
    }

    @Override
    public String toString() {
        return "RestAllDmItem [data=" + data + "] error " + getError();
    }
}
