/*
 * Defines one admin activity record, serializable with kotlinx.serialization.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding needs all three present.
 */
@Serializable
data class AdminActivity(
    val id: String,
    val action: String,
    val createdAt: String,
)
