package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * Request body carrying a single token.
 */
@Serializable
data class AcceptRequest(val token: String)
