/*
 * Kotlinx.serialization payload that carries only a single accept flag.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmRequest(
    val accept: Boolean,
)
