/*
 * Serializable provider-and-token pair with an optional nonce that is null when omitted.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class IdentityRequest(
    val provider: String,
    val token: String,
    val nonce: String? = null,
)
