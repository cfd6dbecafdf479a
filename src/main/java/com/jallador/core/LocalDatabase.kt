/*
 * Room database holding the four entity tables at schema version 2, auto-migrated from version 1,
 * and handing out one shared instance.
 */
package com.jallador.core

import android.content.Context
import androidx.room.AutoMigration
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [CachedResponse::class, PendingUpload::class, UploadCancellationIntent::class, FrameFile::class],
    version = 2,
    autoMigrations = [AutoMigration(from = 1, to = 2)],
)
abstract class LocalDatabase : RoomDatabase() {
    abstract fun dao(): LocalDao

    companion object {
        @Volatile
        private var instance: LocalDatabase? = null

        fun get(context: Context): LocalDatabase = instance ?: synchronized(this) {
            // The instance is checked again under the lock, so racing threads build only one
            // database.
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                LocalDatabase::class.java,
                "jallador.sqlite",
            ).build().also { instance = it }
        }
    }
}
