/*
 * Serializable payload holding one string, the idempotency key, with no checks.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class CancelUploadRequest(
    val idempotencyKey: String
)
