/*
 * Serializable bundle of a frame ID, device and refresh tokens, a pairing code and an expiry.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class PairingRegistration(
	val frameId: String,
	val deviceToken: String,
	val refreshToken: String,
	val pairingCode: String,
	val expiresIn: Long
)
