/*
 * Swipe reasons, each carrying its lowercase string form in reason.
 */
package com.stripe.stripeterminal.model.internal

internal enum class SwipeReason(internal val reason: String) {
    CHIP_ERROR("chip_error"),
    EMPTY_CANDIDATE_LIST("empty_candidate_list")
}
