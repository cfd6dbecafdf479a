/*
 * Serializable auth result: decision is required, and email defaults to null when absent.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class LocalAuthDecision(
    val decision: String,
    val email: String? = null,
)
