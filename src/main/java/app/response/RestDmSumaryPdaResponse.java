package app.response;

import json.JsonKey;
import response.SalesSummary;

public class RestDmSumaryPdaResponse extends BaseResponse {
    @JsonKey("data")
    private SalesSummary data;

    /**
     * SalesSummary or null; no session check is made.
     */
    public SalesSummary getData() {
        return data;
    }

    @Override
    public String toString() {
        return "RestDmSumaryPda [data=" + data + "] error " + getError();
    }
}
