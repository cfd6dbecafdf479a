/*
 * Serializable record of a frame id, whether it is bound, and an optional pending owner.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class PairingStatus(
    val frameId: String,
    val bound: Boolean,
    val pendingOwner: User? = null
)
