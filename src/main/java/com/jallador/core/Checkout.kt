/*
 * Serializable value holding a single url string, accepted without validation.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class Checkout(val url: String)
