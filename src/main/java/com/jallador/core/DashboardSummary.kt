/*
 * Carries a kotlinx-serializable snapshot of counts for photos, videos, processing, trash,
 * backups, frames and uploads, plus an entitlement and recent items, for one spaceId.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * Only trash, backedUp, backupPending and entitlement have defaults, so input may omit them; if
 * any other field is missing, kotlinx.serialization fails the decode.
 */
@Serializable
data class DashboardSummary(
    val spaceId: String,
    val checkedAt: String,
    val scope: String,
    val photos: Long,
    val videos: Long,
    val processing: Long,
    val failed: Long,
    val trash: Long? = null,
    val backedUp: Long? = null,
    val backupPending: Long? = null,
    val frames: Long,
    val onlineFrames: Long,
    val pausedFrames: Long,
    val pendingUploads: Long,
    val failedUploads: Long,
    val entitlement: Entitlement? = null,
    val recent: List<DashboardRecent>,
)
