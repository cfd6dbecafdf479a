/*
 * Holds a frame's display, sleep-schedule and weather settings as one serializable value; because
 * the nullable fields default to null, input that omits them still decodes.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * The serialization plugin generates the serializer. The String fields, such as sleepStart and
 * fit, are stored as given, and this class does not check their format.
 */
@Serializable
data class FrameSettings(
    val photoSeconds: Long,
    val fit: String,
    val background: String,
    val muted: Boolean,
    val shuffle: Boolean,
    val timezone: String,
    val sleepStart: String,
    val sleepEnd: String,
    val sleepEnabled: Boolean,
    val volume: Double? = null,
    val brightness: Double? = null,
    val orientation: String? = null,
    val showCaptions: Boolean? = null,
    val newMemoriesFirst: Boolean? = null,
    val clockMode: String? = null,
    val timeFormat: String? = null,
    val weatherEnabled: Boolean? = null,
    val temperatureUnit: String? = null,
    val weatherCity: WeatherLocation? = null
)
