/*
 * Holds a code and a name as one kotlinx.serialization payload.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class ClaimRequest(
    val code: String,
    val name: String,
)
