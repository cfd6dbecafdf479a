/*
 * Serializable holder pairing a LocalPurchase list with an environment string.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class LocalBillingStatus(
    val purchases: List<LocalPurchase>,
    val environment: String,
)
