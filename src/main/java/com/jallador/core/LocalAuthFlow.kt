/*
 * Holds an id, provider, expiry string and state as an immutable, serializable value.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class LocalAuthFlow(
    val id: String,
    val provider: String,
    val expiresAt: String,
    val state: String,
)
