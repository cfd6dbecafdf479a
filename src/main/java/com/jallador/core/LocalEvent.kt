/*
 * Serializable record of an action on a purchase, with revision and creation time.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class LocalEvent(
    val id: String,
    val purchaseId: String,
    val action: String,
    val revision: Long,
    val createdAt: String,
)
