/*
 * Holds one serializable page of admin subscriptions plus an optional cursor for the next page.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * nextCursor defaults to null, so decoding still works when input omits it.
 */
@Serializable
data class AdminSubscriptionPage(
    val items: List<AdminSubscription>,
    val nextCursor: String? = null,
)
