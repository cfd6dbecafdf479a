/*
 * Holds an optional serializable outcome for a mutation, with flags, a frame id and a status.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * Every field is nullable and defaults to null, so keys missing from the input decode as null.
 */
@Serializable
data class MutationResult(
    val updated: Boolean? = null,
    val bound: Boolean? = null,
    val deleted: Boolean? = null,
    val received: Boolean? = null,
    val retrying: Boolean? = null,
    val cancelled: Boolean? = null,
    val frameId: String? = null,
    val status: String? = null,
)
