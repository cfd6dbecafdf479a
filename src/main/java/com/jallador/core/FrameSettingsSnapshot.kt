/*
 * Holds named frame settings with two revision counters, as one serializable value.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * The generated serializer requires FrameSettings to be serializable too.
 */
@Serializable
data class FrameSettingsSnapshot(
    val name: String,
    val settings: FrameSettings,
    val settingsRevision: Long,
    val appliedSettingsRevision: Long
)
