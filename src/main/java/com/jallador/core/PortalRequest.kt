/*
 * Serializable space request; an omitted billingAccountId decodes to its default of null.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class PortalRequest(
    val spaceId: String,
    val billingAccountId: String? = null,
)
