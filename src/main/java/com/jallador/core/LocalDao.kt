/*
 * Room data access for four tables: a string-keyed response cache, an upload queue, upload
 * cancellation intents and frame files. Cache clearing works by LIKE patterns, and keys starting
 * with 'device:' or 'public:' survive the per-user sweep. Upload rows carry a state string. The
 * two @Transaction methods read a row before they write, so the check and the change apply as one
 * unit.
 */
package com.jallador.core

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface LocalDao {

    @Query("SELECT * FROM response_cache WHERE key = :key LIMIT 1")
    suspend fun cache(key: String): CachedResponse?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveCache(cache: CachedResponse)

    @Query("DELETE FROM response_cache")
    suspend fun clearCache()

    /**
     * prefix is a LIKE pattern; the caller adds the trailing '%'.
     */
    @Query("DELETE FROM response_cache WHERE `key` LIKE :prefix")
    suspend fun clearUserCache(prefix: String)

    /**
     * Keeps keys matching the LIKE pattern keep and the 'device:' and 'public:' keys; every other
     * entry is deleted.
     */
    @Query("DELETE FROM response_cache WHERE `key` NOT LIKE :keep AND `key` NOT LIKE 'device:%' AND `key` NOT LIKE 'public:%'")
    suspend fun clearOtherUserCache(keep: String)

    /**
     * A 'cancelling' row, and any row in a state other than 'ready' or 'cancelled', counts as
     * pending here.
     */
    @Query("SELECT * FROM upload_queue WHERE userId = :user AND state NOT IN ('ready','cancelled')")
    suspend fun pending(user: String): List<PendingUpload>

    /**
     * Returns the newest rows first by rowid, and the Flow emits again whenever upload_queue
     * changes.
     */
    @Query("SELECT * FROM upload_queue ORDER BY rowid DESC")
    fun watchUploads(): Flow<List<PendingUpload>>

    @Query("SELECT * FROM upload_queue")
    suspend fun allUploads(): List<PendingUpload>

    @Query("SELECT * FROM upload_queue WHERE id = :id LIMIT 1")
    suspend fun upload(id: String): PendingUpload?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveUpload(upload: PendingUpload)

    @Update
    suspend fun updateUpload(upload: PendingUpload): Int

    @Transaction
    suspend fun replaceExpiredUpload(old: PendingUpload, next: PendingUpload): Boolean {
        // If the old row is missing, nothing is written and false is returned.
        if (upload(old.id) == null) {
            return false
        }
        saveUpload(next)
        removeUpload(old.id)
        return true
    }

    @Transaction
    suspend fun retireUpload(item: PendingUpload) {
        // If no row is stored, there is nothing to retire.
        val current = upload(item.id) ?: return
        // The stored owner must match the item's userId; otherwise the row is left untouched.
        if (current.userId != item.userId) {
            return
        }
        // Only rows in a state other than ready, processing or cancelled record a cancellation
        // intent; for example, a 'ready' row just becomes 'cancelling'.
        if (current.state !in listOf("ready", "processing", "cancelled")) {
            saveCancellation(
                UploadCancellationIntent(item.id, item.userId),
            )
        }
        // Copies the stored row rather than item, so its other fields keep their saved values.
        updateUpload(current.copy(state = "cancelling"))
    }

    @Query("DELETE FROM upload_queue WHERE id = :id")
    suspend fun removeUpload(id: String)

    @Query("DELETE FROM upload_queue WHERE userId = :user")
    suspend fun clearUploads(user: String)

    @Query("SELECT * FROM upload_cancellations WHERE userId = :user")
    suspend fun cancellations(user: String): List<UploadCancellationIntent>

    @Query("SELECT * FROM upload_cancellations")
    fun watchCancellations(): Flow<List<UploadCancellationIntent>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveCancellation(item: UploadCancellationIntent)

    /**
     * Deletes only when both id and user match.
     */
    @Query("DELETE FROM upload_cancellations WHERE id = :id AND userId = :user")
    suspend fun removeCancellation(id: String, user: String)

    @Query("DELETE FROM upload_cancellations WHERE userId = :user")
    suspend fun clearCancellations(user: String)

    @Query("SELECT * FROM frame_files")
    suspend fun frameFiles(): List<FrameFile>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveFrameFile(file: FrameFile)

    @Query("DELETE FROM frame_files WHERE id = :id")
    suspend fun removeFrameFile(id: String)

    @Query("DELETE FROM frame_files")
    suspend fun clearFrameFiles()
}
