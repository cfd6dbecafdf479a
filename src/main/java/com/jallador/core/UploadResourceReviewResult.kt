/*
 * Serializable review outcome: recorded and scheduled flags plus a count of released resources.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
public data class UploadResourceReviewResult(
    val recorded: Boolean,
    val scheduled: Boolean,
    val resourcesReleased: Long,
)
