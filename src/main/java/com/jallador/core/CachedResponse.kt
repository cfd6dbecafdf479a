package com.jallador.core

/**
 * 캐시된 응답의 키와 JSON 문자열.
 */
data class CachedResponse(val key: String, val json: String)
