package com.stripe.stripeterminal.model.external

import android.annotation.SuppressLint
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * The card-present details of a charge's payment method.
 */
@SuppressLint("ParcelCreator")
@Parcelize
data class CardPresentDetails(
    val brand: String? = null,
    val country: String? = null,
    @SerializedName("exp_month") val expMonth: Int = 0,
    @SerializedName("exp_year") val expYear: Int = 0,
    val last4: String? = null,
    @SerializedName("read_method") val readMethod: String? = null
) : Parcelable
