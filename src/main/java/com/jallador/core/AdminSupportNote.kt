/*
 * Represents one serializable admin support note, with its creation time kept as an unparsed
 * string.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * Decoding needs every field, since none has a default value.
 */
@Serializable
data class AdminSupportNote(
    val id: String,
    val note: String,
    val createdAt: String,
)
