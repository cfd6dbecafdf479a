/*
 * Serializable album-ordering payload; every field is optional and decodes to null when absent.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class AlbumOrderRequest(
  val sort: String? = null,
  val assetIds: List<String>? = null,
  val beforeId: String? = null,
)
