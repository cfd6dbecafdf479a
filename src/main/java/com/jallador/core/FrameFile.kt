/*
 * Room row in table frame_files, keyed by id, storing path, checksum and metadata as plain
 * strings.
 */
package com.jallador.core

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "frame_files")
data class FrameFile(@PrimaryKey val id: String, val path: String, val checksum: String, val metadata: String)
