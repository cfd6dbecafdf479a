/*
 * Immutable value holding the details of one downloadable release.
 */
package com.jallador.frame

data class FrameRelease(
    val version: String,
    val code: Long,
    val url: String,
    val bytes: Long,
    val sha256: String,
    val certificate: String,
    val minimumSdk: Int,
)
