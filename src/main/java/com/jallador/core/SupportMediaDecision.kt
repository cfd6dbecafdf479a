/*
 * Serializable decision string plus an optional asset id, null when omitted.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class SupportMediaDecision(val decision: String, val assetId: String? = null)
