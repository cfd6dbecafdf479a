/*
 * Serializable member record; revokedAt defaults to null, so input may omit it.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class Member(
    val id: String,
    val email: String,
    val role: String,
    val viewAll: Boolean,
    val revokedAt: String? = null
)
