/*
 * Declares the cloud calls of the POS client. Master-data reads take company, brand and store uids
 * plus a limit, but the order of those three Strings changes from call to call: getItems starts
 * with brandUid, getAreas with companyUid and getStores with storeUid. Arguments must therefore be
 * matched by name, because a swap still compiles. Primitive int and long parameters are always
 * sent, so a limit of 0 goes out as limit=0, whereas a null String is left out of the query. Each
 * returned Call runs once, through execute or enqueue.
 */
package com.norrevik.fabipda.restful;

import com.norrevik.fabipda.model.PasswordRequest;
import com.norrevik.fabipda.model.promotion.PromotionRecord;
import com.norrevik.fabipda.model.sale.SaleChange;
import com.norrevik.fabipda.model.sale.SaleChangeLog;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.model.store.DeviceRegistration;

import app.device.DeviceInfo;
import app.model.printer.PrinterDevice;
import app.response.DmChangeSaleLogListResponse;
import app.response.DmChangeSaleLogResponse;
import app.response.DmPaymentMethodListResponse;
import app.response.DmRemoveSaleListResponse;
import app.response.DmRemoveSaleResponse;
import app.response.DmRevisionCResponse;
import app.response.DmRevisionCustomizationResponse;
import app.response.DmRevisionHListResponse;
import app.response.DmRevisionIResponse;
import app.response.DmRevisionJListResponse;
import app.response.DmRevisionListResponse;
import app.response.DmRevisionObjectsAltResponse;
import app.response.DmRevisionPrinterListResponse;
import app.response.DmRevisionPromotionListResponse;
import app.response.DmRevisionPromotionResponse;
import app.response.DmRevisionTableItemResponse;
import app.response.DmRevisionTableResponse;
import app.response.RestAllDmItemBResponse;
import app.response.RestAllDmItemClassListResponse;
import app.response.RestAllDmItemListResponse;
import app.response.RestAllDmItemTypeListResponse;
import app.response.RestAllDmSaleDetailSaleListResponse;
import app.response.RestAllDmSourceGResponse;
import app.response.PromotionRecordListResponse;
import app.response.RestAllDmSourcePromotionResponse;
import app.response.RestAllDmSourceResponse;
import app.response.RestAllFabiStaticPaymentResponse;
import app.response.RestDmItemAltResponse;
import app.response.RestDmItemPromotionResponse;
import app.response.RestDmItemResponse;
import app.response.RestDmItemStatResponse;
import app.response.RestDmItemStoreResponse;
import app.response.RestDmPrinterDeviceListResponse;
import app.response.RestDmPrinterDeviceResponse;
import app.response.RestDmSaleResponse;
import app.response.RestOrderTokenResponse;
import app.response.RestStringResponse;
import app.session.User;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

/**
 * Cloud POS API: session, device registration, master data and sale sync. The list calls take a
 * page size as limit.
 */
public interface PosClientApi {

    // Authentication and session

    @POST("pos/auth/login")
    Call<DmRemoveSaleResponse> login(@Body User user);

    /**
     * logout and refreshToken take no argument, so their request carries only what the Retrofit
     * instance adds. When built from RetrofitClients, that is the Authorization header holding the
     * session token current when the call is made, if it is not empty.
     */
    @POST("pos/auth/logout")
    Call<RestDmItemAltResponse> logout();

    /**
     * The new token is the response data.
     */
    @POST("pos/auth/refresh-token")
    Call<RestStringResponse> refreshToken();

    /**
     * quickLoginUser and quickLoginDeviceByStore post the same DeviceRegistration body but parse
     * different response types: DmRemoveSaleResponse and RestDmItemResponse.
     */
    @POST("pos/auth/quick-login/user")
    Call<DmRemoveSaleResponse> quickLoginUser(@Body DeviceRegistration registration);

    @POST("pos/auth/quick-login/device")
    Call<RestDmItemResponse> quickLoginDeviceByStore(@Body DeviceRegistration registration);

    @POST("pos/auth/password")
    Call<PasswordRequest> changePassword(@Body PasswordRequest request);

    /**
     * This takes no argument and parses into DmRemoveSaleResponse, the same type that login,
     * quickLoginUser and linkStore return.
     */
    @GET("pos/session")
    Call<DmRemoveSaleResponse> getSessionInfo();

    // Devices

    @GET("pos/devices")
    Call<RestDmItemResponse> getDeviceInfo(@Query("deviceId") String deviceId);

