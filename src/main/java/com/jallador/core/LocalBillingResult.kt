/*
 * Serializable pairing of a LocalPurchase with an Entitlement; neither field may be null.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class LocalBillingResult(
    val purchase: LocalPurchase,
    val entitlement: Entitlement
)
