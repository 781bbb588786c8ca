package app.response;

import json.JsonKey;
import com.norrevik.fabipda.model.promotion.BirthdayPromotion;

import java.util.ArrayList;

public class DmRevisionPromotionListResponse extends BaseResponse {
    @JsonKey("data")
    private ArrayList<BirthdayPromotion> data;

    public ArrayList getData() {
        // The return value is dropped, so this call never triggers a logout.
        needsSessionCheck();
        return data;
    }

    @Override
    public String toString() {
        return "DmRevision [data=" + data + "] error " + getError();
    }
}
