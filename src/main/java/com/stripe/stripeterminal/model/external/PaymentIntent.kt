package com.stripe.stripeterminal.model.external

import android.annotation.SuppressLint
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.stripe.stripeterminal.model.internal.PaymentMethodData
import kotlinx.android.parcel.IgnoredOnParcel
import kotlinx.android.parcel.Parcelize

/**
 * A payment intent as the payments API returns it. paymentMethodData holds the card data that
 * collectPaymentMethod read, until processPayment sends it.
 */
@SuppressLint("ParcelCreator")
@Parcelize
data class PaymentIntent(
    val id: String,
    val amount: Int = 0,
    @SerializedName("amount_capturable") val amountCapturable: Int = 0,
    @SerializedName("amount_received") val amountReceived: Int = 0,
    @SerializedName("capture_method") val captureMethod: String? = null,
    @SerializedName("client_secret") val clientSecret: String? = null,
    val created: Long = 0,
    val currency: String? = null,
    val description: String? = null,
    val metadata: Map<String, String>? = null,
    val status: String? = null,
    @SerializedName("charges") private val chargeList: ChargeList? = null
) : Parcelable {

    @IgnoredOnParcel
    @Transient
    var paymentMethodData: PaymentMethodData? = null

    val charges: List<Charge>
        get() = chargeList?.data ?: emptyList()

    @SuppressLint("ParcelCreator")
    @Parcelize
    data class ChargeList(val data: List<Charge>? = null) : Parcelable

    companion object {
        /**
         * A stand-in intent for reading a reusable card: no amount, created now.
         */
        @JvmStatic
        fun forReusableCard(): PaymentIntent =
            PaymentIntent(id = "", created = System.currentTimeMillis() / 1000)
    }
}
