/*
 * Immutable kotlinx-serializable record of a download's url, byte count, checksum and upload-match
 * flag.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class StoredOriginalDownload(
    val url: String,
    val bytes: Long,
    val checksum: String,
    val matchesUpload: Boolean,
)
