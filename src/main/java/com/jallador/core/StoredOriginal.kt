/*
 * Immutable kotlinx-serializable record whose ten fields have no defaults, so decoding fails
 * unless every one is present.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class StoredOriginal(
    val id: String,
    val source: String,
    val filename: String,
    val mime: String,
    val bytes: Long,
    val countedBytes: Long,
    val state: String,
    val createdAt: String,
    val keepOnDowngrade: Boolean,
    val copies: Long,
)
