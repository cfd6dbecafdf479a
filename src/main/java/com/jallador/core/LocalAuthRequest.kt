/*
 * Bundles a provider, challenge and redirect URI into one immutable, serializable value.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class LocalAuthRequest(
    val provider: String,
    val challenge: String,
    val redirectUri: String,
)
