/*
 * Carries weather as a serializable value: an enabled flag, a list of days, and optional current
 * readings.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * Only enabled and days lack defaults, so decoding fails when either is missing.
 */
@Serializable
data class WeatherSnapshot(
    val enabled: Boolean,
    val reason: String? = null,
    val updatedAt: String? = null,
    val tempC: Double? = null,
    val condition: String? = null,
    val code: Long? = null,
    val timezone: String? = null,
    val days: List<WeatherDay>,
    val locationId: String? = null,
)
