/*
 * Holds the card data from one read, tagged with its ReadMethod. Each factory fills only the
 * fields its read method carries: newEmvData takes TLV for contact EMV; newEncryptedEmvData takes
 * TLV, encrypted track 2 and a cryptogram for contactless EMV; newMsrData takes track 2 and its
 * KSN for a swipe.
 */
package com.stripe.stripeterminal.model.internal

import java.util.Hashtable

/**
 * The card data a read produced, in the form its read method sends it.
 */
class PaymentMethodData private constructor(
    val readMethod: ReadMethod,
    val tlv: String? = null,
    val encryptedTrack2: String? = null,
    val cryptogram: String? = null,
    val track2: String? = null,
    val ksn: String? = null,
    internal val swipeReason: SwipeReason = SwipeReason.CHIP_ERROR
) {
    companion object {
        @JvmStatic
        fun newEmvData(tlv: String) = PaymentMethodData(ReadMethod.CONTACT_EMV, tlv = tlv)

        /**
         * A swipe of a card whose service code says it has a chip is a fallback from the chip.
         */
        internal fun newMsrData(data: Hashtable<String, String>, swipeReason: SwipeReason) =
            PaymentMethodData(
                if (data[SERVICE_CODE]?.firstOrNull() in CHIP_SERVICE_CODES) {
                    // Only the first character of the service code decides. For example, "201" or
                    // "601" gives a fallback swipe and "101" a plain track-2 swipe. A missing or
                    // empty service code gives null, which is not in the list.
                    ReadMethod.MAGNETIC_STRIPE_FALLBACK
                } else {
                    ReadMethod.MAGNETIC_STRIPE_TRACK_2
                },
                track2 = data[ENC_TRACK_2],
                ksn = data[KSN],
                swipeReason = swipeReason
            )

        @JvmStatic
        fun newEncryptedEmvData(emvBlob: String, encryptedTrack2: String, cryptogram: String) =
            PaymentMethodData(
                ReadMethod.CONTACTLESS_EMV,
                tlv = emvBlob,
                encryptedTrack2 = encryptedTrack2,
                cryptogram = cryptogram
            )

        /**
         * These are the Hashtable keys newMsrData reads. track2 is filled from the value stored
         * under encTrack2.
         */
        private const val ENC_TRACK_2 = "encTrack2"
        private const val KSN = "ksn"
        private const val SERVICE_CODE = "serviceCode"
        private val CHIP_SERVICE_CODES = listOf('2', '6')
    }
}

/**
 * Each method string is the lowercase wire name of a read method, such as the contact_emv that a
 * charge's card details report.
 */
enum class ReadMethod(val method: String) {
    CONTACT_EMV("contact_emv"),
    CONTACTLESS_EMV("contactless_emv"),
    CONTACTLESS_MAGSTRIPE_MODE("contactless_magstripe_mode"),
    MAGNETIC_STRIPE_FALLBACK("magnetic_stripe_fallback"),
    MAGNETIC_STRIPE_TRACK_2("magnetic_stripe_track2")
}
