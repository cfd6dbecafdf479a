/*
 * Fetches one chunk of an item before the deadline and pairs the item with either the resulting
 * file or the failure.
 */
package com.jallador.frame

import com.jallador.core.ManifestItem
import java.io.File
import java.util.concurrent.CancellationException

// Failures are returned as data so one failing file does not cancel its siblings.
internal suspend fun FrameModel.downloadChunk(
    item: ManifestItem,
    deadline: Long,
): Triple<ManifestItem, File?, Exception?> = try {
    Triple(item, downloads.chunk(item, deadline), null)
} catch (failure: Exception) {
    // Cancellation still propagates, so the enclosing scope can stop every sibling download.
    if (failure is CancellationException) throw failure
    Triple(item, null, failure)
}
