/*
 * Serializable restore result pairing a list of purchases with one entitlement.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class LocalRestoreResult(
  val purchases: List<LocalPurchase>,
  val entitlement: Entitlement,
)
