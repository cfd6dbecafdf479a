package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * Request body confirming account deletion.
 */
@Serializable
data class DeleteAccountRequest(val confirm: String)
