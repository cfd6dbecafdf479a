/*
 * Holds one device's identity, sync and online flags, optional hardware details and three counts
 * as a serializable value.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * Decoding requires every field without a default, while the nullable fields default to null and
 * may be absent from input.
 */
@Serializable
data class AdminDevice(
    val id: String,
    val name: String,
    val syncEnabled: Boolean,
    val online: Boolean,
    val lastSeenAt: String? = null,
    val boundAt: String? = null,
    val appVersion: String? = null,
    val manufacturer: String? = null,
    val model: String? = null,
    val freeBytes: Long? = null,
    val downloadedCount: Long,
    val failedCount: Long,
    val memberCount: Long,
)
