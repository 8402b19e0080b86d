/*
 * Room type converters between Event and EventEntity, where null maps to null in both directions.
 */
package com.stripe.stripeterminal.storage

import androidx.room.TypeConverter
import com.stripe.stripeterminal.log.Event

internal class EventConverters {
  @TypeConverter
  fun eventToEntity(event: Event?): EventEntity? {
    return event?.toEntity()
  }

  @TypeConverter
  fun fromEntity(eventEntity: EventEntity?): Event? {
    // The entity's uid is not carried into the rebuilt Event.
    return eventEntity?.let {
      Event.create(
        it.event,
        it.scope,
        it.domain,
        it.startTimeMs
      )
    }
  }
}
