/*
 * Holds DeviceInfo entries from "data". getData calls needsSessionCheck but drops its answer, so
 * this path never logs out.
 */
package app.response;

import app.device.DeviceInfo;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class DmRevisionJListResponse extends BaseResponse {
    @SerializedName("data")
    private ArrayList<DeviceInfo> data;

    public ArrayList getData() {
        needsSessionCheck();
        return data;
    }

    @Override
    public String toString() {
        return "DmRevision [data=" + data + "] error " + getError();
    }
}
