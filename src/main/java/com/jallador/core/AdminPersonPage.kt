package com.jallador.core

import kotlinx.serialization.Serializable

/** A page of [AdminPerson] results with an optional `nextCursor`. */
@Serializable
data class AdminPersonPage(
    val items: List<AdminPerson>,
    val nextCursor: String? = null,
)
