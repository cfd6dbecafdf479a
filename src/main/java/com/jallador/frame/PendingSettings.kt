package com.jallador.frame

import com.jallador.core.FrameSettings
import kotlinx.serialization.Serializable

/**
 * Private to this file, so only code here can create or serialize it.
 */
@Serializable
private data class PendingSettings(val requestId: String, val baseRevision: Long, val settings: FrameSettings)
