/*
 * Holds an immutable snapshot of update progress, including the checked release, downloaded byte
 * count and any pending install file.
 */
package com.jallador.frame

import java.io.File

data class FrameUpdateState(
    val phase: UpdatePhase = UpdatePhase.IDLE,
    val release: FrameRelease? = null,
    val downloaded: Long = 0,
    val checkedAt: Long? = null,
    val error: String? = null,
    val installRequest: File? = null,
)
