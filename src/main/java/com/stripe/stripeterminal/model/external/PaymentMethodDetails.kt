package com.stripe.stripeterminal.model.external

import android.annotation.SuppressLint
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize
import android.os.Parcelable

/**
 * This object contains details about the payment method.
 */
@SuppressLint("ParcelCreator")
@Parcelize
data class PaymentMethodDetails(
    private val type: PaymentMethodType? = null,
    @SerializedName("card_present")
    val cardPresentDetails: CardPresentDetails? = null
) : Parcelable
