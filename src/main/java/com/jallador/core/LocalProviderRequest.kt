package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * Body of POST billing/local/restore.
 */
@Serializable
data class LocalProviderRequest(val provider: String)
