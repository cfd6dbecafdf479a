/*
 * Wraps one required name for serialization; decoding input that lacks the name key throws.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class NameRequest(
    val name: String,
)
