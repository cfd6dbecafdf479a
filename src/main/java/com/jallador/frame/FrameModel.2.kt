/*
 * Keeps frame settings edited on the device and sends them to the cloud with a revision check.
 * saveSettings, under syncLock, records a pending change, stores it in the cache, applies it
 * locally and then calls action with syncNow. flushSettings sends that pending change as a PATCH.
 * On success, or on a settings_conflict, it clears the pending record and applies the server's
 * settings. applySettings is the one path that rewrites the cached manifest and the state, and
 * pendingSettings and lastWeather are shared between these methods.
 */
package com.jallador.frame

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.jallador.core.Api
import com.jallador.core.ApiException
import com.jallador.core.CachedResponse
import com.jallador.core.FrameSettings
import com.jallador.core.FrameSettingsSnapshot
import com.jallador.core.Manifest
import com.jallador.core.WeatherLocation
import com.jallador.core.j
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject

class FrameModel(application: Application) : AndroidViewModel(application) {
    private val tokenStore = TokenStore(application)
    private val api = Api(application, tokenStore)
    private val state = MutableStateFlow(FrameState())
    private val syncLock = Mutex()

    /**
     * Null when no change is waiting; mirrored under the cache key "device:pending-settings",
     * which is written as "null" once cleared.
     */
    private var pendingSettings: PendingSettings? = null

    private var lastWeather = 0L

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
            state.value = state.value.copy(status = "Saved on frame. Waiting for cloud confirmation.")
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
            state.value = state.value.copy(status = "Settings synced.")
        } catch (error: ApiException) {
            // Any other ApiException propagates with pendingSettings and its cache entry left in
            // place.
            if (error.code != "settings_conflict") throw error
            // The cloud rejected the revision: drop the local change and take the server's settings.
            val latest = api.json.decodeFromJsonElement<FrameSettingsSnapshot>(api.raw("device/settings", auth = true))
            pendingSettings = null
            api.dao.saveCache(CachedResponse("device:pending-settings", "null"))
            applySettings(latest.settings, latest.settingsRevision)
            state.update { it.copy(status = null, settingsConflict = true) }
        }
    }

}
