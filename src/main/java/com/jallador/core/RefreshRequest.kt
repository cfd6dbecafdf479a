/*
 * Serializable refresh payload; an omitted refreshToken decodes to its default of null.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(val refreshToken: String? = null)
