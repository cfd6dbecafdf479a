/*
 * Serializable request naming an asset, with an optional position that is null when omitted.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class AssetPlacementRequest(
    val assetId: String,
    val position: Long? = null,
)
