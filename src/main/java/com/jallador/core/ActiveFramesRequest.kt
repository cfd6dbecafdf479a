/*
 * Serializable wrapper that holds a list of string ids as one object.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class ActiveFramesRequest(
    val ids: List<String>
)
