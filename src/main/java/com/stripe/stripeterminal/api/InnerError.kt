/*
 * Holds the details of an API error. Gson fills the fields from JSON, with SerializedName mapping
 * snake_case keys such as decline_code and doc_url, while the other fields match their own names.
 */
package com.stripe.stripeterminal.api

import android.annotation.SuppressLint
import com.google.gson.annotations.SerializedName
import com.stripe.stripeterminal.model.external.PaymentIntent
import kotlinx.android.parcel.Parcelize
import android.os.Parcelable

/**
 * Parcelize generates the Parcelable code, including the CREATOR that the suppressed ParcelCreator
 * lint check would otherwise report as missing.
 */
@Parcelize
@SuppressLint("ParcelCreator")
internal data class InnerError(
    internal val charge: String?,
    internal val code: String?,
    @SerializedName("decline_code")
    internal val declineCode: String?,
    @SerializedName("doc_url")
    internal val docUrl: String?,
    internal val message: String?,
    internal val param: String?,
    @SerializedName("payment_intent")
    internal val paymentIntent: PaymentIntent?,
    internal val type: ApiErrorType?
) : Parcelable
