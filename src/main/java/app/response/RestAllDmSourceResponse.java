package app.response;

import app.session.Session;
import json.JsonKey;
import com.norrevik.fabipda.app.App;
import salemodel.SaleSource;

import java.util.ArrayList;

public class RestAllDmSourceResponse extends BaseResponse {
    @JsonKey("data")
    private ArrayList<SaleSource> data;

    /**
     * Raw ArrayList of SaleSource, null if "data" is absent; logout fires only when
     * needsSessionCheck() returns true.
     */
    public ArrayList getData() {
        if (needsSessionCheck()) Session.logout(App.getInstance());
        return data;
    }

    @Override
    public String toString() {
        return "RestAllDmSource [data=" + data + "] error " + getError();
    }
}
