/*
 * Carries upload usage figures beside their limits as one kotlinx-serializable value, with every
 * count held as a Long.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class AdminUploadResourceSummary(
    val heldBytes: Long,
    val byteLimit: Long,
    val activeResources: Long,
    val resourceLimit: Long,
    val unknownEmptyResources: Long,
    val heldUploads: Long,
    val familyResourceLimit: Long,
    val familyExtraBytes: Long
)
