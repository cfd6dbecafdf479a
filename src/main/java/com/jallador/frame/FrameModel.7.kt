/*
 * Keeps the frame's state in a StateFlow and removes memories. Removal calls the server first,
 * then cleans up locally: the cached manifest, stored files, transfer entries and slides. The
 * cache and download helpers both receive this model, and a mutex stops removal and sync from
 * overlapping.
 */
package com.jallador.frame

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.jallador.core.Api
import com.jallador.core.CachedResponse
import com.jallador.core.Manifest
import com.jallador.core.j
import com.jallador.core.objectOf
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class FrameModel(application: Application) : AndroidViewModel(application) {
    private val api = Api(application)
    private val state = MutableStateFlow(FrameState())
    private val cache = FrameCache(this, application)
    internal val downloads = FrameDownloads(this)
    /**
     * A Mutex is not reentrant, so code that holds it must not call anything that takes it again.
     */
    private val syncLock = Mutex()

    // Removes memories on the server, then drops them from the cached manifest,
    // the local files and the transfer list, and rebuilds the slides.
    suspend fun removeMemories(ids: List<String>) {
        // This is set before waiting for the lock, so the flag shows even while a sync is running.
        // The finally block below clears it, even if the server call throws.
        state.update { it.copy(removing = true) }
        try {
            // Held under the sync lock so a sync cannot run at the same time.
            syncLock.withLock {
                // This runs first, so if it throws, no local data has changed yet.
                api.raw("device/memories", "POST", objectOf("assetIds" to j(ids)), authenticated = true)
                // With no manifest loaded, the block returns early and skips the file cleanup and
                // rebuild.
                val updated = state.value.manifest?.let { manifest ->
                    val nextItems = manifest.items.filterNot { it.id in ids }
                    // Only the item list changes; the manifest's other fields are kept.
                    manifest.copy(items = nextItems)
                        .also {
                            api.dao.saveCache(
                                CachedResponse(
                                    "frame-manifest",
                                    api.json.encodeToString(Manifest.serializer(), it),
                                ),
                            )
                            downloads.reconcile(nextItems)
                        }
                } ?: return@withLock
                // Delete the local copies of the removed files.
                api.dao.frameFiles().filter { it.id in ids }.forEach {
                    cache.discard(it)
                    api.dao.removeFrameFile(it.id)
                }
                // Transfers are keyed by memory id, so the removed ids are dropped here.
                state.update { current ->
                    current.copy(
                        manifest = updated,
                        transfers = current.transfers.filterKeys { it !in ids },
                    )
                }
                rebuild(updated)
            }
        } finally {
            state.update { it.copy(removing = false) }
        }
    }

}
