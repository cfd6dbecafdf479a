package com.jallador.core

import kotlinx.serialization.Serializable

/** One person row in the admin dashboard. */
@Serializable
data class AdminPerson(
	val id: String,
	val email: String,
	val isOperator: Boolean,
	val createdAt: String,
	/** The person's space, or null if there is none. */
	val spaceId: String? = null,
	val spaceName: String? = null,
	val joinedFamilyCount: Long,
)
