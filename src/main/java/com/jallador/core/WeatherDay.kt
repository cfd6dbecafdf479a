package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class WeatherDay(
    val date: String,
    val lowC: Double,
    val highC: Double,
    val condition: String,
    val code: Long,
)
