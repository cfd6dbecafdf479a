/*
 * Api is the app's client for a JSON service. It keeps the account session and device credentials
 * in Vault, caches GET responses per identity in the local database, and keeps queued uploads in
 * step with account switches. Every request goes through raw, which takes a session and generation
 * snapshot, sends the request with a bearer token, and unwraps the data or error envelope. raw
 * then re-checks the identity under identityLock before caching; on a 401 it refreshes the token
 * and retries once, and on a network failure it falls back to the cache. Account switches go
 * through changeSession under identityLock. A switch bumps the stored generation, retires other
 * users' uploads and flushes pending cancellations, so requests still in flight detect the switch
 * and throw session_changed.
 */
package com.jallador.core

import android.content.Context
import android.net.Uri
import androidx.work.WorkManager
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class Api(context: Context) : APITransport {

    private val application: Context = context.applicationContext
    /**
     * Holds per-user "account-<id>" and "original-<id>" folders, which are deleted when that user
     * stops being the signed-in account.
     */
    private val accountExports = File(context.applicationContext.filesDir, "exports")

    val vault = Vault(application)
    /**
     * Unknown response fields are ignored, and null properties are left out when encoding.
     */
    val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    val dao = LocalDatabase.get(context).dao()
    /**
     * The long read timeout suits uploads and exports; flushUploadCancellations derives a client
     * with a much shorter call timeout.
     */
    val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * The locks live in the companion, so every Api instance in the process shares them.
     * refreshLock serializes token refreshes, identityLock serializes identity changes with cache
     * writes, and sessionMonitor guards the session and generation pair for synchronous readers.
     */
    companion object {
        private val refreshLock = Mutex()
        private val identityLock = Mutex()
        private val sessionMonitor = Any()
    }

    fun mediaUrl(value: String): String {
        val uri = Uri.parse(value)
        return if (uri.host in listOf("localhost", "127.0.0.1", "10.0.2.2")) {
            "${getBaseUrl()}${uri.encodedPath}${uri.encodedQuery?.let { "?$it" }.orEmpty()}"
        } else {
            value
        }
    }

    /** Only a debug build rewrites a local upload URL to the configured local host; other URLs stay as given. */
    fun uploadUrl(value: String, transport: String?): String {
        if (transport != "gateway") return mediaUrl(value)
        val target = Uri.parse(value)
        val configured = Uri.parse(getBaseUrl())
        val host = configured.host
        if (!BuildConfig.DEBUG
            || target.host !in listOf("localhost", "127.0.0.1", "10.0.2.2")
            || host !in listOf("localhost", "127.0.0.1", "10.0.2.2")
        ) return value
        return target.buildUpon()
            .encodedAuthority("$host${if (target.port >= 0) ":${target.port}" else ""}")
            .build()
            .toString()
    }

    fun getBaseUrl(): String = vault.get("base_url") ?: "https://www.frames.example"

    fun setBaseUrl(value: String) {
        // Plain HTTP is accepted only in debug builds. Trailing slashes are trimmed so raw can
        // append "/v1/" without doubling the slash.
        require(value.startsWith("https://") || (BuildConfig.DEBUG && value.startsWith("http://"))) {
            "Use an HTTPS server."
        }
        vault.set("base_url", value.trimEnd('/'))
    }

    /**
     * A stored session that fails to decode reads as null, that is, signed out.
     */
    private fun storedSession(): Session? = vault.get("session")?.let {
        runCatching { json.decodeFromString<Session>(it) }.getOrNull()
    }

    private fun storedGeneration(): Long =
        vault.get("session_generation")?.toLongOrNull() ?: 0L

    /**
     * Reading both values under the monitor gives a consistent pair, because the session setter
     * writes both under the same monitor.
     */
    private fun accountSnapshot(): Pair<Session?, Long> = synchronized(sessionMonitor) {
        storedSession() to storedGeneration()
    }

    /** Monotonic account generation. It increments atomically with any account switch. */
    val accountGeneration: Long
        get() = synchronized(sessionMonitor) { storedGeneration() }

    /**
     * The generation only moves when the user id changes, including sign-in and sign-out; a token
     * refresh for the same user keeps it.
     */
    var session: Session?
        get() = synchronized(sessionMonitor) { storedSession() }
        set(value) = synchronized(sessionMonitor) {
            val old = storedSession()
            val oldUser = old?.user?.id
            val newUser = value?.user?.id
            if (oldUser != newUser) {
                vault.set("oauth_attempt", null)
                vault.set("session_generation", (storedGeneration() + 1L).toString())
                if (oldUser != null) {
                    // The previous user's export folders go when the account changes, before the
                    // new session is stored.
                    File(accountExports, "account-$oldUser").deleteRecursively()
                    File(accountExports, "original-$oldUser").deleteRecursively()
                }
            }
            vault.set("session", value?.let { json.encodeToString(it) })
        }

    /**
     * Device credentials are separate from the account and are not covered by the generation
     * counter.
     */
    var device: DeviceCredentials?
        get() = vault.get("device")?.let {
            runCatching { json.decodeFromString<DeviceCredentials>(it) }.getOrNull()
        }
        set(value) = vault.set("device", value?.let { json.encodeToString(it) })

    /**
     * Returns Nothing so callers can use it after an elvis or as a guard; the status is 409.
     */
    private fun changedIdentity(): Nothing =
        throw ApiException(
            "session_changed",
            "The sign-in account changed. Reopen your family space.",
            409,
        )

    /**
     * Install a validated account and prune queued original files under the same identity lock.
     * Passing an expected generation lets a background writer reject a concurrent switch.
     */
    suspend fun replaceSession(value: Session?, expectedGeneration: Long? = null) {
        changeSession(value, deletedUser = null, expectedGeneration = expectedGeneration)
    }

    private suspend fun changeSession(
        value: Session?,
        deletedUser: String? = null,
        expectedGeneration: Long? = null,
    ) {
        identityLock.withLock {
            // A stale expected generation aborts before anything is changed.
            if (expectedGeneration != null && accountGeneration != expectedGeneration) {
                changedIdentity()
            }
            val previous = session
            session = value
            // On sign-out the user id is null, so every upload that carries a user id is retired.
            retireUploadsExcept(value?.user?.id)
            // A deleted user's pending cancellations are dropped instead of being sent.
            deletedUser?.let { dao.clearCancellations(it) }
            // The previous account's cancellations are sent with its own token, unless it is the
            // same user or the deleted one.
            previous?.takeIf { it.user.id != value?.user?.id && it.user.id != deletedUser }
                ?.let { flushUploadCancellations(it) }
            // The new identity's cancellations are flushed only after the previous identity's
            // time-bounded flush.
            value?.let { flushUploadCancellations(it) }
        }
    }

    /**
     * Retires queued uploads that do not belong to the current account and flushes its
     * pending upload cancellations.
     */
    suspend fun reconcileUploadIdentity() {
        identityLock.withLock {
            session?.let {
                retireUploadsExcept(it.user.id)
                flushUploadCancellations(it)
            }
        }
    }

    private suspend fun retireUploadsExcept(user: String?) {
        // Each upload is marked retired before its work is cancelled and its file removed, and its
        // row is only deleted after both succeed.
        for (upload in dao.allUploads().filter { it.userId != user }) {
            dao.retireUpload(upload)
            withContext(Dispatchers.IO) {
                // Blocks on the cancellation result, which is why this runs on the IO dispatcher.
                WorkManager.getInstance(application).cancelUniqueWork("upload-${upload.id}").result.get()
                val original = File(upload.path)
                val uploadDirectory = File(application.filesDir, "uploads").canonicalFile
                // Only files directly inside filesDir/uploads are deleted; canonical paths resolve
                // ".." and links before the comparison.
                if (original.canonicalFile.parentFile == uploadDirectory) {
                    LocalFiles.deleteIfExists(original)
                } else if (original.exists()) {
                    // The exception stops the loop before removeUpload, so this upload keeps its
                    // retired row and a later call handles it again.
                    throw IOException("Could not safely clear a saved original. Please retry signing out.")
                }
            }
            dao.removeUpload(upload.id)
        }
        // The pattern is the kept scope followed by ":%", matching the "scope:path" cache keys
        // built in raw; a null user keeps "signed-out".
        dao.clearOtherUserCache("${user ?: "signed-out"}:%")
        withContext(Dispatchers.IO) {
            // Only "account-" folders are pruned here; "original-" folders are removed by the
            // session setter.
            accountExports.listFiles()
                ?.filter { it.name.startsWith("account-") && it.name != "account-$user" }
                ?.forEach { it.deleteRecursively() }
        }
    }

    private suspend fun flushUploadCancellations(identity: Session) {
        val pending = dao.cancellations(identity.user.id)
        // Each call may take 2 seconds and the whole flush at most 5, so a slow server cannot hold
        // identityLock long; on timeout the result is discarded.
        val client = http.newBuilder().callTimeout(2, TimeUnit.SECONDS).build()
        withTimeoutOrNull(5_000) { flushUploadCancellations(pending, identity, client) }
    }

    suspend fun refreshUserToken(previousToken: String?, userId: String?) {
        refreshLock.withLock {
            // The generation is captured before the network call so a switch during the refresh is
            // detected afterwards.
            val generation = accountGeneration
            val current = session?.takeIf { it.user.id == userId }
                ?: throw ApiException("session_changed", "Sign in to resume your own uploads.", 401)
            // Another caller has already replaced this token, so the caller can retry with the
            // current one.
            if (current.accessToken != previousToken) return
            // retry = false matters here: a 401 would otherwise re-enter refreshUserToken and wait
            // forever on refreshLock, which is not reentrant.
            val refreshed = json.decodeFromJsonElement<Session>(raw(
                "auth/refresh",
                "POST",
                objectOf("refreshToken" to j(current.refreshToken ?: "")),
                retry = false,
            ))
            identityLock.withLock {
                if (accountGeneration != generation || session?.user?.id != userId ||
                    refreshed.user.id != userId
                ) changedIdentity()
                // The refreshed session is stored only if nobody changed the token meanwhile.
                if (session?.accessToken == current.accessToken) session = refreshed
            }
        }
    }

    suspend fun raw(
        path: String,
        method: String = "GET",
        body: JsonObject? = null,
        deviceAuth: Boolean = false,
        retry: Boolean = true,
        etag: String? = null,
        expectedUserId: String? = null,
        expectedGeneration: Long? = null,
    ): JsonElement {
        // Device requests skip the account snapshot and use generation 0, which checkIdentity
        // ignores.
        val (identity, generation) = if (deviceAuth) {
            null to 0L
        } else {
            accountSnapshot()
        }
        // Pinned callers fail before sending if the account or generation no longer matches.
        if (expectedUserId != null && identity?.user?.id != expectedUserId) changedIdentity()
        if (expectedGeneration != null && generation != expectedGeneration) changedIdentity()
        val token = if (deviceAuth) device?.deviceToken else identity?.accessToken
        val request = Request.Builder()
            .url("${getBaseUrl()}/v1/$path")
            .apply {
                token?.let { header("Authorization", "Bearer $it") }
                if (!deviceAuth && identity != null) header("x-jallador-user", identity.user.id)
                etag?.let { header("If-None-Match", it) }
                // GET carries no body; other methods send the given object, or {} when none is
                // given.
                if (method != "GET") {
                    method(
                        method,
                        (body ?: JsonObject(emptyMap()))
                            .toString()
                            .toRequestBody("application/json".toMediaType()),
                    )
                }
            }.build()
        // With user "u1" and path "albums" the key is "u1:albums"; device calls use
        // "device:albums", and calls without a session use "public:albums".
        val cacheScope = if (deviceAuth) "device" else identity?.user?.id ?: "public"
        val cacheKey = "$cacheScope:$path"
        val cacheable = method == "GET" && !path.startsWith("me/exports")

        try {
            val result = withContext(Dispatchers.IO) {
                http.newCall(request).execute().use { response ->
                    if (response.code == 304) {
                        val cached = dao.cache(cacheKey)?.json ?: throw IOException(
                            "Manifest cache unavailable."
                        )
                        json.parseToJsonElement(cached)
                    } else {
                        // An empty body (a 204) reads as {}; a body that isn't a JSON object, such
                        // as a proxy's HTML page, reads as {} on an error and as a network failure
                        // on a success.
                        val parsed = try {
                            json.parseToJsonElement(response.body?.string().orEmpty().ifBlank { "{}" }).jsonObject
                        } catch (error: IllegalArgumentException) {
                            if (response.isSuccessful) throw IOException("Unreadable response.", error)
                            JsonObject(emptyMap())
                        }
                        if (!response.isSuccessful) {
                            // Failures are expected as {"error":{"code","message"}}, with generic
                            // fallbacks when the fields are absent.
                            val error = parsed["error"]?.jsonObject
                            val code = error?.get("code")?.jsonPrimitive?.content ?: "request_failed"
                            val message = error?.get("message")?.jsonPrimitive?.content ?: "Please try again."
                            throw ApiException(code, message, response.code)
                        }
                        // A success without a "data" field yields JsonNull.
                        parsed["data"] ?: JsonNull
                    }
                }
            }
            identityLock.withLock {
                checkIdentity(deviceAuth, generation, identity)
                // Keep the cache write indivisible from sign-out and account deletion, which
                // change the identity under the same lock.
                if (cacheable) dao.saveCache(CachedResponse(cacheKey, result.toString()))
            }
            checkIdentity(deviceAuth, generation, identity)
            return result
        } catch (error: ApiException) {
            // The identity is checked first, so an error from an account that was switched
            // meanwhile surfaces as session_changed.
            checkIdentity(deviceAuth, generation, identity)
            // Only a 401 on a first attempt that carried a token triggers a refresh.
            if (error.status != 401 || !retry || token == null) throw error
            if (deviceAuth) {
                refreshLock.withLock {
                    // Refresh only if no other caller has already replaced the device token.
                    if (device?.deviceToken == token) {
                        val current = device ?: throw error
                        val refreshed = raw(
                            "device/refresh",
                            "POST",
                            objectOf("refreshToken" to j(current.refreshToken)),
                            retry = false,
                        )
                        // The new device credentials are kept only if the token did not change
                        // during the refresh.
                        if (device?.deviceToken == current.deviceToken)
                            device = json.decodeFromJsonElement<DeviceCredentials?>(refreshed)
                    }
                }
            } else {
                val userId = identity?.user?.id ?: throw error
                refreshUserToken(token, userId)
            }
            // The single retry is pinned to the same user and generation, so an account switch
            // during the refresh aborts it.
            return raw(
                path,
                method,
                body,
                deviceAuth,
                retry = false,
                etag = etag,
                expectedUserId = if (deviceAuth) null else identity?.user?.id,
                expectedGeneration = if (deviceAuth) null else generation,
            )
        } catch (error: IOException) {
            checkIdentity(deviceAuth, generation, identity)
            // Only cacheable GETs fall back to the cached copy when the network fails.
            if (!cacheable) throw error
            val cached = dao.cache(cacheKey)?.json ?: throw error
            checkIdentity(deviceAuth, generation, identity)
            return json.parseToJsonElement(cached)
        }
    }

    private fun checkIdentity(deviceAuth: Boolean, generation: Long, identity: Session?) {
        if (deviceAuth) return
        // An account request fails if the generation moved or the user differs from the snapshot.
        if (accountGeneration != generation || session?.user?.id != identity?.user?.id) changedIdentity()
    }

    suspend inline fun <reified T> get(path: String, deviceAuth: Boolean = false): T =
        json.decodeFromJsonElement(raw(path, deviceAuth = deviceAuth))

    /**
     * Paths under "device/" use the device token, except registration and refresh; all other paths
     * use the account token.
     */
    override suspend fun send(path: String, method: String, body: JsonObject?): JsonElement =
        raw(
            path,
            method,
            body,
            deviceAuth = path.startsWith("device/") && path != "device/register" &&
                path != "device/refresh",
        )

    suspend inline fun <reified T> post(
        path: String,
        body: JsonObject = JsonObject(emptyMap()),
        deviceAuth: Boolean = false,
    ): T = json.decodeFromJsonElement(raw(path, "POST", body, deviceAuth))

    suspend fun logout() {
        // The cache is cleared only after the session and uploads have been reset.
        replaceSession(null)
        dao.clearCache()
    }

    suspend fun deleteAccount(confirmation: String) {
        val user = session?.user?.id ?: changedIdentity()
        // Pinned to the current user, so the delete is never sent under a different account.
        raw("me", "DELETE", objectOf("confirm" to j(confirmation)), expectedUserId = user)
        if (session?.user?.id != user) changedIdentity()
        // deletedUser makes changeSession drop that user's cancellations instead of flushing them.
        changeSession(null, deletedUser = user)
        dao.clearCache()
    }
}
