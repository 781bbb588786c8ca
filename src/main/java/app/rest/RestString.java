package app.rest;

import com.google.gson.annotations.SerializedName;

import app.response.BaseResponse;

import com.norrevik.fabipda.model.paymentmethold.QrRequest;

public class RestString extends BaseResponse {
    @SerializedName("data")
    private String data;

    @SerializedName("extra_data")
    private QrRequest extraData;

    /**
     * Every read runs needsSessionCheck first; hasData and toString read the field directly and
     * skip it.
     */
    public String getData() {
        needsSessionCheck();
        return data;
    }

    public QrRequest getExtraData() {
        return extraData;
    }

    public boolean hasData() {
        return null != data;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "RestString {data=" + data + "} error { " + getError() + "}";
    }
}
