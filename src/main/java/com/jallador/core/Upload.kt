/*
 * Holds one upload's details as an immutable value that kotlinx.serialization can encode and
 * decode.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing nullable field becomes null, but a missing field without a default
 * makes decoding fail.
 */
@Serializable
data class Upload(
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
)
