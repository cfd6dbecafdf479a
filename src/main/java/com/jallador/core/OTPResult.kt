/*
 * Holds a sent flag and an optional localCode, which decodes as null when absent from input.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class OTPResult(val sent: Boolean, val localCode: String? = null)
