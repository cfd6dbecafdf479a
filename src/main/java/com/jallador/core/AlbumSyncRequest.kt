/*
 * Serializable payload carrying one required album id; decoding fails without it.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class AlbumSyncRequest(
  val albumId: String,
)
