/*
 * Each call takes a complete URL through @Url, so the caller supplies the path and query.
 */
package com.example.checkout_for_stripe.network

import com.example.checkout_for_stripe.model.ConnectionToken
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Url

interface BackendService {
    @GET
    fun getConnectionToken(@Url url:String): Call<ConnectionToken>

    @POST
    fun capturePaymentIntent(@Url url:String): Call<Void>
}
