/*
 * Declares the cloud's PDA calls, where every GET and the unlock call carry companyUid, brandUid
 * and storeUid as query values. The lock, replace, sale-order and payment-status calls carry
 * nothing beside their body. createSalesOrder and checkPaymentStatus are overloaded, and Java
 * picks the overload, and so the path, from the static type of the body argument. Argument order
 * is not uniform: most calls put the uids first, but getPrePaymentStatus puts them last. Since all
 * are Strings, a misordered call still compiles.
 */
package com.norrevik.fabipda.restful;

import app.order.model.OrderRequest;
import app.pos.model.OrderInfo;
import app.pos.model.SaleRequest;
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
 * PDA order API of the cloud, scoped by company, brand and store uids. Calls shared with
 * PdaOrderApi use the same paths.
 */
public interface PdaOrderQueryApi {

    /**
     * The uid order matches PdaOrderApi.getConfigs, so both calls take the same arguments in the
     * same places.
     */
    @GET("pda/configs")
    Call<RestDmConfigPdaNetResponse> getConfigsByStore(@Query("companyUid") String companyUid,
                                                       @Query("brandUid") String brandUid,
                                                       @Query("storeUid") String storeUid);

    /**
     * Empty areaId or tableId match all.
     */
    @GET("pda/sales")
    Call<RestAllDmSaleDetailListResponse> getSalesList(@Query("companyUid") String companyUid,
                                                       @Query("brandUid") String brandUid,
                                                       @Query("storeUid") String storeUid,
                                                       @Query("areaId") String areaId,
                                                       @Query("tableId") String tableId);

    /**
     * getSalesByTable takes the same five values, in the same order, as getSalesList; only the
     * path differs, so calling the wrong one still compiles.
     */
    @GET("pda/sales/by-table")
    Call<RestAllDmSaleDetailListResponse> getSalesByTable(@Query("companyUid") String companyUid,
                                                          @Query("brandUid") String brandUid,
                                                          @Query("storeUid") String storeUid,
                                                          @Query("areaId") String areaId,
                                                          @Query("tableId") String tableId);

    /**
     * tranId comes last here, after the three uids. Apart from those, it reads the same path as
     * PdaOrderApi.getViewSaleOrder.
     */
    @GET("pda/sales/view")
    Call<RestDmSaleResponse> getViewSaleOrderDetail(@Query("companyUid") String companyUid,
                                                    @Query("brandUid") String brandUid,
                                                    @Query("storeUid") String storeUid,
                                                    @Query("tranId") String tranId);

    /**
     * revision is the sale's local revision.
     */
    @GET("pda/sales/pre-payment")
    Call<RestPaymentCheckWraptSaleResponse> getPrePaymentStatus(@Query("tranId") String tranId,
                                                                @Query("revision") String revision,
                                                                @Query("companyUid") String companyUid,
                                                                @Query("brandUid") String brandUid,
                                                                @Query("storeUid") String storeUid);

    /**
     * deviceCode is passed last, after the three uids. In PdaOrderApi.getPdaSales it is the only
     * argument.
     */
    @GET("pda/summary")
    Call<RestDmSumaryPdaResponse> getPdaSalesByDevice(@Query("companyUid") String companyUid,
                                                      @Query("brandUid") String brandUid,
                                                      @Query("storeUid") String storeUid,
                                                      @Query("deviceCode") String deviceCode);

    /**
     * lockOrdersList and replaceOrdersList post the same OrderInfo body to the same paths as
     * PdaOrderApi.lockOrders and replaceOrders.
     */
    @POST("pda/orders/lock")
    Call<RestDmItemWithFlagResponse> lockOrdersList(@Body OrderInfo orderInfo);

    @POST("pda/orders/replace")
    Call<RestDmItemWithFlagResponse> replaceOrdersList(@Body OrderInfo orderInfo);

    /**
     * Releases the orders this device has locked.
     */
    @POST("pda/orders/unlock")
    Call<RestDmItemWithFlagResponse> unlockOrders(@Query("companyUid") String companyUid,
                                                  @Query("brandUid") String brandUid,
                                                  @Query("storeUid") String storeUid,
                                                  @Query("deviceCode") String deviceCode);

    /**
     * The request's command says what to do with the sale (save, split, merge, voucher, ...).
     */
    @POST("pda/sale-orders")
    Call<RestDmWraptDmSaleResponse> createSalesOrder(@Body SaleRequest request);

    /**
     * This overload is chosen when the argument's static type is OrderRequest, and it posts to the
     * o2o subpath. A SaleRequest argument selects the other overload, which posts to
     * pda/sale-orders.
     */
    @POST("pda/sale-orders/o2o")
    Call<RestDmWraptDmSaleResponse> createSalesOrder(@Body OrderRequest request);

    /**
     * checkPaymentStatus is overloaded on body type: a request.QrStatusRequest posts to qr-status
     * and a request.ChargeCheckRequest posts to charge-status. Both answer with a
     * RestStringResponse.
     */
    @POST("pda/payments/qr-status")
    Call<RestStringResponse> checkPaymentStatus(@Body request.QrStatusRequest statusRequest);

    @POST("pda/payments/charge-status")
    Call<RestStringResponse> checkPaymentStatus(@Body request.ChargeCheckRequest checkRequest);
}
