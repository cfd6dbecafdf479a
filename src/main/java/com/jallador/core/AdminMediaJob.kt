/*
 * Describes one serializable admin media job; a missing error field decodes as null.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class AdminMediaJob(
    val id: String,
    val state: String,
    val attempts: Long,
    val error: String? = null,
    val createdAt: String,
)
