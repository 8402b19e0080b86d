package com.stripe.stripeterminal.storage

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A stored trace; its points are LogPointEntity rows whose traceId is this id.
 */
@Entity(tableName = "traces")
internal data class TraceEntity(
    @ColumnInfo(name = "startTimeMs")
    var startTimeMs: Long,

    @PrimaryKey
    @ColumnInfo(name = "id")
    var id: String,

    @ColumnInfo(name = "method")
    var method: String,

    @ColumnInfo(name = "request")
    var request: String,

    @ColumnInfo(name = "accountId")
    var accountId: String,

    @ColumnInfo(name = "exception")
    var exception: String?,

    @ColumnInfo(name = "totalTimeMs")
    var totalTimeMs: Long?,

    @ColumnInfo(name = "response")
    var response: String?
)
