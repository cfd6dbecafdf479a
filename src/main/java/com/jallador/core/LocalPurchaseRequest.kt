/*
 * Serializable purchase request bundling space, provider, tier, period and an idempotency key.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class LocalPurchaseRequest(
  val spaceId: String,
  val provider: String,
  val tier: String,
  val period: String,
  val idempotencyKey: String,
)
