/*
 * Serializable payload that carries only a request key string.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable data class ExportRequest(
    val requestKey: String,
)
