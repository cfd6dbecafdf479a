package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * `AccountExport` is the JSON record of an account data export as exposed
 * by the API. [state] holds the export's current state and
 * [processedFiles]/[totalFiles] report progress. [bytes], [checksum],
 * [expiresAt] and [error] may be absent and then default to null.
 */
@Serializable
data class AccountExport(
    val id: String,
    val userId: String,
    val state: String,
    val processedFiles: Long,
    val totalFiles: Long,
    val bytes: Long? = null,
    val checksum: String? = null,
    val createdAt: String,
    val expiresAt: String? = null,
    val error: String? = null,
)
