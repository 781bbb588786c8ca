/*
 * Wraps a "data" array of DmItemType entries, exposed as a raw list.
 */
package app.response;

import app.session.Session;
import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.model.item.DmItemType;

import java.util.ArrayList;

public class RestAllDmItemTypeListResponse extends BaseResponse {
    @SerializedName("data")
    private ArrayList<DmItemType> data;

    public ArrayList getData() {
        // Logout runs only when needsSessionCheck returns true. The stored list is returned either
        // way.
        if (needsSessionCheck()) Session.logout(App.getInstance());
        return data;
    }

    @Override
    public String toString() {
        return "RestAllDmItem [data=" + data + "] error " + getError();
    }
}
