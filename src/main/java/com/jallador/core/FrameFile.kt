package com.jallador.core

/**
 * Equality covers all four fields, so differing metadata makes files unequal.
 */
data class FrameFile(val id: String, val path: String, val checksum: String, val metadata: String)
