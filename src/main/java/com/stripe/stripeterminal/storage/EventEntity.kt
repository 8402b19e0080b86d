/*
 * Room row for the events table, holding the four values Event.create needs to rebuild an event.
 */
package com.stripe.stripeterminal.storage

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "events")
internal data class EventEntity(
    @ColumnInfo(name = "event")
    var event: String,

    @ColumnInfo(name = "scope")
    var scope: String,

    @ColumnInfo(name = "domain")
    var domain: String,

    @ColumnInfo(name = "startTimeMs")
    var startTimeMs: Long,

    @PrimaryKey(autoGenerate = true)
    var uid: Long = 0
)
