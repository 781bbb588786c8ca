/*
 * Declares cloud calls for member check-in and profile update, campaign lookup and wallet QR
 * payments. Every call is scoped by brand and store id query values except updateMember, which
 * sends a CustomerProfile body. Payment state can be read by payment method id and transaction
 * number (checkPayment) or by payment method code and order id (checkCharge). Both return a
 * ChargeCheckResultResponse.
 */
package com.norrevik.fabipda.restful;

import com.norrevik.fabipda.model.CustomerProfile;

import app.response.ChargeCheckResultResponse;
import app.response.RestAllDmSourceAltResponse;
import app.response.RestStringResponse;
import app.response.RestUserTokenResponse;
import app.rest.RestString;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

/**
 * Cloud API for members and wallet/QR payments.
 */
public interface PosCheckInApi {

    /**
     * The phone number goes out as a plain query value beside the brand and store ids; a null id
     * is left out of the query string.
     */
    @GET("members/check-in")
    Call<RestUserTokenResponse> checkIn(@Query("phoneNumber") String phoneNumber,
                                        @Query("brandId") String brandId,
                                        @Query("storeId") String storeId);

    @PUT("members")
    Call<RestStringResponse> updateMember(@Body CustomerProfile profile);

    /**
     * The argument order is brandId then storeId, as in the payment calls below.
     */
    @GET("campaigns/many-time")
    Call<RestAllDmSourceAltResponse> getManyTimeCampaign(@Query("brandId") String brandId,
                                                         @Query("storeId") String storeId);

    /**
     * amount is the decimal text of the amount; order and session are JSON texts; the data
     * answered is the QR payload.
     */
    @POST("payments/qr")
    Call<RestString> createQr(@Query("brandId") String brandId,
                              @Query("storeId") String storeId,
                              @Query("paymentMethodId") String paymentMethodId,
                              @Query("amount") String amount,
                              @Query("requestId") String requestId,
                              @Query("note") String note,
                              @Query("order") String order,
                              @Query("session") String session);

    /**
     * The payment is identified by paymentMethodId and transactionNo, whereas checkCharge uses
     * paymentMethodCode and orderId. All four are Strings, so passing an id where a code is
     * expected still compiles.
     */
    @GET("payments/status")
    Call<ChargeCheckResultResponse> checkPayment(@Query("brandId") String brandId,
                                                 @Query("storeId") String storeId,
                                                 @Query("paymentMethodId") String paymentMethodId,
                                                 @Query("transactionNo") String transactionNo);

    @GET("payments/charge-status")
    Call<ChargeCheckResultResponse> checkCharge(@Query("brandId") String brandId,
                                                @Query("storeId") String storeId,
                                                @Query("paymentMethodCode") String paymentMethodCode,
                                                @Query("orderId") String orderId);
}
