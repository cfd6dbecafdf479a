/*
 * Holds one manifest entry as an immutable value that kotlinx.serialization can encode and decode.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * Decoding fails if a field without a default is absent; a missing url, checksum, bytes or
 * fitOverride becomes null.
 */
@Serializable
data class ManifestItem(
    val id: String,
    val kind: String,
    val caption: String,
    val url: String? = null,
    val checksum: String? = null,
    val bytes: Long? = null,
    val downloadable: Boolean,
    val createdAt: String,
    val fit: String,
    val cropX: Double,
    val cropY: Double,
    val fitOverride: Boolean? = null,
)
