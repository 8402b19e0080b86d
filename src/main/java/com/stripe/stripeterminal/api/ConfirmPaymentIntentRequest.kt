/*
 * Builds the form-encoded POST that confirms a payment intent with card-present data read from a
 * reader. The body is built once, at construction, from the read method. EMV reads send TLV data
 * plus optional encrypted track 2. Magstripe-style reads send track 2, its KSN and a swipe reason.
 * Location coordinates are included only when a location is known.
 */
package com.stripe.stripeterminal.api

import android.location.Location
import com.stripe.stripeterminal.model.internal.PaymentMethodData
import com.stripe.stripeterminal.model.internal.ReadMethod
import java.util.Locale
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.RequestBody

class ConfirmPaymentIntentRequest(
    intentId: String,
    data: PaymentMethodData,
    location: Location?,
    override val headers: Headers
) : ApiRequest() {
    override val body: RequestBody = buildBody(data, location)
    override val method = Method.POST
    override val path = String.format(Locale.US, PATH_FORMAT, intentId)

    private fun buildBody(paymentMethodData: PaymentMethodData, location: Location?): RequestBody {
        val bodyBuilder = FormBody.Builder()
        bodyBuilder.add("payment_method_data[type]", "card_present")
        bodyBuilder.add("payment_method_data[card_present][reader]", "rdr_cert_app")
        // Latitude and longitude are sent together, and only when a location is present; with a
        // null location, both fields are omitted.
        location?.let {
            bodyBuilder.add("payment_method_data[card_present][latitude]", it.latitude.toString())
            bodyBuilder.add("payment_method_data[card_present][longitude]", it.longitude.toString())
        }

        // The read method is sent as its own field and also picks which encoding branch below
        // supplies the card data.
        val readMethod = paymentMethodData.readMethod
        bodyBuilder.add("payment_method_data[card_present][read_method]", readMethod.method)
        when (readMethod) {
            // Both EMV read methods require tlv to be non-null, or the !! throws.
            ReadMethod.CONTACTLESS_EMV,
            ReadMethod.CONTACT_EMV -> {
                bodyBuilder.add("payment_method_data[card_present][type]", "encrypted_emv")
                bodyBuilder.add("payment_method_data[card_present][emv_data]", paymentMethodData.tlv!!)
                // Track 2 data is optional for EMV reads
                paymentMethodData.encryptedTrack2?.let {
                    bodyBuilder.add("payment_method_data[card_present][track_2]", it)
                    bodyBuilder.add("payment_method_data[card_present][track_2_key_type]", "rsa_aes")
                    bodyBuilder.add("payment_method_data[card_present][track_2_key_id]",
                        paymentMethodData.cryptogram ?: "")
                }
            }
            // All three magstripe-style methods require both track2 and ksn to be non-null;
            // swipeReason is always sent.
            ReadMethod.CONTACTLESS_MAGSTRIPE_MODE,
            ReadMethod.MAGNETIC_STRIPE_FALLBACK,
            ReadMethod.MAGNETIC_STRIPE_TRACK_2 -> {
                bodyBuilder.add("payment_method_data[card_present][type]", "encrypted_track_data")
                bodyBuilder.add("payment_method_data[card_present][track_2]", paymentMethodData.track2!!)
                bodyBuilder.add("payment_method_data[card_present][track_2_ksn]", paymentMethodData.ksn!!)
                bodyBuilder.add("payment_method_data[card_present][swipe_reason]",
                    paymentMethodData.swipeReason.reason)
            }
        }
        return bodyBuilder.build()
    }

    companion object {
        private const val PATH_FORMAT = "/v1/payment_intents/%s/confirm"
    }
}
