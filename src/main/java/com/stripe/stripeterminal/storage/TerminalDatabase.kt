package com.stripe.stripeterminal.storage

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

/**
 * Telemetry waiting to be reported: traces with their log points, and events.
 */
@Database(
    entities = [TraceEntity::class, LogPointEntity::class, EventEntity::class],
    version = 1,
    exportSchema = false
)
@TypeConverters(LogLevelConverters::class)
internal abstract class TerminalDatabase : RoomDatabase() {
    abstract fun traceDao(): TraceDao
    abstract fun logPointDao(): LogPointDao
    abstract fun eventDao(): EventDao

    companion object {
        private const val NAME = "terminal_telemetry.db"

        /**
         * The rows are only a queue for the telemetry service, so a schema change simply drops
         * them rather than needing a migration.
         */
        fun open(context: Context): TerminalDatabase =
            Room.databaseBuilder(context.applicationContext, TerminalDatabase::class.java, NAME)
                .fallbackToDestructiveMigration()
                .build()
    }
}
