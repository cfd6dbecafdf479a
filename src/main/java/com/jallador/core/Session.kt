/*
 * Serializable session holding an access token and user; a missing refresh token decodes as null.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class Session(
    val accessToken: String,
    val refreshToken: String? = null,
    val user: User,
)
