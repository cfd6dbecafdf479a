/*
 * Keeps the frame's link to its server: a server address, device credentials from registration, a
 * pairing code and whether a user has bound the frame. `api` carries the address and credentials,
 * `prefs` stores the pairing, and `state` exposes the current `FrameState`. A frame registers, can
 * renew its pairing code, and becomes bound when `confirm` is accepted. `reconnect`, `confirm` and
 * `tick` share `syncLock`, and the first two end with `tickLocked` under that lock.
 */
package com.jallador.frame

import android.app.Application
import android.content.Context
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import com.jallador.core.Api
import com.jallador.core.DeviceCredentials
import com.jallador.core.PairingRegistration
import com.jallador.core.j
import com.jallador.core.objectOf
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import java.net.URI
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow

class FrameModel(application: Application) : AndroidViewModel(application) {
    private val api = Api()
    private val prefs = application.getSharedPreferences("frame", Context.MODE_PRIVATE)
    private val state = MutableStateFlow(FrameState())
    /**
     * `Mutex` is not reentrant, so code already holding it must call `tickLocked` directly;
     * calling `tick` from inside would suspend forever.
     */
    private val syncLock = Mutex()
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
        if (normalized != api.baseUrl) {
            api.baseUrl = normalized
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
                    "appVersion" to j("0.3.12"),
                    "manufacturer" to j(Build.MANUFACTURER),
                    "model" to j(Build.MODEL),
                    "viewportWidth" to j(metrics.widthPixels),
                    "viewportHeight" to j(metrics.heightPixels),
                ),
                authenticated = false,
            ),
        )
        api.device = DeviceCredentials(registration.deviceToken, registration.refreshToken)
        savePairing(registration)
        // A fresh registration always starts unbound.
        state.value = state.value.copy(pairing = registration, bound = false, error = null)
    }
    suspend fun renew() {
        val response = api.raw("device/pairing", method = "POST", authenticated = true).jsonObject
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
            authenticated = true,
        )
        // Accepting drops the pairing code. Declining keeps it so the same code can still be used.
        state.value = state.value.copy(
            pairing = if (accept) null else state.value.pairing,
            error = null,
            bound = accept,
            message = null,
        )
        tickLocked()
    }

    suspend fun tick() = syncLock.withLock { tickLocked() }
}
