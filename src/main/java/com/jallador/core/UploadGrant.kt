/*
 * Holds one upload's record as an immutable value that kotlinx.serialization can encode and
 * decode, with no checks between fields.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * Properties defaulting to null may be absent when decoding and then read as null; every other
 * property must be present or decoding fails.
 */
@Serializable
data class UploadGrant(
    val id: String,
    val assetId: String? = null,
    val spaceId: String,
    val userId: String,
    val filename: String,
    val mime: String,
    val bytes: Long,
    val checksum: String,
    val offsetBytes: Long,
    val originalKey: String,
    val state: String,
    val error: String? = null,
    val reservedBytes: Long,
    val targets: List<String>,
    val albumId: String? = null,
    val uploadUrl: String,
    val bucket: String,
    val objectName: String,
    val chunkSize: Long,
    val storageApiKey: String? = null,
    val transport: String? = null,
)
