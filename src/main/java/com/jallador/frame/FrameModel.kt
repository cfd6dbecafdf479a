package com.jallador.frame

import android.app.Application
import android.content.Context
import android.os.StatFs
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jallador.core.Api
import com.jallador.core.PlaybackOrder
import com.jallador.core.WeatherLocation
import java.io.File
import java.net.URLEncoder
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
     * Each finished download is handed back through downloadItem on Dispatchers.Main.immediate, so
     * that handling never runs on the download's own thread.
     */
    internal val downloads = FrameDownloads(media, storage, api) { item, bytes ->
        withContext(Dispatchers.Main.immediate) { downloadItem(item, bytes) }
    }
    private val syncLock = Mutex()
    private val prefs = application.getSharedPreferences("frame", Context.MODE_PRIVATE)
    private var order = PlaybackOrder()
    private val playbackSync = Mutex()
    private var reconfirmCached = true
    private val pendingReady = mutableSetOf<String>()
    private var pendingSettings: PendingSettings? = null
    private var poll: Job? = null
    private var lastWeather = 0L

    init {
        // Pairing migration and restore finish in order before the poll loop starts, so polling
        // never sees state that has not been restored yet.
        viewModelScope.launch {
            migratePairing()
            restore()
            poll = launch { pollLoop() }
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
    suspend fun searchCities(q: String) = api.json.decodeFromJsonElement(ListSerializer(WeatherLocation.serializer()), api.raw("device/weather/locations?q=${URLEncoder.encode(q, "UTF-8")}", device = true))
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

}
