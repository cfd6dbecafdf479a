/*
 * Serializable record of requested frame settings with their request id and base revision.
 */
package com.jallador.frame

import com.jallador.core.FrameSettings
import kotlinx.serialization.Serializable

@Serializable
internal data class PendingSettings(val requestId: String, val baseRevision: Long, val settings: FrameSettings)
