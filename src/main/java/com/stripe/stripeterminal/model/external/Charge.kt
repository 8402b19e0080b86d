/*
 * Holds one charge record as an immutable value. Gson can fill it from JSON, where SerializedName
 * maps the snake_case keys onto camelCase properties. Android can pass it between components as a
 * Parcelable, with the Parcelize plugin generating the code that writes and reads it.
 */
package com.stripe.stripeterminal.model.external

import android.annotation.SuppressLint
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize
import android.os.Parcelable

/**
 * The lint suppression is needed because Parcelize supplies the CREATOR at build time, which lint
 * cannot see. Only id must be given when constructing from Kotlin, and every other property falls
 * back to its default. Amounts are Ints and created is a Long. Related objects such as the payment
 * intent or payment method appear only as string ids, except paymentMethodDetails, which is
 * nested.
 */
@SuppressLint("ParcelCreator")
@Parcelize data class Charge(
        val id: String,
        val amount: Int = 0,
        @SerializedName("amount_refunded") val amountRefunded: Int = 0,
        val application: String? = null,
        @SerializedName("application_fee") val applicationFee: String? = null,
        @SerializedName("application_fee_amount") val applicationFeeAmount: Int = 0,
        @SerializedName("balance_transaction") val balanceTransaction: String? = null,
        val captured: Boolean = false,
        val created: Long = 0,
        val currency: String? = null,
        val customer: String? = null,
        val description: String? = null,
        val dispute: String? = null,
        @SerializedName("failure_code") val failureCode: String? = null,
        @SerializedName("failure_message") val failureMessage: String? = null,
        val invoice: String? = null,
        val livemode: Boolean = false,
        val metadata: Map<String,String>? = null,
        @SerializedName("on_behalf_of") val onBehalfOf: String? = null,
        val order: String? = null,
        val paid: Boolean = false,
        @SerializedName("payment_intent") val paymentIntentId: String? = null,
        @SerializedName("payment_method") val paymentMethodId: String? = null,
        @SerializedName("payment_method_details") val paymentMethodDetails: PaymentMethodDetails? = null,
        @SerializedName("receipt_email") val receiptEmail: String? = null,
        @SerializedName("receipt_number") val receiptNumber: String? = null,
        @SerializedName("receipt_url") val receiptUrl: String? = null,
        val refunded: Boolean = false,
        val review: String? = null,
        @SerializedName("statement_descriptor") val statementDescriptor: String? = null,
        val status: String? = null,
        val transfer: String? = null,
        @SerializedName("transfer_group") val transferGroup: String? = null): Parcelable
