/*
 * Carries one file upload's metadata, from target space to idempotency key, as a serializable
 * value.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization treats caption, targets and albumId as optional when decoding, since they
 * default to null.
 */
@Serializable
data class UploadRequest(
    val spaceId: String,
    val filename: String,
    val mime: String,
    val bytes: Long,
    val checksum: String,
    val caption: String? = null,
    val targets: List<String>? = null,
    val albumId: String? = null,
    val idempotencyKey: String,
)
