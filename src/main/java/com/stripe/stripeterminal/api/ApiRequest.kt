/*
 * Base type for API calls: subclasses supply the path, method, body and headers, and toRequest
 * turns them into an OkHttp Request for ApiClient.
 */
package com.stripe.stripeterminal.api

import okhttp3.Headers
import okhttp3.Request
import okhttp3.RequestBody

abstract class ApiRequest {
    internal abstract val path: String
    internal abstract val method: Method
    internal abstract val body: RequestBody?
    internal abstract val headers: Headers

    enum class Method {
        POST,
        GET
    }

    /**
     * The URL is baseUrl and path joined as plain strings. POST needs a non-null body, or the !!
     * throws, while GET ignores the body.
     */
    fun toRequest(baseUrl: String): Request {
        val builder = when (method) {
            Method.POST -> {
                Request.Builder()
                    .url(baseUrl + path)
                    .headers(headers)
                    .post(body!!)
            }
            Method.GET -> {
                Request.Builder()
                    .url(baseUrl + path)
                    .headers(headers)
            }
        }

        return builder.build()
    }
}
