/*
 * Moves the frame between memories. Each command holds playbackLock while it moves playbackOrder,
 * stores its snapshot under the "playback-position" cache key, calls saveVideoPosition with 0L and
 * publishes the new activeAssetId. playbackStep rises on every move, so choosing the same asset
 * again still gives a distinct state.
 */
package com.jallador.frame

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.jallador.core.Api
import com.jallador.core.CachedResponse
import com.jallador.core.PlaybackOrder
import com.jallador.core.PlaybackPosition
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class FrameModel(application: Application) : AndroidViewModel(application) {
    private val api = Api(application)
    private val state = MutableStateFlow(FrameState())
    private var playbackOrder = PlaybackOrder()
    private val playbackLock = Mutex()

    // Only a memory whose file is already on disk can be selected.
    suspend fun playMemory(id: String) = playbackLock.withLock {
        // A failed check throws IllegalArgumentException before select runs, so neither the order
        // nor the state changes.
        require(state.value.playlist.any { it.item.id == id && it.file.exists() }) { "This memory is still downloading." }
        playbackOrder.select(id)
        api.dao.saveCache(CachedResponse("playback-position", api.json.encodeToString(PlaybackPosition.serializer(), playbackOrder.snapshot())))
        saveVideoPosition(0L, id)
        // Only this path clears paused; advance and previous keep the current value.
        state.update { it.copy(activeAssetId = id, playbackStep = it.playbackStep + 1, paused = false) }
    }

    suspend fun advance() = playbackLock.withLock {
        // When unbound, nothing is saved and playbackStep stays unchanged; previous has no such
        // check.
        if (!state.value.bound) return@withLock
        // Shuffle is on only when it is explicitly true, while newMemoriesFirst counts as true
        // when the manifest, settings or flag is null.
        val next = playbackOrder.advance(state.value.manifest?.settings?.shuffle == true, state.value.manifest?.settings?.newMemoriesFirst != false)
        api.dao.saveCache(CachedResponse("playback-position", api.json.encodeToString(PlaybackPosition.serializer(), playbackOrder.snapshot())))
        saveVideoPosition(0L)
        state.value = state.value.copy(activeAssetId = next, playbackStep = state.value.playbackStep + 1)
    }

    suspend fun previous() = playbackLock.withLock {
        val previous = playbackOrder.previous()
        api.dao.saveCache(CachedResponse("playback-position", api.json.encodeToString(PlaybackPosition.serializer(), playbackOrder.snapshot())))
        saveVideoPosition(0L)
        state.value = state.value.copy(activeAssetId = previous, playbackStep = state.value.playbackStep + 1)
    }
}
