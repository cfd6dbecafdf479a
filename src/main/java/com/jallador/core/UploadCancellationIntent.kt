package com.jallador.core

// UploadCancellationIntent - intent for cancelling upload operations
data class UploadCancellationIntent(
    val id: String,
    val userId: String
)
