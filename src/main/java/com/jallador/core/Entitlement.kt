/*
 * Serializable record of a tier's byte capacity, frames, video seconds, used bytes and reserved
 * bytes.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * The null-defaulted fields may be omitted from decoded input.
 */
@Serializable
data class Entitlement(
    val tier: String,
    val capacityBytes: Long,
    val frames: Long,
    val videoSeconds: Long,
    val usedBytes: Long,
    val reservedBytes: Long,
    val graceStartedAt: String? = null,
    val provider: String? = null,
    val expiresAt: String? = null,
)
