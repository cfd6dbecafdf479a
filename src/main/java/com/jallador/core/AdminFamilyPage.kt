/*
 * Carries one serializable page of AdminFamily items and an optional next cursor, which decodes as
 * null when absent.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class AdminFamilyPage(
    val items: List<AdminFamily>,
    val nextCursor: String? = null,
)
