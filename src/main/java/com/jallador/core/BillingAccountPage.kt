/*
 * Holds one page of billing accounts and an optional cursor for the next page.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * Because nextCursor defaults to null, serialized input may leave it out.
 */
@Serializable
data class BillingAccountPage(
    val items: List<BillingAccount>,
    val nextCursor: String? = null,
)
