/*
 * Serializable settings; localBilling and capabilities default to null when missing from decoded
 * input.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class AppConfiguration(
    val local: Boolean,
    val localBilling: Boolean? = null,
    val capabilities: AppCapabilities? = null
)
