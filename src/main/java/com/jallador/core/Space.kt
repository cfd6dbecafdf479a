/*
 * Serializable record of a space: its owner, name, used and reserved byte counts, tier, and an
 * optional grace start.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable data class Space(
    val id: String,
    val ownerId: String,
    val name: String,
    val usedBytes: Long,
    val reservedBytes: Long,
    val tier: String,
    val graceStartedAt: String? = null,
)