    /**
     * updateDevice uses PUT on the path that getDeviceInfo reads with GET. registerDevice,
     * activateDevice, checkDeviceCode and deleteDeviceCode each post a whole DeviceInfo and answer
     * with RestDmItemResponse.
     */
    @PUT("pos/devices")
    Call<RestDmItemResponse> updateDevice(@Body DeviceInfo device);

    @POST("pos/devices/register")
    Call<RestDmItemResponse> registerDevice(@Body DeviceInfo device);

    @POST("pos/devices/activate")
    Call<RestDmItemResponse> activateDevice(@Body DeviceInfo device);

    @POST("pos/devices/check-code")
    Call<RestDmItemResponse> checkDeviceCode(@Body DeviceInfo device);

    @POST("pos/devices/delete-code")
    Call<RestDmItemResponse> deleteDeviceCode(@Body DeviceInfo device);

    /**
     * Unlike the other device calls, linkStore posts a DeviceRegistration and answers with
     * DmRemoveSaleResponse.
     */
    @POST("pos/devices/link-store")
    Call<DmRemoveSaleResponse> linkStore(@Body DeviceRegistration registration);

    /**
     * type comes first, followed by storeUid, brandUid and companyUid, the reverse of the company,
     * brand, store order most master-data calls use.
     */
    @GET("pos/devices/by-type")
    Call<DmRevisionJListResponse> getDevicesByType(@Query("type") String type,
                                                   @Query("storeUid") String storeUid,
                                                   @Query("brandUid") String brandUid,
                                                   @Query("companyUid") String companyUid);

    /**
     * The data is the list of app versions.
     */
    @GET("pos/app-versions")
    Call<DmRemoveSaleListResponse> downloadApk();

    // Printers

    @GET("pos/printers")
    Call<RestDmPrinterDeviceListResponse> getPrinters();

    /**
     * createPrinter posts to the path getPrinters reads. deletePrinterDevice sends a DELETE to
     * that same path, with printerId as a query value rather than a body.
     */
    @POST("pos/printers")
    Call<RestDmPrinterDeviceResponse> createPrinter(@Body PrinterDevice printer);

    @DELETE("pos/printers")
    Call<RestDmPrinterDeviceResponse> deletePrinterDevice(@Query("printerId") String printerId);

    /**
     * This is scoped by storeId only, while getPrinters takes no argument and getPrinterPositions
     * takes three uids and a limit.
     */
    @GET("pos/printer-devices")
    Call<RestDmPrinterDeviceListResponse> getPrinterDevices(@Query("storeId") String storeId);

    /**
     * The uid order here is company, store, brand.
     */
    @GET("pos/printer-positions")
    Call<DmRevisionPrinterListResponse> getPrinterPositions(@Query("companyUid") String companyUid,
                                                            @Query("storeUid") String storeUid,
                                                            @Query("brandUid") String brandUid,
                                                            @Query("limit") int limit);

    // Master data

    @GET("pos/revisions")
    Call<DmRevisionHListResponse> getRevisions(@Query("brandUid") String brandUid,
                                               @Query("companyUid") String companyUid,
                                               @Query("storeUid") String storeUid,
                                               @Query("limit") int limit);

    /**
     * mode says how store and brand items are merged, e.g. "STORE_OVERWRITE_BRAND".
     */
    @GET("pos/items")
    Call<RestAllDmItemBResponse> getItems(@Query("brandUid") String brandUid,
                                          @Query("storeUid") String storeUid,
                                          @Query("companyUid") String companyUid,
                                          @Query("mode") String mode,
                                          @Query("limit") int limit);

    /**
     * The order is brand, store, company, as in getItems, but there is no mode.
     */
    @GET("pos/item-types")
    Call<RestAllDmItemTypeListResponse> getItemTypes(@Query("brandUid") String brandUid,
                                                     @Query("storeUid") String storeUid,
                                                     @Query("companyUid") String companyUid,
                                                     @Query("limit") int limit);

    /**
     * The order switches to company, store, brand, as in getPackages and getPrinterPositions.
     */
    @GET("pos/item-classes")
    Call<RestAllDmItemClassListResponse> getItemClasses(@Query("companyUid") String companyUid,
                                                        @Query("storeUid") String storeUid,
                                                        @Query("brandUid") String brandUid,
                                                        @Query("limit") int limit);

    @GET("pos/packages")
    Call<DmRevisionIResponse> getPackages(@Query("companyUid") String companyUid,
                                          @Query("storeUid") String storeUid,
                                          @Query("brandUid") String brandUid,
                                          @Query("limit") int limit);

