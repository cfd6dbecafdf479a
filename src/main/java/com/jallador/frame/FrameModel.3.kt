/*
 * Holds the picture frame's view-model state: it keeps pairing details in shared preferences and
 * restores cached pending settings, weather, playback position and manifest from the dao.
 * FrameDownloads gets the dao log and refreshCacheState as callbacks. Restore has a fixed order.
 * It drops stored files that don't match the cached manifest, reconciles downloads, removes
 * orphans, then publishes the manifest and rebuilds. Work launched through action reports any
 * exception message as registerError in the shared state.
 */
package com.jallador.frame

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jallador.core.Api
import com.jallador.core.Manifest
import com.jallador.core.PairingRegistration
import com.jallador.core.PlaybackOrder
import com.jallador.core.PlaybackPosition
import com.jallador.core.WeatherSnapshot
import com.jallador.core.j
import com.jallador.core.objectOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

class FrameModel(application: Application) : AndroidViewModel(application) {
    private val prefs = application.getSharedPreferences("frame", Context.MODE_PRIVATE)
    private val api = Api.open(application)
    internal val downloads = FrameDownloads(
        context = application,
        api = api,
        log = api.dao.let { dao -> { category, message, details -> dao.log(category, message, details) } },
        changed = ::refreshCacheState,
    )
    private val cache = FrameCache(application)
    private val state = MutableStateFlow(FrameState())
    /**
     * Stays null until restore builds it from the cached playback position.
     */
    private var playbackOrder: PlaybackOrder? = null
    private var pendingSettings: PendingSettings? = null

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

    private fun savePairing(p: PairingRegistration) {
        // Device and refresh tokens are not written; savedPairing takes them from api.device each
        // time it reads.
        prefs.edit()
            .putString(
                "pairing",
                objectOf(
                    "frameId" to j(p.frameId),
                    "pairingCode" to j(p.pairingCode),
                    "expiresIn" to j(p.expiresIn),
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
                registering = api.device != null,
                manifest = cached.copy(settings = pendingSettings?.settings ?: cached.settings),
            )
            // The non-null assertion holds because manifest was set on the line above.
            rebuild(state.value.manifest!!)
        }
    }

    /**
     * Runs the work in viewModelScope, so it is cancelled along with the model. Any Exception is
     * caught and its message stored as registerError.
     */
    fun action(work: suspend () -> Unit) { viewModelScope.launch { try { work() } catch (error: Exception) { state.value = state.value.copy(registerError = error.message) } } }
}
