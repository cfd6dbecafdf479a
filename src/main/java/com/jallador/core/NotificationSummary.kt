/*
 * A serializable record of one notification: recipient, subject, delivery state, attempt count,
 * last error and string timestamps.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * Only the four nullable fields have defaults, so decoded input may omit them but must supply
 * every other field.
 */
@Serializable
data class NotificationSummary(
  val id: String,
  val userId: String,
  val recipient: String,
  val subject: String,
  val createdAt: String,
  val attempts: Long,
  val state: String,
  val lastError: String? = null,
  val providerId: String? = null,
  val availableAt: String,
  val sentAt: String? = null,
  val deliveryAt: String? = null,
)
