/*
 * Builds the form-encoded POST that creates a card-present payment method from reader data,
 * optionally tagged with metadata and a customer. It shares its card fields with the confirm
 * request. It sends one verification field, chosen by read method: TLV emv_data for EMV reads, or
 * a swipe reason for magstripe-style reads. The body is fixed at construction from the arguments.
 */
package com.stripe.stripeterminal.api

import android.location.Location
import com.stripe.stripeterminal.model.external.ReadReusableCardParameters
import com.stripe.stripeterminal.model.internal.PaymentMethodData
import com.stripe.stripeterminal.model.internal.ReadMethod
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.RequestBody

/**
 * params may be null, in which case no metadata or customer fields are sent.
 */
class CreateCardPaymentMethodRequest(
    params: ReadReusableCardParameters?,
    data: PaymentMethodData,
    location: Location?,
    override val headers: Headers
) : ApiRequest() {
    override val body: RequestBody = buildBody(params, data, location)
    override val path = PATH
    override val method = Method.POST

    private fun buildBody(
        params: ReadReusableCardParameters?,
        paymentMethodData: PaymentMethodData,
        location: Location?
    ): RequestBody {
        val bodyBuilder = FormBody.Builder()

        // apply optional call params
        params?.let { p ->
            p.metadata?.let {
                // Each metadata entry becomes its own field. For example, key "order" with value
                // "42" becomes metadata[order]=42. Entries whose value is null are skipped.
                for (key in it.keys) {
                    val value = it[key]
                    if (value != null) {
                        bodyBuilder.add(String.format(METADATA, key), value)
                    }
                }
            }
            // customer is added only when set.
            p.customer?.let { bodyBuilder.add("customer", it) }
        }

        // apply required data
        bodyBuilder.add("payment_method_data[type]", CARD_PRESENT)
        bodyBuilder.add("payment_method_data[card_present][reader]", "rdr_cert_app")
        // Coordinates are sent only when a location is known.
        location?.let {
            bodyBuilder.add("payment_method_data[card_present][latitude]", it.latitude.toString())
            bodyBuilder.add("payment_method_data[card_present][longitude]", it.longitude.toString())
        }

        val readMethod = paymentMethodData.readMethod
        bodyBuilder.add("payment_method_data[card_present][read_method]", readMethod.method)
        // Each branch fills in the verification field's name and value, and they are added after
        // the branch. EMV gives emv_data from tlv; magstripe gives swipe_reason.
        val verifyParam: String
        val verifyData: String
        when (readMethod) {
            ReadMethod.CONTACT_EMV,
            ReadMethod.CONTACTLESS_EMV -> {
                bodyBuilder.add("payment_method_data[card_present][type]", "encrypted_emv")
                // EMV reads require tlv to be non-null, or the !! throws. Unlike the confirm
                // request, no encrypted track 2 is sent here.
                verifyData = paymentMethodData.tlv!!
                verifyParam = "payment_method_data[card_present][emv_data]"
            }
            ReadMethod.CONTACTLESS_MAGSTRIPE_MODE,
            ReadMethod.MAGNETIC_STRIPE_FALLBACK,
            ReadMethod.MAGNETIC_STRIPE_TRACK_2 -> {
                bodyBuilder.add("payment_method_data[card_present][type]", "encrypted_track_data")
                // Magstripe-style reads require track2 and ksn to be non-null, or the !! throws.
                bodyBuilder.add("payment_method_data[card_present][track_2]", paymentMethodData.track2!!)
                bodyBuilder.add("payment_method_data[card_present][track_2_ksn]", paymentMethodData.ksn!!)
                verifyData = paymentMethodData.swipeReason.reason
                verifyParam = "payment_method_data[card_present][swipe_reason]"
            }
        }
        bodyBuilder.add(verifyParam, verifyData)
        return bodyBuilder.build()
    }

    companion object {
        private const val CARD_PRESENT = "card_present"
        private const val METADATA = "metadata[%s]"
        private const val PATH = "/v1/terminal/read_card_payment_method"
    }
}
