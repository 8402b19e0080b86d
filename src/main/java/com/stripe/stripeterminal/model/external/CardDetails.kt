package com.stripe.stripeterminal.model.external

import android.annotation.SuppressLint
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates CREATOR, so the lint check is suppressed.
 */
@SuppressLint("ParcelCreator")
@Parcelize
data class CardDetails(
    /**
     * Card brand.
     */
    val brand: String? = null,
    /**
     * Country of the card.
     */
    val country: String? = null,
    /**
     * The card's expiration month.
     */
    @SerializedName("exp_month")
    val expMonth: Int = 0,
    /**
     * The card's expiration year.
     */
    @SerializedName("exp_year")
    val expYear: Int = 0,
    /**
     * Fingerprint of the card number.
     */
    val fingerprint: String? = null,
    /**
     * Card funding type.
     */
    val funding: String? = null,
    /**
     * The last four digits of the card.
     */
    val last4: String? = null
) : Parcelable
