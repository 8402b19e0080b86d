/*
 * Calls the backend with blocking Retrofit requests to fetch a terminal connection token and to
 * capture a payment intent. One OkHttpClient with a Stetho network interceptor backs one Retrofit
 * instance and the BackendService built from it. Each request builds an absolute URL from BASE_URL
 * and ACCOUNT_ID. Non-success responses and IOExceptions both surface as ConnectionTokenException.
 */
package com.example.checkout_for_stripe.network

import com.example.checkout_for_stripe.model.ConnectionToken
import com.facebook.stetho.okhttp3.StethoInterceptor
import com.stripe.stripeterminal.model.external.ConnectionTokenException
import java.io.IOException
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    var BASE_URL = "http://localhost:8888"
    var ACCOUNT_ID = "YOUR_STRIPE_ACCOUNT_ID"
    private val client: OkHttpClient = OkHttpClient.Builder()
        .addNetworkInterceptor(StethoInterceptor())
        .build()

    /**
     * BASE_URL is read once, when the object initialises. Later reassignment still reaches
     * requests only because each call passes a full URL.
     */
    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
    private val service = retrofit.create(BackendService::class.java)

    @Throws(
        ConnectionTokenException::class
    )
    internal fun capturePaymentIntent(id: String) {
        try
        {

            val call: Call<Void> = service.capturePaymentIntent(BASE_URL+"/capturePaymentIntent?paymentIntentId="+id+"&accountId="+ACCOUNT_ID)
            // execute() runs synchronously, blocking the caller until a response arrives or an
            // IOException is thrown.
            val response: Response<Void> = call.execute()
            if (!response.isSuccessful) {
                if (response.body() == null) {
                    throw ConnectionTokenException("Failed to process payment")
                }
                throw ConnectionTokenException(response.body().toString())
            }
        }
        catch (e:IOException)
        {
            throw ConnectionTokenException(e.message.toString())
        }
    }

    @Throws(
        ConnectionTokenException::class
    )
    internal fun createConnectionToken(): String {
        try {
            val call: Call<ConnectionToken> = service.getConnectionToken(BASE_URL+"/getTerminalConnectionToken?accountid="+ACCOUNT_ID)
            val response: Response<ConnectionToken> = call.execute()
            // A 2xx reply with no body also counts as failure, so the !! below never meets null.
            if (!response.isSuccessful || response.body() == null) {
                throw ConnectionTokenException("Creating connection token failed: $BASE_URL/getTerminalConnectionToken?accountid=$ACCOUNT_ID")
            }
            return response.body()!!.secret
        } catch (e: IOException) {
            // The IOException is kept as the cause, while the message names the URL that was
            // tried.
            throw ConnectionTokenException("Creating connection token failed: $BASE_URL/getTerminalConnectionToken?accountid=$ACCOUNT_ID", e)
        }
    }
}
