package com.jallador.core

import kotlinx.serialization.Serializable

// Paged wrapper
@Serializable
data class UploadPage(val items: List<Upload>, val nextCursor: String? = null)
