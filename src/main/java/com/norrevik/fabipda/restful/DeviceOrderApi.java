package com.norrevik.fabipda.restful;

import app.response.DmRevisionObjectsAltResponse;
import app.response.DmRevisionObjectsResponse;
import app.response.RestAllDmInboxListResponse;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

/**
 * Cloud O2O API: orders placed by customers at the tables (order documents) and their requests
 * to the staff (call waiter, cancellations).
 */
public interface DeviceOrderApi {

    @GET("o2o/orders")
    Call<DmRevisionObjectsAltResponse> getDeviceOrder(@Query("storeId") String storeId,
                                                      @Query("brandId") String brandId,
                                                      @Query("tableName") String tableName);

    /**
     * Pushes the documents back marked "open".
     */
    @POST("o2o/orders")
    Call<DmRevisionObjectsAltResponse> submitDeviceOrderList(@Body DmRevisionObjectsAltResponse orders);

    @PUT("o2o/orders")
    Call<DmRevisionObjectsAltResponse> replaceOrders(@Body DmRevisionObjectsAltResponse orders);

    /**
     * Creates the POS sale from documents marked confirmed.
     */
    @POST("o2o/orders/confirm")
    Call<DmRevisionObjectsAltResponse> createSales(@Body DmRevisionObjectsAltResponse orders);

    /**
     * Saves the documents' new state, e.g. cancelled with a reason.
     */
    @POST("o2o/orders/state")
    Call<DmRevisionObjectsAltResponse> postRevisionObjects(@Body DmRevisionObjectsAltResponse orders);

    @GET("o2o/requests")
    Call<RestAllDmInboxListResponse> getRequest(@Query("storeId") String storeId,
                                                @Query("brandId") String brandId);

    @POST("o2o/requests")
    Call<DmRevisionObjectsResponse> submitDeviceRequests(@Body DmRevisionObjectsResponse requests);

    @POST("o2o/requests/cancel-order")
    Call<DmRevisionObjectsResponse> cancelOrder(@Body DmRevisionObjectsResponse requests);

    @POST("o2o/requests/cancel-service")
    Call<DmRevisionObjectsResponse> cancelNormalService(@Body DmRevisionObjectsResponse requests);

    @GET("o2o/call-waiter")
    Call<DmRevisionObjectsResponse> getDeviceCallWaiter(@Query("storeId") String storeId,
                                                        @Query("brandId") String brandId,
                                                        @Query("tableName") String tableName);
}
