/*
 * Room access to the events table: insert one or many rows, read all rows and clear the table.
 */
package com.stripe.stripeterminal.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
internal interface EventDao {
    /**
     * REPLACE overwrites the row with the same uid, and an entity with uid 0 gets a new generated
     * key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(event: EventEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(event: List<EventEntity>)

    @Query("DELETE from events")
    fun deleteAll()

    @Query("SELECT * from events")
    fun getAll(): List<EventEntity>
}
