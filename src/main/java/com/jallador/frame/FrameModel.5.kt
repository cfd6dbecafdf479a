/*
 * FrameModel keeps the frame's visible state in a MutableStateFlow and runs one sync pass at a
 * time against the device API. A pass first ensures the device is registered and bound. It then
 * loads the manifest, drops stored files that are no longer listed, and downloads missing media in
 * small concurrent waves that are limited by free space and a deadline. After that it reports
 * which items are ready, posts a status ack and sometimes refreshes the weather. Fields such as
 * pendingReady, reconfirmCached and lastWeather carry state from one pass to the next. When the
 * device is revoked, the pass clears all stored media under playbackLock.
 */
package com.jallador.frame

import android.app.Application
import android.os.SystemClock

import androidx.lifecycle.AndroidViewModel

import com.jallador.core.ApiException
import com.jallador.core.CachedResponse
import com.jallador.core.FrameFile
import com.jallador.core.Manifest
import com.jallador.core.ManifestItem
import com.jallador.core.PairingStatus
import com.jallador.core.PlaybackOrder
import com.jallador.core.WeatherSnapshot
import com.jallador.core.j
import com.jallador.core.objectOf

import java.io.File

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.decodeFromJsonElement

class FrameModel(application: Application) : AndroidViewModel(application) {
    private val api = (application as FrameApplication).api
    private val storage = FrameStorage(application.filesDir)
    private var playbackOrder = PlaybackOrder()
    private var pendingSettings: PendingSettings? = null
    private val state = MutableStateFlow(FrameState())
    private val media = File(application.filesDir, "media")
    private val cache = FrameCache(
        media,
        File(application.filesDir, "thumbnails"),
    )
    /**
     * Marks an error only on transfers whose ids are in checked and leaves the rest untouched. For
     * example, with transfers {a, b} and checked {a}, only a gets the failure text.
     */
    private val downloads = FrameDownloads(cache, api) { _, failure, checked ->
        state.value = state.value.copy(
            transfers = state.value.transfers.mapValues { (id, transfer) ->
                if (id !in checked) transfer else transfer.copy(error = failure)
            },
        )
    }
    /**
     * Holds ids whose readiness must be reported again even when the manifest revision has not
     * changed. Each pass trims it to the ids in the current manifest.
     */
    private val pendingReady = mutableSetOf<String>()
    private val playbackLock = Mutex()
    /**
     * Wall-clock time in milliseconds of the last weather request. Setting it to 0 forces a fetch
     * on the next pass.
     */
    private var lastWeather = 0L
    /**
     * Starts true, so the first pass that completes reports every cached item as ready once.
     */
    private var reconfirmCached = true

