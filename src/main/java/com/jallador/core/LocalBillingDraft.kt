/*
 * Serializable pairing of a LocalPurchase with an optional receipt, null by default.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class LocalBillingDraft(
    val purchase: LocalPurchase,
    val receipt: String? = null
)
