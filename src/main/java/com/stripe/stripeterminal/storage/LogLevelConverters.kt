/*
 * Stores a LogLevel as its enum ordinal and maps the integer back.
 */
package com.stripe.stripeterminal.storage

import androidx.room.TypeConverter
import com.stripe.stripeterminal.log.LogLevel

internal class LogLevelConverters {
  @TypeConverter
  fun fromLogLevel(logLevel: LogLevel): Int {
    return logLevel.ordinal
  }

  @TypeConverter
  fun toLogLevel(logLevelInt: Int): LogLevel {
    // This table must follow LogLevel's declaration order, and any value outside 0 to 3, such as 4
    // or -1, reads as VERBOSE.
    return when (logLevelInt) {
      0 -> LogLevel.NONE
      1 -> LogLevel.ERROR
      2 -> LogLevel.WARNING
      3 -> LogLevel.INFO
      else -> LogLevel.VERBOSE
    }
  }
}
