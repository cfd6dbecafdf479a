package com.jallador.core

import kotlinx.serialization.Serializable

// Carries the email and the confirmation `code` to verify.
@Serializable
data class VerifyRequest(val email: String, val code: String)
