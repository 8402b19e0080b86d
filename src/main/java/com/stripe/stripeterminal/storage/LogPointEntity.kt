/*
 * Room row for one log point, tied to a trace by traceId.
 */
package com.stripe.stripeterminal.storage

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.stripe.stripeterminal.log.LogLevel

@Entity(tableName = "logpoints")
internal data class LogPointEntity(
    @ColumnInfo(name = "message")
    var message: String?,

    @ColumnInfo(name = "exception")
    var exception: String?,

    @ColumnInfo(name = "loglevel")
    var logLevel: LogLevel,

    @ColumnInfo(name = "timeOffsetMs")
    var offsetMs: Long,

    @ColumnInfo(name = "traceId")
    var traceId: String,

    @PrimaryKey(autoGenerate = true)
    var uid: Long = 0
)
