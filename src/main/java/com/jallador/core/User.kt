package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * Both fields are required, so decoding fails if either key is missing.
 */
@Serializable
data class User(val id: String, val email: String)
