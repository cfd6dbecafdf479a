package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * Device token and refresh token pair.
 */
@Serializable
data class DeviceCredentials(val deviceToken: String, val refreshToken: String)
