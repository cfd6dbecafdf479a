/*
 * Holds one upload's admin record as an immutable serializable value: sizes and counters as Long,
 * timestamps and states as strings, plus retry, empty-confirmation and termination flags.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * Decoding fails if any property without a default is missing; only the four nullable properties
 * defaulting to null may be absent.
 */
@Serializable
data class AdminUploadResource(
    val id: String,
    val spaceId: String,
    val familyExists: Boolean,
    val uploadState: String? = null,
    val state: String,
    val bytes: Long,
    val offsetBytes: Long,
    val heldBytes: Long,
    val activeResources: Long,
    val unknownEmptyResources: Long,
    val createdAt: String,
    val updatedAt: String,
    val cleanupState: String,
    val cleanupAttempts: Long,
    val cleanupError: String? = null,
    val canRetry: Boolean,
    val canConfirmEmpty: Boolean,
    val revision: String,
    val canConfirmTermination: Boolean? = null,
    val resourceTerminated: Boolean? = null
)
