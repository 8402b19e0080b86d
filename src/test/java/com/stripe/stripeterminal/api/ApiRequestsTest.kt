/*
 * Checks the HTTP method, path and ordered form fields that the request classes build for
 * creating, confirming and retrieving payment intents, reading a reusable card and activating a
 * reader. The form helper flattens a FormBody into "name=value" strings in order. The card helper
 * first checks that the type field is card_present, then keeps only the card_present fields with
 * their shared prefix removed. Two reads serve as fixtures: an encrypted EMV read and a swipe with
 * a fallback reason.
 */
package com.stripe.stripeterminal.api

import com.stripe.stripeterminal.model.external.*
import com.stripe.stripeterminal.model.internal.*
import java.util.Hashtable
import okhttp3.FormBody
import okhttp3.Headers.Companion.headersOf
import org.junit.Assert.*
import org.junit.Test

/** The form bodies and paths the request classes build. */
class ApiRequestsTest {
    private val headers = headersOf()
    /**
     * In the confirm form the three arguments appear as emv_data=tlv, track_2=enc2 and
     * track_2_key_id=crypt.
     */
    private val emv = PaymentMethodData.newEncryptedEmvData("tlv", "enc2", "crypt")
    /**
     * encTrack2 becomes track_2, ksn becomes track_2_ksn, and EMPTY_CANDIDATE_LIST becomes
     * swipe_reason=empty_candidate_list; serviceCode appears nowhere among the card fields
     * expected.
     */
    private val swipe = PaymentMethodData.newMsrData(
        Hashtable(mapOf("serviceCode" to "201", "encTrack2" to "t2", "ksn" to "k")), SwipeReason.EMPTY_CANDIDATE_LIST)

    /**
     * Works only for requests whose body is a FormBody; a GET request's null body fails the cast.
     */
    private fun form(request: ApiRequest) = (request.body as FormBody).let { body ->
        (0 until body.size).map { "${body.name(it)}=${body.value(it)}" }
    }

    /** The card fields, without their common "payment_method_data[card_present]" prefix. */
    private fun card(request: ApiRequest) = form(request).let { all ->
        assertEquals("payment_method_data[type]=card_present", all.first { it.startsWith("payment_method_data[type]") })
        // The type field starts with payment_method_data[type] rather than this prefix, which is
        // why it is checked separately above.
        all.filter { it.startsWith(CARD) }.map { it.removePrefix(CARD) }
    }

    @Test
    fun createIntentSendsOnlyTheFieldsThatAreSet() {
        // The metadata entry whose value is null ("note") and every parameter left unset are
        // expected to be left out of the form entirely.
        val params = PaymentIntentParameters(amount = 1000, currency = "usd",
            metadata = mapOf("order" to "7", "note" to null), applicationFeeAmount = 50)
        val request = CreatePaymentIntentRequest(params, headers)
        assertEquals("POST /v1/payment_intents", "${request.method} ${request.path}")
        assertEquals(listOf("payment_method_types[0]=card_present", "amount=1000", "currency=usd",
            "metadata[order]=7", "application_fee_amount=50"), form(request))
    }

    @Test
    fun confirmSendsEmvDataOrTrackDataByReadMethod() {
        val emvRequest = ConfirmPaymentIntentRequest("pi_1", emv, null, headers)
        assertEquals("/v1/payment_intents/pi_1/confirm", emvRequest.path)
        // Both reads are sent with reader=rdr_cert_app; the EMV read is sent as contactless_emv,
        // with the key type fixed to rsa_aes.
        assertEquals(listOf("[reader]=rdr_cert_app", "[read_method]=contactless_emv", "[type]=encrypted_emv",
            "[emv_data]=tlv", "[track_2]=enc2", "[track_2_key_type]=rsa_aes", "[track_2_key_id]=crypt"), card(emvRequest))
        assertEquals(listOf("[reader]=rdr_cert_app", "[read_method]=magnetic_stripe_fallback", "[type]=encrypted_track_data",
            "[track_2]=t2", "[track_2_ksn]=k", "[swipe_reason]=empty_candidate_list"),
            card(ConfirmPaymentIntentRequest("pi_1", swipe, null, headers)))
    }

    @Test
    fun readCardSendsTheCallParamsAndEmvDataWithoutTrack2() {
        // The form begins with metadata and then customer, and the card fields stop at emv_data,
        // so no track_2 fields are sent even though this EMV data carries enc2.
        val emvRequest = CreateCardPaymentMethodRequest(ReadReusableCardParameters("cus_1", mapOf("k" to "v")), emv, null, headers)
        assertEquals("/v1/terminal/read_card_payment_method", emvRequest.path)
        assertEquals(listOf("metadata[k]=v", "customer=cus_1"), form(emvRequest).take(2))
        assertEquals(listOf("[reader]=rdr_cert_app", "[read_method]=contactless_emv", "[type]=encrypted_emv",
            "[emv_data]=tlv"), card(emvRequest))
    }

    @Test
    fun activateDescribesASimulatedOrARealReader() {
        val appInfo = ApplicationInformation("app", "1", "uuid", "dev", "model", "14")
        val info = ReaderInfo(Hashtable(mapOf("hardwareVersion" to "2.0")))
        // The fifth argument, true, together with the overridden serial, makes a reader that the
        // form describes under simulated_hardware, with host_hw_version=simulated in place of the
        // hardwareVersion 2.0 from ReaderInfo.
        val simulated = object : Reader(null, null, DeviceType.CHIPPER_2X, info, true) {
            override val serialNumber = "CHB20SIM"
        }
        // The filter keeps fields that contain the serial prefix CHB or begin with reader[h. For
        // the non-simulated reader only the hardware-model and host-version fields are expected,
        // and the version comes from ReaderInfo.
        val readerFields = { reader: Reader -> form(ActivateReaderRequest(reader, appInfo, headers)).filter { "CHB" in it || "reader[h" in it } }
        assertEquals(listOf("device_serial_number=CHB20SIM", "reader[device_uuid]=CHB20SIM",
            "reader[hardware_model][simulated_hardware][bbpos_hardware]=CHIPPER2X", "reader[host_hw_version]=simulated"),
            readerFields(simulated))
        assertEquals(listOf("reader[hardware_model][bbpos_hardware]=CHIPPER2X", "reader[host_hw_version]=2.0"),
            readerFields(Reader(null, null, DeviceType.CHIPPER_2X, info)))
    }

    @Test
    fun retrieveTakesTheIdBeforeTheSecret() {
        // The path uses only the part before "_secret_", so "pi_1_secret_abc" requests
        // /v1/payment_intents/pi_1 as a GET with no body, while an id without a secret, such as
        // pi_2, is used whole.
        val request = RetrievePaymentIntentRequest("pi_1_secret_abc", headers).toRequest("http://api.test")
        assertEquals("GET http://api.test/v1/payment_intents/pi_1", "${request.method} ${request.url}")
        assertNull(request.body)
        assertEquals("/v1/payment_intents/pi_2", RetrievePaymentIntentRequest("pi_2", headers).path)
    }

    private companion object {
        const val CARD = "payment_method_data[card_present]"
    }
}
