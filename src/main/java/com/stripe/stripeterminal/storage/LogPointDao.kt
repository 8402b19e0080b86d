/*
 * Room access to the logpoints table, including a lookup of every point that belongs to one trace.
 */
package com.stripe.stripeterminal.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
internal interface LogPointDao {
    /**
     * REPLACE overwrites a row with the same uid instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(logPoint: LogPointEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(logPointEntityList: List<LogPointEntity>)

    /**
     * This matches the traceId column exactly, so an unknown id yields an empty list.
     */
    @Query("SELECT * FROM logpoints WHERE traceId = :traceId")
    fun getLogPointsForTrace(traceId: String): List<LogPointEntity>

    @Query("DELETE FROM logpoints")
    fun deleteAll()

    @Query("SELECT * FROM logpoints")
    fun getAll(): List<LogPointEntity>
}
