/*
 * Serializable page of admin upload resources, with summary, check time and optional next cursor.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class AdminUploadResourcePage(
    val items: List<AdminUploadResource>,
    val nextCursor: String? = null,
    val summary: AdminUploadResourceSummary,
    val checkedAt: String,
)
