/*
 * Keeps the frame's state in a flow, turns a manifest into a playlist of cached files, and reports
 * asset states to the server through posts to device/ack. rebuild matches manifest items against
 * stored files, then updates the playback order, saves its snapshot and publishes the playlist
 * under playbackLock. retryDownloads clears errors and calls tickLocked while holding syncLock.
 */
package com.jallador.frame

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.jallador.core.Api
import com.jallador.core.CachedResponse
import com.jallador.core.Manifest
import com.jallador.core.ManifestItem
import com.jallador.core.PlaybackOrder
import com.jallador.core.j
import com.jallador.core.objectOf
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.io.File

class FrameModel(application: Application) : AndroidViewModel(application) {
    private val api = Api(application)
    private val state = MutableStateFlow(FrameState())
    private val cache = FrameCache(application, api)
    private val syncLock = Mutex()
    private lateinit var playbackOrder: PlaybackOrder
    private val playbackLock = Mutex()
    /**
     * Ids of items whose ready report is in flight: added before the post and removed once it
     * returns.
     */
    private val pendingReady = mutableSetOf<String>()

    private suspend fun ack(item: ManifestItem, status: String, error: String? = null) {
        report(listOf(item), status, error)
    }

    /**
     * Every item gets the same status; the error key is added only when error is non-null.
     */
    private suspend fun report(items: List<ManifestItem>, status: String, error: String? = null) {
        val reports = items.map { item ->
            JsonObject(
                buildMap<String, JsonElement> {
                    put("assetId", j(item.id))
                    put("state", j(status))
                    error?.let { put("error", j(it)) }
                }
            )
        }
        api.raw("device/ack", "POST", objectOf("items" to JsonArray(reports)), true)
    }

    private suspend fun reportReady(items: List<ManifestItem>) {
        pendingReady += items.map(ManifestItem::id)
        api.raw(
            "device/ack",
            "POST",
            objectOf(
                "items" to
                    JsonArray(
                        items.map { item ->
                            objectOf("assetId" to j(item.id), "state" to j("ready"))
                        }
                    )
            ),
            true
        )
        pendingReady -= items.map(ManifestItem::id).toSet()
    }

    private suspend fun rebuild(manifest: Manifest) {
        // Stored files are indexed by id so each manifest item needs one lookup.
        val files = api.dao.frameFiles().associateBy { it.id }
        // Items with no stored file, or whose file fails cache.matches, are dropped; the rest keep
        // manifest order.
        val playlist = manifest.items.mapNotNull { item ->
            files[item.id]
                ?.takeIf { cache.matches(it, item) }
                ?.let { Playback(item, File(it.path)) }
        }
        // Order update, saved snapshot and published state change together under one lock, so the
        // saved position matches the shown playlist.
        playbackLock.withLock {
            val current = playbackOrder.update(
                ids = playlist.map { it.item.id },
                newMemoriesFirst = manifest.settings.newMemoriesFirst != false
            )
            api.dao.saveCache(
                CachedResponse(
                    "playback-position",
                    api.json.encodeToString(playbackOrder.snapshot())
                )
            )
            state.value = state.value.copy(
                playlist = playlist,
                currentId = current
            )
        }
    }

    suspend fun retryDownloads() =
        syncLock.withLock {
            // Errors on the model and on every transfer are cleared before tickLocked runs.
            state.update { current ->
                current.copy(
                    error = null,
                    transfers = current.transfers.mapValues { it.value.copy(error = null) }
                )
            }
            tickLocked()
        }

}
