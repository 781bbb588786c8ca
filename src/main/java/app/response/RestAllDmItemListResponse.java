/*
 * Holds User entries under "data". getData calls needsSessionCheck but discards its answer, so it
 * never logs out.
 */
package app.response;

import app.session.User;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class RestAllDmItemListResponse extends BaseResponse {
    @SerializedName("data")
    private ArrayList<User> data;

    public ArrayList getData() {
        needsSessionCheck();
        return data;
    }

    @Override
    public String toString() {
        return "RestAllDmItem [data=" + data + "] error " + getError();
    }
}
