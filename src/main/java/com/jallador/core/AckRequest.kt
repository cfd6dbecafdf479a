/*
 * Serializable wrapper that holds a list of AckItem entries as one object.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class AckRequest(
    val items: List<AckItem>
)
