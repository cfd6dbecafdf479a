/*
 * Serializable wrapper carrying one receipt string, encoded by kotlinx.serialization.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class LocalConfirmRequest(
    val receipt: String,
)