    /**
     * From getCustomizations to getServiceCharges, every call with all three uids uses company,
     * brand, store order, except getStores and getPromotions, which use store, brand, company.
     */
    @GET("pos/customizations")
    Call<DmRevisionCustomizationResponse> getCustomizations(@Query("companyUid") String companyUid,
                                                            @Query("brandUid") String brandUid,
                                                            @Query("storeUid") String storeUid,
                                                            @Query("limit") int limit);

    /**
     * limit is the only argument, so nothing scopes this read to a company, brand or store.
     */
    @GET("pos/units")
    Call<DmRevisionListResponse> getUnits(@Query("limit") int limit);

    /**
     * This is the only call here with an explicit page number. page and limit are both ints, so
     * both are always sent.
     */
    @GET("pos/cities")
    Call<DmRevisionCResponse> getCities(@Query("page") int page, @Query("limit") int limit);

    /**
     * cityUid comes fourth, after the three uids; passing null leaves it out of the query string.
     */
    @GET("pos/stores")
    Call<RestDmItemStoreResponse> getStores(@Query("storeUid") String storeUid,
                                            @Query("brandUid") String brandUid,
                                            @Query("companyUid") String companyUid,
                                            @Query("cityUid") String cityUid,
                                            @Query("limit") int limit);

    /**
     * getAreas, getTables and getSources take identical arguments in the same order; only the path
     * and response type differ.
     */
    @GET("pos/areas")
    Call<DmRevisionTableItemResponse> getAreas(@Query("companyUid") String companyUid,
                                               @Query("brandUid") String brandUid,
                                               @Query("storeUid") String storeUid,
                                               @Query("limit") int limit);

    @GET("pos/tables")
    Call<DmRevisionTableResponse> getTables(@Query("companyUid") String companyUid,
                                            @Query("brandUid") String brandUid,
                                            @Query("storeUid") String storeUid,
                                            @Query("limit") int limit);

    @GET("pos/sources")
    Call<RestAllDmSourceResponse> getSources(@Query("companyUid") String companyUid,
                                             @Query("brandUid") String brandUid,
                                             @Query("storeUid") String storeUid,
                                             @Query("limit") int limit);

    /**
     * This answers with a PromotionRecordListResponse, while submitPromotion posts a single
     * PromotionRecord.
     */
    @GET("pos/promotions")
    Call<PromotionRecordListResponse> getPromotions(@Query("storeUid") String storeUid,
                                                         @Query("brandUid") String brandUid,
                                                         @Query("companyUid") String companyUid,
                                                         @Query("limit") int limit);

    /**
     * getDiscounts, getDiscountPayments and getDiscountMemberships take the same arguments but
     * parse into three different response types, so their results can't be used in place of one
     * another.
     */
    @GET("pos/discounts")
    Call<DmRevisionPromotionResponse> getDiscounts(@Query("companyUid") String companyUid,
                                                   @Query("brandUid") String brandUid,
                                                   @Query("storeUid") String storeUid,
                                                   @Query("limit") int limit);

    @GET("pos/discount-payments")
    Call<RestAllDmSourcePromotionResponse> getDiscountPayments(@Query("companyUid") String companyUid,
                                                               @Query("brandUid") String brandUid,
                                                               @Query("storeUid") String storeUid,
                                                               @Query("limit") int limit);

    @GET("pos/discount-memberships")
    Call<DmRevisionPromotionListResponse> getDiscountMemberships(@Query("companyUid") String companyUid,
                                                                 @Query("brandUid") String brandUid,
                                                                 @Query("storeUid") String storeUid,
                                                                 @Query("limit") int limit);

    @GET("pos/service-charges")
    Call<RestAllDmSourceGResponse> getServiceCharges(@Query("companyUid") String companyUid,
                                                     @Query("brandUid") String brandUid,
                                                     @Query("storeUid") String storeUid,
                                                     @Query("limit") int limit);

    /**
     * The order returns to brand, store, company, as in getItems and getItemTypes.
     */
    @GET("pos/payment-methods")
    Call<DmPaymentMethodListResponse> getPaymentMethods(@Query("brandUid") String brandUid,
                                                        @Query("storeUid") String storeUid,
                                                        @Query("companyUid") String companyUid,
                                                        @Query("limit") int limit);

    /**
     * This takes companyId and brandId rather than uids, and it has no store argument and no
     * limit.
     */
    @GET("pos/employees")
    Call<RestAllDmItemListResponse> getEmployees(@Query("companyId") String companyId,
                                                 @Query("brandId") String brandId);

