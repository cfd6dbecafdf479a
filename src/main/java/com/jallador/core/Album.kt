/*
 * Holds an album's id, space id, name and creation time as one serializable value, all kept as
 * plain strings.
 */
package com.jallador.core

import kotlinx.serialization.Serializable

@Serializable
data class Album(val id: String, val spaceId: String, val name: String, val createdAt: String)
