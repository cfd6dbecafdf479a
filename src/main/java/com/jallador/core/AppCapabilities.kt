/*
 * Serializable record of one Boolean per optional service, plus a free-form payment environment
 * string.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class AppCapabilities(
    val email: Boolean,
    val apple: Boolean,
    val google: Boolean,
    val weather: Boolean,
    val payments: Boolean,
    val uploads: Boolean,
    val backup: Boolean,
    val paymentEnvironment: String
)
