/*
 * Holds PackageRecord entries from the "data" array, exposed as a raw ArrayList.
 */
package app.response;

import app.session.Session;
import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.app.App;
import packages.PackageRecord;

import java.util.ArrayList;

public class DmRevisionIResponse extends BaseResponse {
    @SerializedName("data")
    private ArrayList<PackageRecord> data;

    public ArrayList getData() {
        // Logout runs only when needsSessionCheck returns true. Otherwise the stored list, or
        // null, is returned as is.
        if (needsSessionCheck()) Session.logout(App.getInstance());
        return data;
    }

    @Override
    public String toString() {
        return "DmRevision [data=" + data + "] error " + getError();
    }
}
