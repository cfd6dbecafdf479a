/*
 * Holds one serializable page of notification summaries, with an optional cursor that defaults to
 * null.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class NotificationPage(
    val items: List<NotificationSummary>,
    val nextCursor: String? = null,
)
