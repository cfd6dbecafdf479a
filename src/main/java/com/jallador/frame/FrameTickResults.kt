/*
 * Starts one concurrent chunk download per admitted item and awaits them all, so results keep the
 * input order and an empty list returns empty.
 */
package com.jallador.frame

import com.jallador.core.ManifestItem
import java.io.File
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun FrameModel.tickResults(
    admitted: List<ManifestItem>,
    deadline: Long,
): List<Triple<ManifestItem, File?, Exception?>> = coroutineScope {
    admitted.map { item -> async { downloadChunk(item, deadline) } }.awaitAll()
}
