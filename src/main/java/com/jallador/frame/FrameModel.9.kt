/*
 * Handles a failed playback by removing the item's stored file and then rebuilding the current
 * manifest, using the cache and Mutex held by the application object.
 */
package com.jallador.frame

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.jallador.core.ManifestItem
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class FrameModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast assumes the application is a JallaDorApp, and any other Application type throws
     * ClassCastException when the model is created.
     */
    private val cache: FrameCache = (application as JallaDorApp).cache
    private val syncLock: Mutex = (application as JallaDorApp).syncLock

    /**
     * Handles a playback error under the sync lock. It drops the failed item's file from
     * the cache and the local store, and rebuilds the current manifest if there is one.
     * It then reports the failure. A failed report is ignored.
     */
    fun playbackError(item: ManifestItem) = action {
        // Holding the lock makes the lookup, removal, rebuild and report one step for any other
        // code locking this Mutex.
        syncLock.withLock {
            // If no stored file has the item's id, nothing is removed, but the rebuild and report
            // still run.
            api.dao.frameFiles().firstOrNull { it.id == item.id }?.let {
                cache.discard(it)
                api.dao.removeFrameFile(it.id)
            }
            // This runs after the removal, and it is skipped when there is no current manifest.
            state.value.manifest?.let { rebuild(it) }
            runCatching { ack(item, "failed", "playback_error") }
        }
    }

}
