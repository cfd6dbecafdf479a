/*
 * Serializable request naming one event, by its ID, for replay.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class LocalReplayRequest(
  val eventId: String,
)
