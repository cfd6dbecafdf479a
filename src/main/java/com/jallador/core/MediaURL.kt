/*
 * Serializable value holding one media URL string for kotlinx.serialization.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class MediaURL(
    val url: String
)
