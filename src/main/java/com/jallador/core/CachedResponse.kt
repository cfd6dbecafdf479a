package com.jallador.core

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 캐시된 응답의 키와 JSON 문자열.
 */
@Entity(tableName = "response_cache")
data class CachedResponse(@PrimaryKey val key: String, val json: String)
