/*
 * Serializable record of three required, non-null strings with no default values.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class SupportMediaCreate(
    val userId: String,
    val reason: String,
    val requestKey: String
)
