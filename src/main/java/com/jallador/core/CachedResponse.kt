package com.jallador.core

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A cached response's key and its JSON text.
 */
@Entity(tableName = "response_cache")
data class CachedResponse(@PrimaryKey val key: String, val json: String)
