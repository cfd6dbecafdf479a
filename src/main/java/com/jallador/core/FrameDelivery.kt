/*
 * Serializable status record tied to a frameId; when decoding, absent error, updatedAt and
 * lastSeenAt fields take their null defaults.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class FrameDelivery(
    val id: String,
    val frameId: String,
    val name: String,
    val state: String,
    val error: String? = null,
    val updatedAt: String? = null,
    val lastSeenAt: String? = null,
    val online: Boolean,
    val syncEnabled: Boolean,
)
