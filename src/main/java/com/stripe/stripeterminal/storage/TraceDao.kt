/*
 * Room access to the traces table: insert one or many rows, read all rows and delete all rows.
 */
package com.stripe.stripeterminal.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
internal interface TraceDao {
    /**
     * On a primary-key clash, REPLACE deletes the old row and writes the new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(traceEntity: TraceEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(traceEntityList: List<TraceEntity>)

    @Query("DELETE FROM traces")
    fun deleteAll()

    @Query("SELECT * FROM traces")
    fun getAll(): List<TraceEntity>
}
