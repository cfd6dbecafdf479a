/*
 * Serializable invite payload whose fields may all be omitted when decoded, defaulting to null.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class InviteRequest(
    val role: String? = null,
    val viewAll: Boolean? = null,
    val email: String? = null,
)
