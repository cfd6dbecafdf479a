/*
 * Holds a serializable record of two version counters, a sync flag, FrameSettings and a
 * ManifestItem list.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * Both nullable fields default to null, so input lacking them still decodes.
 */
@Serializable
data class Manifest(
    val schemaVersion: Long,
    val revision: Long,
    val syncEnabled: Boolean,
    val settings: FrameSettings,
    val items: List<ManifestItem>,
    val settingsRevision: Long? = null,
    val frameName: String? = null,
)
