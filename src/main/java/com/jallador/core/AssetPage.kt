/*
 * Holds one page of Asset items; nextCursor defaults to null when the input lacks it.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class AssetPage(val items: List<Asset>, val nextCursor: String? = null)
