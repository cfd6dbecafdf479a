package com.jallador.frame

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.StatFs
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jallador.core.Api
import com.jallador.core.ApiException
import com.jallador.core.CachedResponse
import com.jallador.core.DeviceCredentials
import com.jallador.core.FrameFile
import com.jallador.core.FrameSettings
import com.jallador.core.FrameSettingsSnapshot
import com.jallador.core.Manifest
import com.jallador.core.ManifestItem
import com.jallador.core.PairingRegistration
import com.jallador.core.PairingStatus
import com.jallador.core.PlaybackOrder
import com.jallador.core.PlaybackPosition
import com.jallador.core.WeatherLocation
import com.jallador.core.WeatherSnapshot
import com.jallador.core.j
import com.jallador.core.objectOf
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

@OptIn(ExperimentalSerializationApi::class)
class FrameModel(application: Application, private val storage: FrameStorage) :
    AndroidViewModel(application) {
    /**
     * Secondary constructor that lets the model be built from just the Application, defaulting
     * storage to a FileFrameStorage.
     */
    constructor(application: Application) : this(application, FileFrameStorage())

    val api = Api(application)
    val state = MutableStateFlow(FrameState())
    val hardware: HardwareAdapter = GenericHardware()
    /**
     * Media directory under the app's private files dir, created up front so the cache, the
     * downloads and the StatFs query all find it.
     */
    private val media = File(application.filesDir, "playback").apply { mkdirs() }
    private val cache = FrameCache(media)
    /**
     * Each download's progress is handed back through recordTransfer on Dispatchers.Main.immediate,
     * so that handling never runs on the download's own thread.
     */
    internal val downloads = FrameDownloads(media, storage, api) { item, bytes ->
        withContext(Dispatchers.Main.immediate) { recordTransfer(item, bytes) }
    }
    /**
     * `Mutex` is not reentrant, so code already holding it must call `tickLocked` directly;
     * calling `tick` from inside would suspend forever.
     */
    private val syncLock = Mutex()
    private val prefs = application.getSharedPreferences("frame", Context.MODE_PRIVATE)
    private var playbackOrder = PlaybackOrder()
    private val playbackLock = Mutex()
    /**
     * Starts true, so the first pass that completes reports every cached item as ready once.
     */
    private var reconfirmCached = true
    /**
     * Holds ids whose readiness must be reported again even when the manifest revision has not
     * changed. Each pass trims it to the ids in the current manifest.
     */
    private val pendingReady = mutableSetOf<String>()
    /**
     * Null when no change is waiting; mirrored under the cache key "device:pending-settings",
     * which is written as "null" once cleared.
     */
    private var pendingSettings: PendingSettings? = null
    private var poll: Job? = null
    /**
     * Wall-clock time in milliseconds of the last weather request. Setting it to 0 forces a fetch
     * on the next pass.
     */
    private var lastWeather = 0L

    init {
        // Pairing migration and restore finish in order before the poll loop starts, so polling
        // never sees state that has not been restored yet.
        viewModelScope.launch {
            migratePairing()
            restore()
            poll = launch { runPollLoop(this@FrameModel) }
        }
    }

    /**
     * The position is only returned when the stored asset id matches, so a position saved for "a"
     * at 12000 gives 0 when asked for "b".
     */
    fun videoPosition(assetId: String) = if (prefs.getString("video_asset", null) == assetId) prefs.getLong("video_position", 0L) else 0L

    fun saveVideoPosition(position: Long, assetId: String? = null) {
        // With the default null assetId the stored id is cleared, so videoPosition then returns 0
        // for every asset.
        prefs.edit().putString("video_asset", assetId).putLong("video_position", position).apply()
    }

    fun setPaused(value: Boolean) { prefs.edit().putBoolean("paused", value).apply(); state.value = state.value.copy(paused = value) }
    /**
     * Keeps the frame awake for 30 × 60,000 = 1,800,000 ms, and bumps playbackStep so collectors
     * get a changed state.
     */
    fun wakeTemporarily() { prefs.edit().putLong("awake_until", System.currentTimeMillis() + 30 * 60_000).apply(); state.value = state.value.copy(playbackStep = state.value.playbackStep + 1) }
    fun awakeUntil() = prefs.getLong("awake_until", 0L)
    fun localStorage(): Pair<Long, Long> { val stat = StatFs(media.absolutePath); return stat.totalBytes to stat.availableBytes }
    // Device-authenticated lookup of weather locations matching the query.
    suspend fun searchCities(query: String) = api.json.decodeFromJsonElement(ListSerializer(WeatherLocation.serializer()), api.raw("device/weather/locations?q=${URLEncoder.encode(query, "UTF-8")}", deviceAuth = true))
    /**
     * Sync and cleanup share syncLock, so a manual sync never overlaps a cleanup pass.
     */
    suspend fun syncNow() = syncLock.withLock { tickLocked() }
    suspend fun cleanTemporaryFiles() = syncLock.withLock {
        val desired = api.dao.frameFiles()
        // Cache files not in the DAO's desired frame-file list are removed while the lock is held,
        // so a running tick cannot race the deletion.
        cache.removeOrphans(desired)
        state.value = state.value.copy(notice = "Unused temporary files cleaned. Downloaded memories are kept.")
    }
    fun dismissSettingsConflict() = state.update { it.copy(settingsConflict = false) }

    /*
     * Keeps frame settings edited on the device and sends them to the cloud with a revision check.
     * saveSettings, under syncLock, records a pending change, stores it in the cache, applies it
     * locally and then calls action with syncNow. flushSettings sends that pending change as a PATCH.
     * On success, or on a settings_conflict, it clears the pending record and applies the server's
     * settings. applySettings is the one path that rewrites the cached manifest and the state, and
     * pendingSettings and lastWeather are shared between these methods.
     */
    suspend fun saveSettings(settings: FrameSettings, expectedRevision: Long?) {
        syncLock.withLock {
            val manifest = state.value.manifest ?: error("Connect this frame before saving settings.")
            // An existing pending baseRevision wins, so repeated saves before a sync all compare
            // against the revision the first edit started from: pending base 4 and
            // expectedRevision 6 gives 4; with neither set, the manifest revision or 1 is used.
            val pending = PendingSettings(
                requestId = UUID.randomUUID().toString(),
                baseRevision = pendingSettings?.baseRevision ?: expectedRevision ?: manifest.settingsRevision ?: 1,
                settings = settings
            )
            api.dao.saveCache(CachedResponse("device:pending-settings", api.json.encodeToString(PendingSettings.serializer(), pending)))
            pendingSettings = pending
            // The local revision is not bumped; only the server's reply in flushSettings supplies
            // a new one.
            applySettings(settings, manifest.settingsRevision ?: 1)
            state.value = state.value.copy(notice = "Saved on frame. Waiting for cloud confirmation.")
        }
        // Runs after withLock returns, so the lock is not held during this call.
        action { syncNow() }
    }

    private suspend fun applySettings(settings: FrameSettings, revision: Long) {
        val old = state.value.manifest ?: return
        // Zeroing lastWeather when the city id or the weather toggle changes, e.g. city A to city
        // B.
        if (old.settings.weatherCity?.id != settings.weatherCity?.id || old.settings.weatherEnabled != settings.weatherEnabled) lastWeather = 0
        val updated = old.copy(
            settings = settings,
            settingsRevision = revision,
            items = old.items.map { if (it.fitOverride == false) it.copy(fit = settings.fit) else it }
        )
        api.dao.saveCache(CachedResponse("frame-manifest", api.json.encodeToString(Manifest.serializer(), updated)))
        state.value = state.value.copy(manifest = updated)
        rebuild(updated)
    }

    private suspend fun flushSettings() {
        val pending = pendingSettings ?: return
        val body = api.json.encodeToJsonElement(FrameSettings.serializer(), pending.settings).jsonObject.toMutableMap()
        // The key is always present, as JsonNull when no city is chosen.
        body["weatherCity"] = pending.settings.weatherCity?.let { api.json.encodeToJsonElement(WeatherLocation.serializer(), it) } ?: JsonNull
        body["requestId"] = j(pending.requestId)
        body["expectedSettingsRevision"] = j(pending.baseRevision)
        try {
            val saved = api.json.decodeFromJsonElement<FrameSettingsSnapshot>(api.raw("device/settings", "PATCH", JsonObject(body), true))
            pendingSettings = null
            api.dao.saveCache(CachedResponse("device:pending-settings", "null"))
            applySettings(saved.settings, saved.settingsRevision)
            state.value = state.value.copy(notice = "Settings synced.")
        } catch (error: ApiException) {
            // Any other ApiException propagates with pendingSettings and its cache entry left in
            // place.
            if (error.code != "settings_conflict") throw error
            // The cloud rejected the revision: drop the local change and take the server's settings.
            val latest = api.json.decodeFromJsonElement<FrameSettingsSnapshot>(api.raw("device/settings", deviceAuth = true))
            pendingSettings = null
            api.dao.saveCache(CachedResponse("device:pending-settings", "null"))
            applySettings(latest.settings, latest.settingsRevision)
            state.update { it.copy(notice = null, settingsConflict = true) }
        }
    }

    // The stored pairing keeps only frame id, code and expiry; tokens come from the current device.
    private fun savedPairing(): PairingRegistration? {
        val saved = prefs.getString("pairing", null) ?: return null
        // With no current device there are no tokens to combine, so the saved pairing counts as
        // unreadable.
        val device = api.device ?: return null
        // A missing key, a malformed number or bad JSON gives null instead of an exception.
        return runCatching {
            val json = api.json.parseToJsonElement(saved).jsonObject
            PairingRegistration(
                json.getValue("frameId").jsonPrimitive.content,
                device.deviceToken,
                device.refreshToken,
                json.getValue("pairingCode").jsonPrimitive.content,
                json.getValue("expiresIn").jsonPrimitive.long,
            )
        }.getOrNull()
    }

    private fun savePairing(registration: PairingRegistration) {
        // Device and refresh tokens are not written; savedPairing takes them from api.device each
        // time it reads.
        prefs.edit()
            .putString(
                "pairing",
                objectOf(
                    "frameId" to j(registration.frameId),
                    "pairingCode" to j(registration.pairingCode),
                    "expiresIn" to j(registration.expiresIn),
                ).toString()
            ).apply()
    }

    // Rewrites a stored pairing in the current format, or drops it if it can't be read.
    private fun migratePairing() {
        if (prefs.contains("pairing")) {
            val registration = savedPairing()
            if (registration != null) {
                savePairing(registration)
            } else {
                // This also runs when no device exists, because savedPairing returns null in that
                // case too.
                prefs.edit().remove("pairing").apply()
            }
        }
    }

    // Restores cached state, drops stored files the cached manifest doesn't vouch for, then rebuilds.
    private suspend fun restore() {
        // When these are present, their settings replace the cached manifest's settings once
        // restore publishes the manifest.
        pendingSettings = api.dao.cache("device:pending-settings")
            ?.let { runCatching { api.json.decodeFromString(PendingSettings.serializer(), it.json) }.getOrNull() }
        state.value = state.value.copy(
            paused = prefs.getBoolean("paused", false),
            weather = api.dao.cache("device:device/weather")
                ?.let { runCatching { api.json.decodeFromString(WeatherSnapshot.serializer(), it.json) }.getOrNull() },
        )
        // If nothing is cached or the cache can't be decoded, playback starts from a default
        // PlaybackPosition.
        playbackOrder = PlaybackOrder(
            api.dao.cache("playback-position")
                ?.let { runCatching { api.json.decodeFromString(PlaybackPosition.serializer(), it.json) }.getOrNull() }
                ?: PlaybackPosition()
        )
        val cached = api.dao.cache("frame-manifest")
            ?.let { runCatching { api.json.decodeFromString(Manifest.serializer(), it.json) }.getOrNull() }
        val storedFiles = api.dao.frameFiles()
        if (cached != null) {
            val manifestItems = cached.items.associateBy { it.id }
            storedFiles.forEach { stored ->
                val item = manifestItems[stored.id]
                // A file stays only if the manifest lists its id and cache.verified accepts it;
                // otherwise both the file and its dao row are removed.
                if (item == null || !cache.verified(stored, item)) {
                    cache.discard(stored)
                    api.dao.removeFrameFile(stored.id)
                }
            }
            downloads.reconcile(cached.items)
        }
        // Runs even without a manifest. It re-reads frameFiles so rows removed above are excluded,
        // and it passes the partial download ids along.
        cache.removeOrphans(api.dao.frameFiles(), downloads.partialIds())
        if (cached != null) {
            state.value = state.value.copy(
                bound = api.device != null,
                manifest = cached.copy(settings = pendingSettings?.settings ?: cached.settings),
            )
            // The non-null assertion holds because manifest was set on the line above.
            rebuild(state.value.manifest!!)
        }
    }

    /**
     * Runs the work in viewModelScope, so it is cancelled along with the model. Cancellation is
     * rethrown, and any other Exception's message is stored as error.
     */
    fun action(work: suspend () -> Unit) { viewModelScope.launch { runAction(work) } }

    /*
     * Keeps the frame's link to its server: a server address, device credentials from registration, a
     * pairing code and whether a user has bound the frame. `api` carries the address and credentials,
     * `prefs` stores the pairing, and `state` exposes the current `FrameState`. A frame registers, can
     * renew its pairing code, and becomes bound when `confirm` is accepted. `reconnect`, `confirm` and
     * `tick` share `syncLock`, and the first two end with `tickLocked` under that lock.
     */
    /** Points the frame at another server; a changed address drops the stored pairing. */
    suspend fun reconnect(endpoint: String) = syncLock.withLock {
        // A failed check throws `IllegalStateException` before anything is changed.
        check(!state.value.bound) { "Unbind this frame before changing its server." }
        val normalized = endpoint.trim().trimEnd('/')
        // A parse error gives null and fails `require`. Addresses with user info, a query or a
        // fragment are rejected. A port of -1 means none was given.
        require(runCatching { URI(normalized) }.getOrNull()?.let {
            it.scheme in listOf("http", "https") && !it.host.isNullOrBlank() &&
            it.userInfo == null && it.rawQuery == null && it.rawFragment == null &&
            (it.port == -1 || it.port in 1..65535)
        } == true) { "Enter a valid HTTP or HTTPS server address." }
        // The same address keeps the credentials and the stored pairing and only ticks.
        if (normalized != api.getBaseUrl()) {
            api.setBaseUrl(normalized)
            api.device = null
            prefs.edit().remove("pairing").apply()
            state.value = FrameState()
        }
        tickLocked()
    }

    suspend fun register() {
        val metrics = getApplication<Application>().resources.displayMetrics
        val registration = api.json.decodeFromJsonElement<PairingRegistration>(
            api.raw(
                "device/register",
                method = "POST",
                body = objectOf(
                    "platform" to j("android"),
                    "timezone" to j(ZoneId.systemDefault().id),
                    "appVersion" to j(BuildConfig.VERSION_NAME),
                    "manufacturer" to j(Build.MANUFACTURER),
                    "model" to j(Build.MODEL),
                    "viewportWidth" to j(metrics.widthPixels),
                    "viewportHeight" to j(metrics.heightPixels),
                ),
                deviceAuth = false,
            ),
        )
        api.device = DeviceCredentials(registration.deviceToken, registration.refreshToken)
        savePairing(registration)
        // A fresh registration always starts unbound.
        state.value = state.value.copy(pairing = registration, bound = false, error = null)
    }
    suspend fun renew() {
        val response = api.raw("device/pairing", method = "POST", deviceAuth = true).jsonObject
        // With no pairing in state, the new code is neither shown nor saved.
        state.value.pairing?.copy(
            pairingCode = response.getValue("pairingCode").jsonPrimitive.content,
            expiresIn = response.getValue("expiresIn").jsonPrimitive.long,
        )?.let {
            state.value = state.value.copy(pairing = it, error = null)
            savePairing(it)
        }
    }
    suspend fun confirm(accept: Boolean, syncMemories: Boolean = false) = syncLock.withLock {
        api.raw(
            "device/confirm",
            method = "POST",
            body = objectOf("accept" to j(accept), "syncMemories" to j(syncMemories)),
            deviceAuth = true,
        )
        // Accepting drops the pairing code. Declining keeps it so the same code can still be used.
        state.value = state.value.copy(
            pairing = if (accept) null else state.value.pairing,
            error = null,
            bound = accept,
            notice = null,
        )
        tickLocked()
    }

    suspend fun tick() = syncLock.withLock { tickLocked() }

    // One sync pass: pairing, manifest, media downloads, readiness reports, status ack and weather.
    private suspend fun tickLocked() {
        // Without a device identity, registration replaces the whole pass, and nothing else runs
        // until the next call.
        if (api.device == null) { register(); return }
        try {
            if (!state.value.bound) {
                val link = api.json.decodeFromJsonElement(PairingStatus.serializer(), api.raw("device/pairing", deviceAuth = true))
                if (link.bound) {
                    state.value = state.value.copy(bound = true)
                } else {
                    // Keeps a pairing code that is already shown, or else loads the saved one. The
                    // return stops the pass, so no manifest is fetched until the frame is bound.
                    state.value = state.value.copy(pairing = state.value.pairing ?: savedPairing(), pending = link.pendingOwner)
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
            val manifest = api.json.decodeFromJsonElement<Manifest>(api.raw("device/manifest", deviceAuth = true, etag = if (needsMedia) null else previous?.revision?.toString()))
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
            var deadline = 0L
            // Works through the queue wave by wave until it drains, storage runs out or the deadline passes.
            queue@ while (fetch.isNotEmpty()) {
                // Chunks a snapshot, so removals from fetch do not disturb the iteration. The
                // outer loop re-chunks what remains. An item that neither fails nor saves stays
                // queued until the deadline ends the loop.
                val chunkSize = if (legacyFrame(getApplication<Application>())) 2 else 8
                for (chunk in fetch.toList().chunked(chunkSize)) {
                    if (deadline != 0L && SystemClock.elapsedRealtime() >= deadline) break@queue
                    // Free space is spent item by item. For example, with 500 MB free and items
                    // needing 300 MB and 150 MB, the first is admitted because 500 ≥ 400, leaving
                    // 200. The second needs 250, so it stops the chunk and becomes chunkLimited.
                    // Later, smaller items in that chunk are not tried.
                    var free = storage.freeBytes(media)
                    var chunkLimited: ManifestItem? = null
                    // Admits items only while about 100 MB stay free after their download.
                    val admitted = chunk.takeWhile { item ->
                        val required = downloads.remaining(item)
                        if (free < required + 100_000_000) { chunkLimited = item; false } else {
                            free -= required; true
                        }
                    }
                    if (admitted.isNotEmpty()) {
                        // announced ensures each item is reported as downloading only once per
                        // pass.
                        admitted.filter { item -> announced.add(item.id) }.takeIf(List<ManifestItem>::isNotEmpty)?.let { report(it, "downloading") }
                        if (deadline == 0L) deadline = SystemClock.elapsedRealtime() + 20_000
                        // Cancellation is rethrown so that the pass stops. Any other exception is
                        // captured per item, so one failure does not cancel the other downloads in
                        // the wave.
                        val fetched = tickResults(admitted, deadline)
                        val networkFailures = mutableListOf<ManifestItem>()
                        val storageFailures = mutableListOf<ManifestItem>()
                        fetched.forEach { (item, saved, failure) ->
                            if (failure != null) {
                                state.update { value ->
                                    val transfer = value.transfers[item.id] ?: FrameTransfer(total = item.bytes!!)
                                    value.copy(
                                        transfers = value.transfers + (item.id to transfer.copy(
                                            error = if (failure.isFrameStorageFull()) "Storage is full"
                                            else "Download interrupted \u00b7 retry available",
                                        )),
                                    )
                                }
                                // Failed items leave the queue for this pass and are tried again
                                // on a later one.
                                fetch.remove(item)
                                if (failure.isFrameStorageFull()) storageFailures += item else networkFailures += item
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
                    "appVersion" to j(BuildConfig.VERSION_NAME),
                    "viewportWidth" to j(metrics.widthPixels),
                    "viewportHeight" to j(metrics.heightPixels),
                ),
            ), deviceAuth = true)
            // Weather is refreshed at most every 900,000 ms, which is 15 minutes. The timestamp is
            // set before the request, so a failed request, swallowed by runCatching, also waits
            // the full interval.
            if (System.currentTimeMillis() - lastWeather > 900_000) {
                lastWeather = System.currentTimeMillis()
                runCatching {
                    val weather = api.json.decodeFromJsonElement<WeatherSnapshot?>(api.raw("device/weather", deviceAuth = true))
                    state.update { it.copy(weather = weather) }
                }
            }
            state.value = state.value.copy(lastSync = System.currentTimeMillis())
        } catch (error: ApiException) {
            // Only a 401 status or the not_found and device_revoked codes mean the frame was
            // unbound; any other ApiException is rethrown.
            if (error.status != 401 && error.code != "not_found" && error.code != "device_revoked") throw error
            wipe()
        } finally {
            // Clears syncing on every exit, including the early pairing return and exceptions.
            if (state.value.syncing) state.value = state.value.copy(syncing = false)
        }
    }

    // Under playbackLock, this cancels downloads through an empty reconcile, clears
    // library images on the IO dispatcher, discards cached files and empties both tables.
    // It also drops the device identity, so the next pass registers again.
    private suspend fun wipe() = playbackLock.withLock {
        downloads.reconcile(emptyList())
        withContext(Dispatchers.IO) { (getApplication<Application>() as FrameApplication).clearLibraryImages() }
        api.dao.frameFiles().forEach { cache.discard(it) }
        api.dao.clearFrameFiles(); api.dao.clearCache()
        api.device = null; playbackOrder.reset(); pendingSettings = null; saveVideoPosition(0L)
        // Replaces the whole state, dropping the manifest, weather and transfers.
        state.value = FrameState(error = "This frame was unbound. Connect it to a family to continue.")
    }

    // Forgets this frame on the device only: the same wipe as a revoked frame, under syncLock.
    fun forget() = action { syncLock.withLock { wipe() } }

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
                incoming = playlist.map { it.item.id },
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
                currentAsset = current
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

    // Removes memories on the server, then drops them from the cached manifest,
    // the local files and the transfer list, and rebuilds the slides.
    suspend fun removeMemories(ids: List<String>) {
        // This is set before waiting for the lock, so the flag shows even while a sync is running.
        // The finally block below clears it, even if the server call throws.
        state.update { it.copy(libraryBusy = true) }
        try {
            // Held under the sync lock so a sync cannot run at the same time.
            syncLock.withLock {
                // This runs first, so if it throws, no local data has changed yet.
                api.raw("device/memories", "POST", objectOf("assetIds" to j(ids)), deviceAuth = true)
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
            state.update { it.copy(libraryBusy = false) }
        }
    }


    /*
     * Moves the frame between memories. Each command holds playbackLock while it moves playbackOrder,
     * stores its snapshot under the "playback-position" cache key, calls saveVideoPosition with 0L and
     * publishes the new activeAssetId. playbackStep rises on every move, so choosing the same asset
     * again still gives a distinct state.
     */
    // Only a memory whose file is already on disk can be selected.
    suspend fun playMemory(id: String) = playbackLock.withLock {
        // A failed check throws IllegalArgumentException before select runs, so neither the order
        // nor the state changes.
        require(state.value.playlist.any { it.item.id == id && it.file.exists() }) { "This memory is still downloading." }
        playbackOrder.select(id)
        api.dao.saveCache(CachedResponse("playback-position", api.json.encodeToString(PlaybackPosition.serializer(), playbackOrder.snapshot())))
        saveVideoPosition(0L, id)
        // Only this path clears paused; advance and previous keep the current value.
        state.update { it.copy(currentAsset = id, playbackStep = it.playbackStep + 1, paused = false) }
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
        state.value = state.value.copy(currentAsset = next, playbackStep = state.value.playbackStep + 1)
    }

    suspend fun previous() = playbackLock.withLock {
        val previous = playbackOrder.previous()
        api.dao.saveCache(CachedResponse("playback-position", api.json.encodeToString(PlaybackPosition.serializer(), playbackOrder.snapshot())))
        saveVideoPosition(0L)
        state.value = state.value.copy(currentAsset = previous, playbackStep = state.value.playbackStep + 1)
    }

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
