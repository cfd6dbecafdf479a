/*
 * Carries one upload-resource review as serializable data: four required strings, plus three
 * optional fields that default to null and may be omitted.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
public data class UploadResourceReview(
    val action: String,
    val requestKey: String,
    val revision: String,
    val note: String,
    val providerReference: String? = null,
    val confirmedEmptyRemoved: Boolean? = null,
    val confirmedResourceTerminated: Boolean? = null,
)
