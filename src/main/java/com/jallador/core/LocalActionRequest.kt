/*
 * Serializable action request; decoding fails unless both non-null strings are present.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class LocalActionRequest(
    val action: String,
    val idempotencyKey: String,
)
