package com.jallador.core

import kotlinx.serialization.Serializable

/** One frame membership in a space, as listed in the admin dashboard. */
@Serializable
data class AdminMembership(
	val id: String,
	val frameName: String,
	val spaceId: String,
	val spaceName: String,
	val role: String,
	val viewAll: Boolean,
)
