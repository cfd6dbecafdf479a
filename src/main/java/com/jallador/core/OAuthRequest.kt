/*
 * Holds a code and a verifier as one kotlinx-serializable value.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class OAuthRequest(val code: String, val verifier: String)
