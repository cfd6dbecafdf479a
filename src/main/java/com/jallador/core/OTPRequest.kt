/*
 * Wraps a single email string in a kotlinx-serializable value.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class OTPRequest(val email: String)
