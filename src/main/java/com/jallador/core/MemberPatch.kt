/*
 * Serializable member update; each of its three fields may be omitted from input and then defaults
 * to null.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class MemberPatch(val role: String? = null, val viewAll: Boolean? = null,
                       val remove: Boolean? = null)
