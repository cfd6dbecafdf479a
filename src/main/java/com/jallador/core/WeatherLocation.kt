package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * A city for the weather; id is what WeatherSnapshot.locationId names.
 */
@Serializable
data class WeatherLocation(
    val id: String,
    val name: String,
    val region: String,
    val country: String,
)
