package com.norrevik.fabipda.restful;

import app.order.model.OrderRequest;
import app.pos.model.OrderInfo;
import app.pos.model.SaleRequest;
import app.response.DmOrderSaleDetailListResponse;
import app.response.DmRevisionTableResponse;
import app.response.RestAllDmSaleDetailListResponse;
import app.response.RestDmConfigPdaNetResponse;
import app.response.RestDmItemWithFlagResponse;
import app.response.RestDmSaleResponse;
import app.response.RestDmSumaryPdaResponse;
import app.response.RestDmWraptDmSaleResponse;
import app.response.RestPaymentCheckWraptSaleResponse;
import app.response.RestStringResponse;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * PDA order API of the store's POS server on the LAN, which already knows its company, brand and
 * store. Calls that PdaOrderQueryApi also has use the same paths there, with those ids added.
 */
public interface PdaOrderApi {

    /**
     * This is the only call here that passes company, brand and store uids, in the same order as
     * PdaOrderQueryApi.getConfigsByStore. Retrofit leaves a null uid out of the query string
     * rather than sending it empty.
     */
    @GET("pda/configs")
    Call<RestDmConfigPdaNetResponse> getConfigs(@Query("companyUid") String companyUid,
                                                @Query("brandUid") String brandUid,
                                                @Query("storeUid") String storeUid);

    @GET("pda/tables")
    Call<DmRevisionTableResponse> getTables(@Query("areaId") String areaId);

    /**
     * An empty tableId lists the sales of every table.
     */
    @GET("pda/sales")
    Call<RestAllDmSaleDetailListResponse> getSales(@Query("tableId") String tableId);

    @GET("pda/sales/view")
    Call<RestDmSaleResponse> getViewSaleOrder(@Query("tranId") String tranId);

    /**
     * revision is the sale's local revision.
     */
    @GET("pda/sales/pre-payment")
    Call<RestPaymentCheckWraptSaleResponse> getPrePayment(@Query("tranId") String tranId,
                                                          @Query("revision") String revision);

    /**
     * getPdaSales and getKdsNotification are keyed only by deviceCode; nothing else narrows what
     * they read.
     */
    @GET("pda/summary")
    Call<RestDmSumaryPdaResponse> getPdaSales(@Query("deviceCode") String deviceCode);

    @GET("pda/kds-notifications")
    Call<DmOrderSaleDetailListResponse> getKdsNotification(@Query("deviceCode") String deviceCode);

    /**
     * lockOrders, openOrder and replaceOrders send the same OrderInfo body and differ only by
     * path.
     */
    @POST("pda/orders/lock")
    Call<RestDmItemWithFlagResponse> lockOrders(@Body OrderInfo orderInfo);

    @POST("pda/orders/open")
    Call<RestDmItemWithFlagResponse> openOrder(@Body OrderInfo orderInfo);

    @POST("pda/orders/replace")
    Call<RestDmItemWithFlagResponse> replaceOrders(@Body OrderInfo orderInfo);

    /**
     * Saves the sale's changes in its table.
     */
    @POST("pda/sales/save")
    Call<RestStringResponse> createSales(@Body SaleRequest request);

    /**
     * mergeSales, splitSale, addVoucher and printFoodCheck answer with a
     * RestDmWraptDmSaleResponse. The save, reprint and payment calls answer with a
     * RestStringResponse, so their callers get no sale object back.
     */
    @POST("pda/sales/merge")
    Call<RestDmWraptDmSaleResponse> mergeSales(@Body SaleRequest request);

    @POST("pda/sales/split")
    Call<RestDmWraptDmSaleResponse> splitSale(@Body SaleRequest request);

    @POST("pda/sales/voucher")
    Call<RestDmWraptDmSaleResponse> addVoucher(@Body SaleRequest request);

    @POST("pda/sales/print-check")
    Call<RestDmWraptDmSaleResponse> printFoodCheck(@Body SaleRequest request);

    @POST("pda/sales/reprint")
    Call<RestStringResponse> reprintOrder(@Body SaleRequest request);

    @POST("pda/sales/payment")
    Call<RestStringResponse> pdaPayment(@Body SaleRequest request);

    /**
     * This shares its path with createO2oOrder: the GET reads by tableId, and the POST sends an
     * OrderRequest body.
     */
    @GET("pda/o2o-orders")
    Call<RestStringResponse> getO2oOrder(@Query("tableId") String tableId);

    @POST("pda/o2o-orders")
    Call<RestDmSaleResponse> createO2oOrder(@Body OrderRequest request);

    /**
     * Both QR logging calls carry their ids in the query string and pass no body object.
     */
    @POST("pda/qr-payments/log")
    Call<RestStringResponse> logQrPay(@Query("orderId") String orderId, @Query("qrId") String qrId);

    @POST("pda/qr-payments/log-order")
    Call<RestStringResponse> logQrPayOrder(@Query("saleTranId") String saleTranId,
                                           @Query("transId") String transId);
}
