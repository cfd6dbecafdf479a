/*
 * Serializable flag marking an upload cancelled, optionally naming the upload.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * A missing uploadId decodes as null.
 */
@Serializable
data class UploadCancellation(val cancelled: Boolean, val uploadId: String? = null)