    // Sales and their sync

    @POST("pos/sales")
    Call<RestDmSaleResponse> createSale(@Body SaleOrder sale);

    /**
     * This shares its path with createSale. The POST sends a SaleOrder, and this GET reads one
     * sale by tranId within company, brand and store; both answer with RestDmSaleResponse.
     */
    @GET("pos/sales")
    Call<RestDmSaleResponse> getSale(@Query("companyUid") String companyUid,
                                     @Query("brandUid") String brandUid,
                                     @Query("storeUid") String storeUid,
                                     @Query("tranId") String tranId);

    /**
     * The body type is written with its package, shift.Shift, because it is not imported.
     */
    @POST("pos/shifts")
    Call<RestDmItemStatResponse> createShift(@Body shift.Shift shift);

    @POST("pos/promotion-records")
    Call<RestDmItemPromotionResponse> submitPromotion(@Body PromotionRecord record);

    /**
     * postSaleChangeLog posts a SaleChange and answers with DmChangeSaleLogResponse.
     */
    @POST("pos/sale-change-logs")
    Call<DmChangeSaleLogResponse> postSaleChangeLog(@Body SaleChange change);

    /**
     * Despite the get in its name, this is a POST: it sends a SaleChangeLog body to the
     * after-print subpath and parses the answer as DmRemoveSaleResponse.
     */
    @POST("pos/sale-change-logs/after-print")
    Call<DmRemoveSaleResponse> getSaleChangeAfterPrintCheckList(@Body SaleChangeLog log);

    /**
     * Change log of one sale; times are epoch milliseconds.
     */
    @GET("pos/sale-change-logs")
    Call<DmChangeSaleLogListResponse> getSaleChangeLogs(@Query("tranId") String tranId,
                                                        @Query("storeUid") String storeUid,
                                                        @Query("brandUid") String brandUid,
                                                        @Query("companyUid") String companyUid,
                                                        @Query("fromTime") long fromTime,
                                                        @Query("toTime") long toTime);

    /**
     * Order history of this device; times are epoch milliseconds and empty filters match all.
     */
    @GET("pos/order-history/sales")
    Call<DmChangeSaleLogListResponse> getChangeSaleLogs(@Query("deviceCode") String deviceCode,
                                                        @Query("storeId") String storeId,
                                                        @Query("brandId") String brandId,
                                                        @Query("companyId") String companyId,
                                                        @Query("fromTime") long fromTime,
                                                        @Query("toTime") long toTime,
                                                        @Query("search") String search,
                                                        @Query("employeeId") String employeeId,
                                                        @Query("tableId") String tableId);

    /**
     * This takes the same nine filters, in the same order, as getChangeSaleLogs, plus itemId last,
     * and queries the items subpath. A null itemId is left out of the query, while an empty one
     * goes out as itemId= with no value.
     */
    @GET("pos/order-history/items")
    Call<RestAllDmSaleDetailSaleListResponse> getSaleDetailsByItem(@Query("deviceCode") String deviceCode,
                                                                   @Query("storeId") String storeId,
                                                                   @Query("brandId") String brandId,
                                                                   @Query("companyId") String companyId,
                                                                   @Query("fromTime") long fromTime,
                                                                   @Query("toTime") long toTime,
                                                                   @Query("search") String search,
                                                                   @Query("employeeId") String employeeId,
                                                                   @Query("tableId") String tableId,
                                                                   @Query("itemId") String itemId);

    /**
     * This looks up an order by storeId and token, in that order, and parses the answer as
     * RestOrderTokenResponse.
     */
    @GET("pos/orders/by-token")
    Call<RestOrderTokenResponse> getOrderByToken(@Query("storeId") String storeId,
                                                 @Query("token") String token);

    /**
     * O2O orders confirmed from the PDA.
     */
    @POST("pos/o2o-orders")
    Call<DmRevisionObjectsAltResponse> submitOrders(@Body DmRevisionObjectsAltResponse orders);

    /**
     * Transfers received on the store's static wallet QR between the two epoch-millisecond times.
     */
    @GET("pos/static-wallet-charges")
    Call<RestAllFabiStaticPaymentResponse> getListChargeStaticMomo(@Query("brandId") String brandId,
                                                                    @Query("storeId") String storeId,
                                                                    @Query("fromTime") long fromTime,
                                                                    @Query("toTime") long toTime);
}
