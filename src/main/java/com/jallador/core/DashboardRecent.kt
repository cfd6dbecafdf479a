/*
 * Serializable entry whose five fields, createdAt included, are all plain strings.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class DashboardRecent(
    val id: String,
    val filename: String,
    val kind: String,
    val state: String,
    val createdAt: String,
)
