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

    @Query("SELECT * FROM CachedResponse WHERE responseKey = :key LIMIT 1")
    suspend fun cache(key: String): CachedResponse?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveCache(cache: CachedResponse)

    @Query("DELETE FROM CachedResponse")
    suspend fun clearCache()

    /**
     * Matches every key starting with prefix; unlike clearOtherUserCache, no ':' separator is
     * appended.
     */
    @Query("DELETE FROM CachedResponse WHERE responseKey LIKE :prefix || '%'")
    suspend fun clearUserCache(prefix: String)

    /**
     * Keeps only keys beginning with keep followed by ':'; every other entry is deleted.
     */
    @Query("DELETE FROM CachedResponse WHERE responseKey NOT LIKE :keep || ':%'")
    suspend fun clearOtherUserCache(keep: String)

    @Query("SELECT * FROM PendingUpload WHERE userId = :user ORDER BY createdAt DESC")
    suspend fun pending(user: String): List<PendingUpload>

    @Query("SELECT * FROM PendingUpload ORDER BY createdAt DESC")
    fun watchUploads(): Flow<List<PendingUpload>>

    @Query("SELECT * FROM PendingUpload")
    suspend fun allUploads(): List<PendingUpload>

    @Query("SELECT * FROM PendingUpload WHERE id = :id LIMIT 1")
    suspend fun upload(id: String): PendingUpload?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveUpload(upload: PendingUpload)

    /**
     * Returns the number of rows updated, 0 when no row has this id.
     */
    @Update
    suspend fun updateUpload(upload: PendingUpload): Int

    /**
     * Returns false and writes nothing if old is already gone; the insert and delete commit
     * together.
     */
    @Transaction
    suspend fun replaceExpiredUpload(old: PendingUpload, next: PendingUpload): Boolean {
        if (upload(old.id) == null) {
            return false
        }
        saveUpload(next)
        removeUpload(old.id)
        return true
    }

    @Transaction
    suspend fun retireUpload(item: PendingUpload) {
        // Does nothing if the row is gone or now belongs to another user.
        val current = upload(item.id) ?: return
        if (current.userId != item.userId) {
            return
        }
        // Records a cancellation intent except in these states; the row is marked cancelling
        // either way.
        if (current.state !in listOf("ready", "processing", "cancelled")) {
            saveCancellation(
                UploadCancellationIntent(item.id, item.userId),
            )
        }
        // Copies the stored row, so every field except state keeps its saved value.
        updateUpload(current.copy(state = "cancelling"))
    }

    @Query("DELETE FROM PendingUpload WHERE id = :id")
    suspend fun removeUpload(id: String)

    @Query("DELETE FROM PendingUpload WHERE userId = :user")
    suspend fun clearUploads(user: String)

    @Query("SELECT * FROM UploadCancellationIntent WHERE userId = :user")
    suspend fun cancellations(user: String): List<UploadCancellationIntent>

    @Query("SELECT * FROM UploadCancellationIntent")
    fun watchCancellations(): Flow<List<UploadCancellationIntent>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveCancellation(item: UploadCancellationIntent)

    @Query("DELETE FROM UploadCancellationIntent WHERE id = :id AND userId = :user")
    suspend fun removeCancellation(id: String, user: String)

    @Query("DELETE FROM UploadCancellationIntent WHERE userId = :user")
    suspend fun clearCancellations(user: String)

    @Query("SELECT * FROM FrameFile ORDER BY createdAt ASC")
    suspend fun frameFiles(): List<FrameFile>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveFrameFile(file: FrameFile)

    @Query("DELETE FROM FrameFile WHERE id = :id")
    suspend fun removeFrameFile(id: String)

    @Query("DELETE FROM FrameFile")
    suspend fun clearFrameFiles()
}
