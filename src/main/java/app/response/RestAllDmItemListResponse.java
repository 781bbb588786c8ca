package app.response;

import app.session.User;
import json.JsonKey;

import java.util.ArrayList;

public class RestAllDmItemListResponse extends BaseResponse {
    @JsonKey("data")
    private ArrayList<User> data;

    public ArrayList getData() {
        // The result is discarded: this getter never logs out, and it returns null if "data" is
        // absent.
        needsSessionCheck();
        return data;
    }

    @Override
    public String toString() {
        return "RestAllDmItem [data=" + data + "] error " + getError();
    }
}
