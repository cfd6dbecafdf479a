/*
 * Serializable request naming a frame by id; fit, crop offsets and caption settings are optional
 * and decode as null when missing.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class SendRequest(
    val frameId: String,
    val fit: String? = null,
    val cropX: Double? = null,
    val cropY: Double? = null,
    val caption: String? = null,
    val useLibraryCaption: Boolean? = null,
)
