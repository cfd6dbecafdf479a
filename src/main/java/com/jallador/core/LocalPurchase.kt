/*
 * Holds one purchase as an immutable, serializable record whose price is a Long count of cents.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * When decoding, every field except expiresAt must be present; a missing expiresAt becomes null.
 */
@Serializable
data class LocalPurchase(
    val id: String,
    val ownerId: String,
    val spaceId: String,
    val provider: String,
    val tier: String,
    val period: String,
    val priceCents: Long,
    val state: String,
    val cancelAtPeriodEnd: Boolean,
    val expiresAt: String? = null,
    val revision: Long,
    val createdAt: String,
)
