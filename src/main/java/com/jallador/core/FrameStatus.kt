package com.jallador.core

import kotlinx.serialization.Serializable

/** A frame's health. */
@Serializable
data class FrameStatus(
    val frameId: String,
    val appVersion: String? = null,
    val manufacturer: String? = null,
    val model: String? = null,
    val freeBytes: Long? = null,
    val lastSeenAt: String? = null,
    val downloaded: Long,
    val downloading: Long,
    val failed: Long,
    val totalMemories: Long,
)
