/*
 * Holds a "data" array of VersionGroup objects and returns it unchanged as a raw list. toString
 * labels the text DmRemoveSale.
 */
package app.response;

import com.google.gson.annotations.SerializedName;
import version.VersionGroup;

import java.util.ArrayList;

public class DmRemoveSaleListResponse extends BaseResponse {
    @SerializedName("data")
    private ArrayList<VersionGroup> data;

    public ArrayList getData() {
        return data;
    }

    @Override
    public String toString() {
        return "DmRemoveSale [data=" + data + "] error " + getError();
    }
}
