/*
 * Carries one frame's display settings, caption texts and caption or crop edit permissions as a
 * serializable value.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * Only aspectRatio and captionOverride have defaults, so decoded input may omit them; every other
 * field must be present.
 */
@Serializable
data class FramePresentation(
    val frameId: String,
    val fit: String,
    val cropX: Double,
    val cropY: Double,
    val background: String,
    val aspectRatio: Double? = null,
    val caption: String,
    val libraryCaption: String,
    val captionOverride: String? = null,
    val canEditCaption: Boolean,
    val canEditCrop: Boolean,
)
