/*
 * Holds one support media request as a serializable value, with timestamps and state kept as plain
 * strings.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * The last five fields default to null, so decoded input may leave them out.
 */
@Serializable
data class SupportMediaRequest(
    val id: String,
    val userId: String,
    val operatorId: String,
    val reason: String,
    val state: String,
    val createdAt: String,
    val expiresAt: String,
    val approvedAt: String? = null,
    val endedAt: String? = null,
    val assetId: String? = null,
    val filename: String? = null,
    val kind: String? = null,
)
