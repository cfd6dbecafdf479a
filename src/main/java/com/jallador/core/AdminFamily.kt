/*
 * Holds one family's administrative summary as a serializable value: owner, tier, storage byte
 * counts and frame and member totals.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * Only graceStartedAt has a default (null), so decoding may omit it; every other property must be
 * present in the input.
 */
@Serializable
data class AdminFamily(
    val id: String,
    val name: String,
    val ownerId: String,
    val ownerEmail: String,
    val tier: String,
    val usedBytes: Long,
    val reservedBytes: Long,
    val graceStartedAt: String? = null,
    val createdAt: String,
    val frameCount: Long,
    val memberCount: Long,
)
