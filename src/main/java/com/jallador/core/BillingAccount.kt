/*
 * Serializable billing account record with a reference, last verification time as text, and two
 * status flags.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class BillingAccount(
    val id: String,
    val reference: String,
    val lastVerifiedAt: String,
    val unavailable: Boolean,
    val current: Boolean,
)
