/*
 * Holds a frame record that kotlinx.serialization can encode and decode, with its identity,
 * settings, sync flag and revision counters.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * When decoding, fields without defaults must be present or kotlinx.serialization throws; nullable
 * fields with defaults may be absent and become null.
 */
@Serializable
data class Frame(
    val id: String,
    val spaceId: String? = null,
    val name: String,
    val settings: FrameSettings,
    val syncEnabled: Boolean,
    val lastSeenAt: String? = null,
    val revision: Long,
    val role: String? = null,
    val viewAll: Boolean? = null,
    val online: Boolean? = null,
    val settingsRevision: Long? = null,
    val appliedSettingsRevision: Long? = null
)
