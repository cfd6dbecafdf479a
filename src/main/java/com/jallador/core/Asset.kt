/*
 * Holds one uploaded file's metadata as a serializable record, with optional keys and sizes for
 * derived display and thumbnail copies and optional permission flags.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * Properties without defaults, such as createdAt and keepOnDowngrade, must be present when
 * decoding; those defaulting to null may be omitted.
 */
@Serializable
data class Asset(
    val id: String,
    val spaceId: String,
    val uploadedBy: String,
    val filename: String,
    val mime: String,
    val kind: String,
    val bytes: Long,
    val checksum: String,
    val caption: String,
    val state: String,
    val originalKey: String,
    val displayKey: String? = null,
    val thumbnailKey: String? = null,
    val displayChecksum: String? = null,
    val displayBytes: Long? = null,
    val durationSeconds: Double? = null,
    val createdAt: String,
    val trashedAt: String? = null,
    val keepOnDowngrade: Boolean,
    val canEditCaption: Boolean? = null,
    val canWithdraw: Boolean? = null,
    val canManageOriginal: Boolean? = null,
    val canViewMedia: Boolean? = null,
)
