package com.norrevik.fabipda.restful;

import app.response.RestDmExtraVatResponse;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Company details for a VAT invoice, looked up by tax code.
 */
public interface TaxCodeApi {

    @GET("tax-codes")
    Call<RestDmExtraVatResponse> searchByTaxCode(@Query("taxCode") String taxCode);
}
