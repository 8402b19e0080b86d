/*
 * Enums for the terminal's connection and payment states, reader events and prompts, supported
 * device types and payment method types.
 */
package com.stripe.stripeterminal.model.external

enum class ConnectionStatus {
    NOT_CONNECTED,
    CONNECTING,
    CONNECTED
}

enum class PaymentStatus {
    NOT_READY,
    READY,
    WAITING_FOR_INPUT,
    PROCESSING
}

enum class ReaderEvent {
    CARD_INSERTED,
    CARD_REMOVED
}

enum class ReaderDisplayMessage {
    INSERT_CARD,
    INSERT_OR_SWIPE_CARD,
    MULTIPLE_CONTACTLESS_CARDS_DETECTED,
    REMOVE_CARD,
    RETRY_CARD,
    SWIPE_CARD,
    TRY_ANOTHER_CARD,
    TRY_ANOTHER_READ_METHOD
}

/**
 * The serial numbers of a device type's readers start with one of its prefixes.
 */
enum class DeviceType(val deviceName: String, val serialPrefixes: List<String>) {
    CHIPPER_2X("chipper_2X", listOf("CHB20", "CHB21")),
    /**
     * With an empty prefix list, no serial number can match a prefix of this type.
     */
    COTS_DEVICE("cots_device", emptyList())
}

enum class PaymentMethodType {
    /**
     * Gson reads and writes these constants as "card" and "card_present", not as the constant
     * names.
     */
    @com.google.gson.annotations.SerializedName("card")
    CARD,
    @com.google.gson.annotations.SerializedName("card_present")
    CARD_PRESENT
}
