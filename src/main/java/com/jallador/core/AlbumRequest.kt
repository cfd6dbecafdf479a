/*
 * Serializable album payload pairing a space id with a name; decoding fails if either is missing.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class AlbumRequest(
  val spaceId: String,
  val name: String,
)
