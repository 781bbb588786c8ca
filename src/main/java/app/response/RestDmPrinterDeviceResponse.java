package app.response;

import app.model.printer.PrinterDevice;
import json.JsonKey;

/**
 * PrinterDevice has no getter; only deserialization and toString touch it.
 */
public class RestDmPrinterDeviceResponse extends BaseResponse {
    @JsonKey("data")
    private PrinterDevice data;


    @Override
    public String toString() {
        return "RestDmPrinterDevice [data=" + data + "] error " + getError();
    }
}
