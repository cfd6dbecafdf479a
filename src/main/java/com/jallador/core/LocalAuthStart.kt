/*
 * Kotlinx-serializable value holding four required strings; expiresAt stays unparsed text.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class LocalAuthStart(
    val id: String,
    val provider: String,
    val expiresAt: String,
    val url: String
)
