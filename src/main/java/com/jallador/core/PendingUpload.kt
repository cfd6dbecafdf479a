/*
 * Room entity whose rows form the upload_queue table, one row per upload, holding file details,
 * targets, an optional album, and progress and error fields.
 */
package com.jallador.core

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The id is the primary key, so no two rows can share it; new rows default to state "queued",
 * offset and progress zero, and null uploadId, tusUrl and error.
 */
@Entity(tableName = "upload_queue")
data class PendingUpload(
    @PrimaryKey val id: String,
    val userId: String,
    val spaceId: String,
    val filename: String,
    val path: String,
    val mime: String,
    val bytes: Long,
    val checksum: String,
    val targets: String,
    val albumId: String? = null,
    val uploadId: String? = null,
    val tusUrl: String? = null,
    val offset: Long = 0,
    val state: String = "queued",
    val progress: Int = 0,
    val error: String? = null
)
