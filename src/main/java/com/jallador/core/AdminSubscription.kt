/*
 * Holds one subscription record as strings and flags, which kotlinx.serialization can encode and
 * decode.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * Only the three trailing nullable fields may be missing when decoding, and they then become null.
 */
@Serializable
data class AdminSubscription(
    val id: String,
    val provider: String,
    val tier: String,
    val state: String,
    val environment: String,
    val reference: String,
    val expiresAt: String,
    val updatedAt: String,
    val grantsAccess: Boolean,
    val cancelAtPeriodEnd: Boolean? = null,
    val period: String? = null,
    val purchaseState: String? = null,
)
