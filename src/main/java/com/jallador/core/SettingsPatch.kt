/*
 * Carries a partial settings update as one serializable value; every field is nullable and
 * defaults to null, so any subset of settings can be given, together with an expected settings
 * revision and a request identifier.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * When decoding with kotlinx.serialization, keys missing from the input take their null defaults
 * instead of failing.
 */
@Serializable
data class SettingsPatch(
    val name: String? = null,
    val photoSeconds: Long? = null,
    val fit: String? = null,
    val background: String? = null,
    val muted: Boolean? = null,
    val shuffle: Boolean? = null,
    val timezone: String? = null,
    val sleepStart: String? = null,
    val sleepEnd: String? = null,
    val sleepEnabled: Boolean? = null,
    val volume: Double? = null,
    val brightness: Double? = null,
    val orientation: String? = null,
    val showCaptions: Boolean? = null,
    val newMemoriesFirst: Boolean? = null,
    val clockMode: String? = null,
    val timeFormat: String? = null,
    val weatherEnabled: Boolean? = null,
    val temperatureUnit: String? = null,
    val weatherCity: WeatherLocation? = null,
    val expectedSettingsRevision: Long? = null,
    val requestId: String? = null,
)
