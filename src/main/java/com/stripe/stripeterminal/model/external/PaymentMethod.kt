package com.stripe.stripeterminal.model.external

import android.annotation.SuppressLint
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize
import android.os.Parcelable

/**
 * The PaymentMethod represents a customer's payment instrument (such as a credit card).
 */
@SuppressLint("ParcelCreator")
@Parcelize
data class PaymentMethod(
    val id: String,
    @SerializedName("object")
    private val objectType: String? = null,

    @SerializedName("card")
    val cardDetails: CardDetails? = null,

    private val created: Long = 0,
    val customer: String? = null,
    val livemode: Boolean = false,
    val metadata: Map<String, String>? = HashMap(),
    private val type: String? = null
) : Parcelable
