/*
 * Serializable invitation record with id, token and url, whose expiry is held as a plain string.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class Invitation(
    val id: String,
    val token: String,
    val url: String,
    val expiresAt: String,
)