    // One sync pass: pairing, manifest, media downloads, readiness reports, status ack and weather.
    private suspend fun tickLocked() {
        // Without a device identity, registration replaces the whole pass, and nothing else runs
        // until the next call.
        if (api.device == null) { register(); return }
        try {
            if (!state.value.bound) {
                val link = api.json.decodeFromJsonElement(PairingStatus.serializer(), api.raw("device/pairing", device = true))
                if (link.bound) {
                    state.value = state.value.copy(bound = true)
                } else {
                    // Keeps a pairing code that is already shown, or else loads the saved one. The
                    // return stops the pass, so no manifest is fetched until the frame is bound.
                    state.value = state.value.copy(pairing = state.value.pairing ?: savedPairing(), pendingOwner = link.pendingOwner)
                    return
                }
            }
            flushSettings()
            val previous = state.value.manifest
            val existing = api.dao.frameFiles()
            // The != false comparison makes needsMedia true when there is no previous manifest. It
            // is also true when any downloadable item lacks a stored file with the same id and
            // checksum on disk. In either case the etag is omitted, so the full manifest is
            // requested.
            val needsMedia = previous?.items?.any { item ->
                item.downloadable && existing.none { it.id == item.id && it.checksum == item.checksum && File(it.path).exists() }
            } != false
            val manifest = api.json.decodeFromJsonElement<Manifest>(api.raw("device/manifest", device = true, etag = if (needsMedia) null else previous?.revision?.toString()))
            // A schema other than 1 throws IllegalArgumentException, not ApiException. It
            // therefore escapes the catch below, while finally still clears syncing.
            require(manifest.schemaVersion == 1L) { "This frame needs an app update." }
            api.dao.saveCache(CachedResponse("frame-manifest", api.json.encodeToString(Manifest.serializer(), manifest)))
            val current = manifest.items.map { it.id }.toSet()
            // Files that the new manifest no longer lists are discarded from the cache and the
            // database before downloads are reconciled.
            existing.filter { it.id !in current }.forEach { cache.discard(it); api.dao.removeFrameFile(it.id) }
            downloads.reconcile(manifest.items)
            if (previous?.settings?.weatherCity?.id != manifest.settings.weatherCity?.id || previous?.settings?.weatherEnabled != manifest.settings.weatherEnabled) lastWeather = 0
            state.value = state.value.copy(manifest = manifest, error = null, transfers = state.value.transfers.filterKeys(current::contains))
            rebuild(manifest)
            val unchanged = previous?.revision == manifest.revision
            pendingReady.retainAll(current)
            val cachedAcks = mutableListOf<ManifestItem>()
            // Items whose stored file matches are never fetched. They are queued for a ready
            // report on the first pass, when the revision changed, or while they are still
            // pending. Other items are fetched only if they are downloadable and have url, bytes
            // and checksum, so items missing any of these are neither fetched nor reported.
            val fetch = manifest.items.filterTo(mutableListOf()) { item ->
                val available = existing.firstOrNull { it.id == item.id }?.takeIf { cache.matches(it, item) } != null
                if (available) {
                    if (reconfirmCached || !unchanged || item.id in pendingReady) cachedAcks += item
                    false
                } else item.downloadable && item.url != null && item.bytes != null && item.checksum != null
            }
            state.value = state.value.copy(syncing = fetch.isNotEmpty())
            downloads.prioritize(fetch, previous?.items ?: emptyList())
            val acks = mutableListOf<ManifestItem>()
            val announced = mutableSetOf<String>()
            // Deadline for starting new chunks, set 20 seconds after the first wave begins; 0
            // means no wave has started. It is checked only between chunks, and each fetch also
            // receives it.
            var nextTime = 0L
            // Works through the queue wave by wave until it drains, storage runs out or the deadline passes.
            queue@ while (fetch.isNotEmpty()) {
                // Chunks a snapshot, so removals from fetch do not disturb the iteration. The
                // outer loop re-chunks what remains. An item that neither fails nor saves stays
                // queued until the deadline ends the loop.
                val chunkSize = if (legacyFrame(getApplication<Application>())) 2 else 8
                for (chunk in fetch.toList().chunked(chunkSize)) {
                    if (nextTime != 0L && SystemClock.elapsedRealtime() >= nextTime) break@queue
                    // Free space is spent item by item. For example, with 500 MB free and items
                    // needing 300 MB and 150 MB, the first is admitted because 500 ≥ 400, leaving
                    // 200. The second needs 250, so it stops the chunk and becomes chunkLimited.
                    // Later, smaller items in that chunk are not tried.
                    var reserved = storage.freeBytes(media)
                    var chunkLimited: ManifestItem? = null
                    // Admits items only while about 100 MB stay free after their download.
                    val room = chunk.takeWhile { item ->
                        val required = downloads.remaining(item)
                        if (reserved < required + 100_000_000) { chunkLimited = item; false } else {
                            reserved -= required; true
                        }
                    }
                    if (room.isNotEmpty()) {
                        // announced ensures each item is reported as downloading only once per
                        // pass.
                        room.filter { item -> announced.add(item.id) }.takeIf(List<ManifestItem>::isNotEmpty)?.let { report(it, "downloading") }
                        if (nextTime == 0L) nextTime = SystemClock.elapsedRealtime() + 20_000
                        // Cancellation is rethrown so that the pass stops. Any other exception is
                        // captured per item, so one failure does not cancel the other downloads in
                        // the wave.
                        val fetched = coroutineScope {
                            room.map { item ->
                                async {
                                    try {
                                        Triple<ManifestItem, File?, Exception?>(item, downloads.fetch(item, nextTime), null)
                                    } catch (failure: CancellationException) {
                                        throw failure
                                    } catch (failure: Exception) {
                                        Triple<ManifestItem, File?, Exception?>(item, null, failure)
                                    }
                                }
                            }.awaitAll()
                        }
                        val networkFailures = mutableListOf<ManifestItem>()
                        val storageFailures = mutableListOf<ManifestItem>()
                        fetched.forEach { (item, saved, outcome) ->
                            if (outcome != null) {
                                state.update { value ->
                                    val transfer = value.transfers[item.id] ?: FrameTransfer(total = item.bytes!!)
                                    value.copy(
                                        transfers = value.transfers + (item.id to transfer.copy(
                                            error = if (isFrameStorageFull(outcome)) "Storage is full"
                                            else "Download interrupted \u00b7 retry available",
                                        )),
                                    )
                                }
                                // Failed items leave the queue for this pass and are tried again
                                // on a later one.
                                fetch.remove(item)
                                if (isFrameStorageFull(outcome)) storageFailures += item else networkFailures += item
                            } else if (saved != null) {
                                // checksum is non-null by the fetch filter. The saved record
                                // stores the serialized item together with its path.
                                api.dao.saveFrameFile(FrameFile(item.id, saved.path, item.checksum!!, api.json.encodeToString(ManifestItem.serializer(), item)))
                                pendingReady += item.id; acks += item; fetch.remove(item)
                            }
                        }
                        // The playback order is rebuilt only when at least one file was saved in
                        // this wave.
                        if (fetched.any { it.second != null }) rebuild(manifest)
                        if (networkFailures.isNotEmpty()) {
                            report(networkFailures, "failed", "download_failed")
                            state.value = state.value.copy(error = "A download will retry when the connection returns.")
                        }
                        if (storageFailures.isNotEmpty()) {
                            report(storageFailures, "failed", "storage_full")
                            state.value = state.value.copy(error = "Storage is full. Existing memories will keep playing.")
                            // A storage-full failure ends the whole queue, not only this chunk.
                            break@queue
                        }
                    }
                    // The value is copied to a val for a smart cast. An item that did not fit the
                    // reserve is reported as failed after the admitted items finish, and the queue
                    // stops.
                    val limited = chunkLimited
                    if (limited != null) {
                        state.value = state.value.copy(error = "Storage is full. Existing memories will keep playing.")
                        ack(limited, "failed", "storage_full")
                        break@queue
                    }
                }
            }
            // Ready reports go in batches of at most 100, downloaded items first and then cached
            // ones.
            acks.chunked(100).forEach { reportReady(it) }
            pendingReady += cachedAcks.map(ManifestItem::id)
            cachedAcks.chunked(100).forEach { reportReady(it) }
            // Reached only when nothing above threw, so a failed pass keeps the full
            // reconfirmation for the next one.
            reconfirmCached = false
            val metrics = getApplication<Application>().resources.displayMetrics
            // The status ack sends an empty items list, and settingsRevision falls back to 1.
            api.raw("device/ack", "POST", objectOf(
                "items" to JsonArray(emptyList()),
                "status" to objectOf(
                    "settingsRevision" to j(manifest.settingsRevision ?: 1L),
                    "freeBytes" to j(storage.freeBytes(media)),
                    "appVersion" to j("0.3.12"),
                    "viewportWidth" to j(metrics.widthPixels),
                    "viewportHeight" to j(metrics.heightPixels),
                ),
            ), device = true)
            // Weather is refreshed at most every 900,000 ms, which is 15 minutes. The timestamp is
            // set before the request, so a failed request, swallowed by runCatching, also waits
            // the full interval.
            if (System.currentTimeMillis() - lastWeather > 900_000) {
                lastWeather = System.currentTimeMillis()
                runCatching {
                    state.value = state.value.copy(weather = api.json.decodeFromJsonElement<WeatherSnapshot?>(api.raw("device/weather", device = true)))
                }
            }
            state.value = state.value.copy(syncedAt = System.currentTimeMillis())
        } catch (error: ApiException) {
            // Only a 401 status or the not_found and device_revoked codes mean the frame was
            // unbound; any other ApiException is rethrown.
            if (error.status != 401 && error.code != "not_found" && error.code != "device_revoked") throw error
            // Under playbackLock, this cancels downloads through an empty reconcile, clears
            // library images on the IO dispatcher, discards cached files and empties both tables.
            // It also drops the device identity, so the next pass registers again.
            playbackLock.withLock {
                downloads.reconcile(emptyList())
                withContext(Dispatchers.IO) { (getApplication<Application>() as FrameApplication).clearLibraryImages() }
                api.dao.frameFiles().forEach { cache.discard(it) }
                api.dao.clearFrameFiles(); api.dao.clearCache()
                api.device = null; playbackOrder.reset(); pendingSettings = null; saveVideoPosition(0L)
                // Replaces the whole state, dropping the manifest, weather and transfers.
                state.value = FrameState(error = "This frame was unbound. Connect it to a family to continue.")
            }
        } finally {
            // Clears syncing on every exit, including the early pairing return and exceptions.
            if (state.value.syncing) state.value = state.value.copy(syncing = false)
        }
    }
}
