/*
 * Gson-mapped response whose data field carries the QR content string and whose extra_data carries
 * a QrRequest. Several accessors are aliases over these same two fields; isSuccess requires both
 * no error and non-null data.
 */
package app.rest;

import com.google.gson.annotations.SerializedName;

import app.response.BaseResponse;

import com.norrevik.fabipda.model.paymentmethold.QrRequest;

public class RestString extends BaseResponse {
    @SerializedName("data")
    private String data;

    @SerializedName("extra_data")
    private QrRequest extraData;

    public String getData() {
        // Only getData calls needsSessionCheck before returning; the QR aliases read the field
        // without it.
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

    // The QR content is the data; the transaction (QR) id is the request id in the extra data.

    public boolean isSuccess() {
        return getError() == null && hasData();
    }

    public String getQrData() {
        return data;
    }

    public void setQrData(String qrData) {
        this.data = qrData;
    }

    public String getQrContent() {
        return data;
    }

    public void setQrContent(String qrContent) {
        this.data = qrContent;
    }

    public String getTransId() {
        // Null when extra_data was absent from the JSON.
        return extraData == null ? null : extraData.getRequestId();
    }

    public String getQrId() {
        return getTransId();
    }
}
