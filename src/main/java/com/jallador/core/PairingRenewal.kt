/*
 * Serializable pairing code and expiry, without the frame and token fields of PairingRegistration.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class PairingRenewal(
	val pairingCode: String,
	val expiresIn: Long
)
