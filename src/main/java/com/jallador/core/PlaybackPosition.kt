/*
 * Serializable snapshot of a play queue, with current and resume items plus back and forward id
 * lists.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class PlaybackPosition(
    val ids: List<String> = emptyList(),
    val current: String? = null,
    val pending: List<String> = emptyList(),
    val resume: String? = null,
    val history: List<String> = emptyList(),
    val future: List<String> = emptyList(),
)
