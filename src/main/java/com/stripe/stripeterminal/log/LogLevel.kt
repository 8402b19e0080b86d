package com.stripe.stripeterminal.log

/**
 * Ordered from quietest to most verbose: a logger set to a level writes that level and every
 * level before it. LogLevelConverters stores the ordinal, so the order must not change.
 */
enum class LogLevel {
    NONE,
    ERROR,
    WARNING,
    INFO,
    VERBOSE
}
