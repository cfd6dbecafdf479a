/*
 * Serializable review response whose only field is the recorded flag.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class NotificationReviewResult(
    val recorded: Boolean,
)
