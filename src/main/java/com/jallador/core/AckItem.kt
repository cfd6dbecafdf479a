/*
 * Serializable record pairing an asset id with a state string; the error is optional and defaults
 * to null when omitted.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class AckItem (
    val assetId: String,
    val state: String,
    val error: String? = null
)
