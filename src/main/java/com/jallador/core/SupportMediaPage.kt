package com.jallador.core

import kotlinx.serialization.Serializable

/** Cursor-paginated list shape (items + nextCursor). **/
@Serializable
data class SupportMediaPage(
    val items: List<SupportMediaRequest>,
    val nextCursor: String? = null
)
