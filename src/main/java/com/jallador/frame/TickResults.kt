package com.jallador.frame

import com.jallador.core.ManifestItem
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Downloads the admitted items concurrently and collects every outcome: the downloaded file or
 * the failure for each item, so one failed chunk does not discard the others. Every chunk shares
 * the same deadline.
 */
internal class TickResults(
    private val admitted: List<ManifestItem>,
    private val model: FrameModel,
    private val deadline: Long,
) {
    /**
     * Results keep the order of admitted; an empty list yields an empty result.
     */
    suspend fun run(scope: CoroutineScope): List<Triple<ManifestItem, File?, Exception?>> =
        admitted.map { item ->
            scope.async {
                try {
                    // A null failure marks success.
                    Triple(item, model.downloads.chunk(item, deadline), null)
                } catch (e: Exception) {
                    // Rethrown so cancellation ends the whole run instead of being recorded as a
                    // chunk failure.
                    if (e is CancellationException) throw e
                    Triple(item, null, e)
                }
            }
        }.awaitAll()
}
