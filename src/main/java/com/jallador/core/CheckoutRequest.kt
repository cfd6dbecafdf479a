/*
 * Serializable payload of three plain strings; tier and period accept any text.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class CheckoutRequest(
    val spaceId: String,
    val tier: String,
    val period: String
)
