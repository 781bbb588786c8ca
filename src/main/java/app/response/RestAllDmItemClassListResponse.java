/*
 * Holds ItemClass entries read from "data", returned as a raw ArrayList.
 */
package app.response;

import app.session.Session;
import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.model.item.ItemClass;

import java.util.ArrayList;

public class RestAllDmItemClassListResponse extends BaseResponse {
    @SerializedName("data")
    private ArrayList<ItemClass> data;

    public ArrayList getData() {
        // The check comes first, so a logout, when needsSessionCheck asks for one, happens even if
        // the list is null.
        if (needsSessionCheck()) Session.logout(App.getInstance());
        return data;
    }

    @Override
    public String toString() {
        return "RestAllDmItemClass [data=" + data + "] error " + getError();
    }
}
