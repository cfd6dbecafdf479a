/*
 * A stand-in for the frame's cloud service, for the tests and the start command: the real service
 * can't be had here. It serves on 127.0.0.1 only what the frame calls, keeps its state in memory and
 * computes every answer from that state and the request. Paths under /v1/ answer in the envelopes
 * Api.raw reads ({"data": …} or {"error": {"code", "message"}}). A folder of .jpg/.mp4 files is the
 * family's library, one memory per file. One family user, with its own bearer token, claims frames
 * through POST /v1/frames/claim (claim()). Weather can't be had either: it is computed
 * deterministically from the city and the date, from a small city list kept here. The update feed
 * lists the APK given at start, with size, SHA-256, version and signer read from the file itself.
 */
package com.jallador.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.jar.JarFile
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

private const val TOKEN_SECONDS = 3_600L
private const val CODE_SECONDS = 600L

private class Fail(val status: Int, val code: String, message: String) : Exception(message)

private class Memory(val id: String, val file: File, val kind: String, val sha256: String, val caption: String, val createdAt: String)

private class City(val id: String, val name: String, val region: String, val country: String, val zone: String, val mean: Double, val swing: Double) {
    fun json() = buildJsonObject { put("id", id); put("name", name); put("region", region); put("country", country) }
}

// Yearly mean temperature and half its summer-to-winter swing (negative south of the equator).
private val cities = listOf(
    City("oslo", "Oslo", "Oslo", "Norway", "Europe/Oslo", 6.0, 10.0),
    City("london", "London", "England", "United Kingdom", "Europe/London", 11.0, 7.0),
    City("paris", "Paris", "Île-de-France", "France", "Europe/Paris", 12.5, 8.0),
    City("berlin", "Berlin", "Berlin", "Germany", "Europe/Berlin", 10.0, 9.5),
    City("madrid", "Madrid", "Community of Madrid", "Spain", "Europe/Madrid", 15.0, 10.0),
    City("new-york", "New York", "New York", "United States", "America/New_York", 13.0, 12.0),
    City("portland-or", "Portland", "Oregon", "United States", "America/Los_Angeles", 12.5, 8.5),
    City("portland-me", "Portland", "Maine", "United States", "America/New_York", 8.0, 12.0),
    City("tokyo", "Tokyo", "Tokyo", "Japan", "Asia/Tokyo", 16.0, 10.0),
    City("sydney", "Sydney", "New South Wales", "Australia", "Australia/Sydney", 18.0, -5.0),
    City("cape-town", "Cape Town", "Western Cape", "South Africa", "Africa/Johannesburg", 17.0, -4.0),
)

private val required = listOf("photoSeconds", "fit", "background", "muted", "shuffle", "timezone", "sleepStart", "sleepEnd", "sleepEnabled")

private val conditions = listOf(0L to "Clear", 2L to "Partly cloudy", 3L to "Overcast", 45L to "Fog", 61L to "Rain")

private class Frame(val id: String, timezone: String) {
    var token = ""; var tokenExpires = 0L; var refresh = ""
    var code: String? = null; var codeExpires = 0L
    var pending = false; var bound = false; var revoked = false; var syncSince = 0L
    var name = "Frame"
    var settings = buildJsonObject {
        put("photoSeconds", 30); put("fit", "contain"); put("background", "blur"); put("muted", true)
        put("shuffle", false); put("timezone", timezone); put("sleepStart", "22:00"); put("sleepEnd", "07:00")
        put("sleepEnabled", false); put("volume", 1.0); put("brightness", 0.8); put("orientation", "auto")
        put("showCaptions", true); put("newMemoriesFirst", false); put("clockMode", "off"); put("timeFormat", "24")
        put("weatherEnabled", false); put("temperatureUnit", "c"); put("weatherCity", JsonNull)
    }
    var settingsRevision = 1L; var applied = 0L; var lastRequest: String? = null
    var revision = 1L
    val acks = mutableMapOf<String, JsonObject>()
    var status: JsonObject? = null
}

class StubServer(library: File, apk: File? = null) {
    private val random = SecureRandom()
    private val started = System.currentTimeMillis()
    private val memories = LinkedHashMap<String, Memory>()
    private val frames = LinkedHashMap<String, Frame>()
    private val family = buildJsonObject { put("id", UUID.nameUUIDFromBytes("family".toByteArray()).toString()); put("email", "family@frames.example") }
    private val familyToken = token()
    private val http by lazy { OkHttpClient() }
    private val release = apk?.let { release(it) }
    private val apkFile = apk
    private lateinit var server: HttpServer
    private lateinit var executor: ExecutorService

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"
    val feedUrl: String get() = "$baseUrl/downloads/android/release.json"

    init {
        library.listFiles().orEmpty().filter { it.isFile && it.extension.lowercase() in listOf("jpg", "jpeg", "mp4") }
            .sortedBy { it.name }.forEach { file ->
                val id = UUID.nameUUIDFromBytes(file.name.toByteArray()).toString()
                val caption = file.nameWithoutExtension.replace('_', ' ').replace('-', ' ').trim()
                val kind = if (file.extension.lowercase() == "mp4") "video" else "photo"
                memories[id] = Memory(id, file, kind, sha256(file), caption, Instant.ofEpochMilli(file.lastModified()).toString())
            }
    }

    fun start(port: Int = 0): StubServer {
        executor = Executors.newCachedThreadPool()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.executor = executor
        server.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        server.start()
        return this
    }

    fun stop() { server.stop(0); executor.shutdownNow() }

    fun revoke(frameId: String) { synchronized(this) { frames[frameId]?.revoked = true } }

    fun revokeAll() { synchronized(this) { frames.values.forEach { it.revoked = true } } }

    /** The family member's side of pairing, over HTTP like the family app; gives the error code or null. */
    fun claim(code: String, name: String = "Living room"): String? {
        val body = buildJsonObject { put("code", code); put("name", name) }.toString().toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url("$baseUrl/v1/frames/claim").post(body)
            .header("Authorization", "Bearer $familyToken").header("x-jallador-user", family.text("id")).build()
        return runCatching {
            http.newCall(request).execute().use { response ->
                if (response.isSuccessful) null
                else Json.parseToJsonElement(response.body!!.string()).jsonObject["error"]?.jsonObject?.text("code") ?: "request_failed"
            }
        }.getOrElse { "request_failed" }
    }

    private fun handle(x: HttpExchange) {
        try {
            val path = x.requestURI.path
            when {
                path.startsWith("/v1/") -> {
                    val body = x.requestBody.readBytes().decodeToString().ifBlank { "{}" }
                    val input = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrElse { throw Fail(400, "bad_request", "The body is not a JSON object.") }
                    val data = synchronized(this) { route(x, path.removePrefix("/v1/"), input) } ?: return
                    send(x, 200, buildJsonObject { put("data", data) }.toString())
                }
                path.startsWith("/media/") -> media(x, path.removePrefix("/media/"))
                path == "/downloads/android/release.json" -> feed(x)
                release != null && path == "/downloads/android/frameco-frame-${release.text("version")}.apk" -> {
                    x.responseHeaders.set("Content-Type", "application/vnd.android.package-archive")
                    x.sendResponseHeaders(200, apkFile!!.length())
                    apkFile.inputStream().use { it.copyTo(x.responseBody) }
                }
                else -> throw Fail(404, "unknown_route", "Nothing is served at $path.")
            }
        } catch (failure: Fail) {
            send(x, failure.status, error(failure.code, failure.message!!))
        } catch (failure: IllegalArgumentException) {
            send(x, 400, error("bad_request", failure.message ?: "The request is malformed."))
        } catch (failure: Exception) {
            runCatching { send(x, 500, error("server_error", failure.toString())) }
        }
    }

    /** Returns the data of the envelope, or null when the answer was already sent (304). */
    private fun route(x: HttpExchange, path: String, body: JsonObject): JsonElement? {
        val method = x.requestMethod
        if (path == "device/register" && method == "POST") return register(body)
        if (path == "device/refresh" && method == "POST") {
            val frame = frames.values.firstOrNull { it.refresh == body.text("refreshToken") } ?: throw Fail(401, "unauthorized", "Unknown refresh token.")
            if (frame.revoked) throw Fail(403, "device_revoked", "This frame was removed from its family.")
            return credentials(frame)
        }
        if (path == "frames/claim" && method == "POST") return claimed(x, body)
        if (!path.startsWith("device/")) throw Fail(404, "unknown_route", "Nothing is served at /v1/$path.")
        val token = x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val frame = frames.values.firstOrNull { it.token == token && System.currentTimeMillis() < it.tokenExpires }
            ?: throw Fail(401, "unauthorized", "The device token is unknown or expired.")
        if (frame.revoked) throw Fail(403, "device_revoked", "This frame was removed from its family.")
        return when ("$method ${path.substringBefore('?')}") {
            "GET device/pairing" -> buildJsonObject {
                put("frameId", frame.id); put("bound", frame.bound); put("pendingOwner", if (frame.pending) family else JsonNull)
            }
            "POST device/pairing" -> {
                if (frame.bound) throw Fail(409, "already_bound", "This frame is already connected.")
                newCode(frame); buildJsonObject { put("pairingCode", frame.code); put("expiresIn", CODE_SECONDS) }
            }
            "POST device/confirm" -> {
                val accept = body["accept"]?.jsonPrimitive?.booleanOrNull ?: throw Fail(400, "bad_request", "accept is missing.")
                if (!frame.pending) throw Fail(409, "no_pending_owner", "Nobody is waiting for approval.")
                frame.pending = false
                if (accept) {
                    frame.bound = true; frame.code = null; frame.revision++
                    frame.syncSince = if (body["syncMemories"]?.jsonPrimitive?.booleanOrNull == true) 0L else System.currentTimeMillis()
                }
                buildJsonObject { put("bound", frame.bound); put("frameId", frame.id) }
            }
            "GET device/manifest" -> {
                if (!frame.bound) throw Fail(409, "not_paired", "Connect this frame to a family first.")
                // This stub sends the revision as a bare ETag, such as 3, where HTTP writes entity
                // tags in double quotes ("3"). Because W/ and the quotes are stripped from
                // If-None-Match, a client echoing either form still matches.
                x.responseHeaders.set("ETag", frame.revision.toString())
                // Just one tag is compared, so a list such as "2", "3" or the wildcard * never
                // gives 304 here. In HTTP, by contrast, * or any listed tag that matches does.
                val tag = x.requestHeaders.getFirst("If-None-Match")?.removePrefix("W/")?.trim('"')
                if (tag == frame.revision.toString()) { x.sendResponseHeaders(304, -1); return null }
                manifest(frame)
            }
            "POST device/ack" -> {
                body["items"]?.jsonArray?.forEach { item ->
                    val report = item.jsonObject
                    if (report["assetId"] == null || report["state"] == null) throw Fail(400, "bad_request", "Each item needs assetId and state.")
                    frame.acks[report.text("assetId")] = report
                }
                body["status"]?.jsonObject?.let { status ->
                    frame.status = status; status["settingsRevision"]?.jsonPrimitive?.longOrNull?.let { frame.applied = it }
                }
                buildJsonObject { put("received", true) }
            }
            "GET device/settings" -> snapshot(frame)
            "PATCH device/settings" -> patchSettings(frame, body)
            "POST device/memories" -> {
                val ids = body["assetIds"]?.jsonArray?.map { it.jsonPrimitive.content } ?: throw Fail(400, "bad_request", "assetIds is missing.")
                val visible = items(frame).map { it.id }.toSet()
                val removed = ids.filter { it in visible && memories.remove(it) != null }
                // The library is the family's, so every frame's manifest changes.
                if (removed.isNotEmpty()) frames.values.forEach { it.revision++ }
                buildJsonObject { put("deleted", removed.isNotEmpty()) }
            }
            "GET device/weather" -> weather(frame)
            "GET device/weather/locations" -> {
                val q = x.requestURI.rawQuery.orEmpty().split('&').firstOrNull { it.startsWith("q=") }
                    ?.let { URLDecoder.decode(it.removePrefix("q="), "UTF-8") }.orEmpty().trim().lowercase()
                JsonArray(if (q.isEmpty()) emptyList() else cities.filter { "${it.name} ${it.region} ${it.country}".lowercase().contains(q) }.map { it.json() })
            }
            else -> throw Fail(404, "unknown_route", "Nothing is served at $method /v1/$path.")
        }
    }

    private fun register(body: JsonObject): JsonElement {
        val zone = body["timezone"]?.jsonPrimitive?.content?.takeIf { runCatching { ZoneId.of(it) }.isSuccess } ?: "UTC"
        val frame = Frame(UUID.randomUUID().toString(), zone)
        frames[frame.id] = frame
        val tokens = credentials(frame)
        newCode(frame)
        println("frame ${frame.id} registered, pairing code ${frame.code}")
        return JsonObject(tokens + buildJsonObject { put("frameId", frame.id); put("pairingCode", frame.code); put("expiresIn", CODE_SECONDS) })
    }

    private fun credentials(frame: Frame): JsonObject {
        frame.token = token(); frame.refresh = token()
        frame.tokenExpires = System.currentTimeMillis() + TOKEN_SECONDS * 1000
        return buildJsonObject { put("deviceToken", frame.token); put("refreshToken", frame.refresh) }
    }

    private fun newCode(frame: Frame) {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        do frame.code = (1..8).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")
        while (frames.values.any { it !== frame && it.code == frame.code })
        frame.codeExpires = System.currentTimeMillis() + CODE_SECONDS * 1000
    }

    private fun claimed(x: HttpExchange, body: JsonObject): JsonElement {
        if (x.requestHeaders.getFirst("Authorization") != "Bearer $familyToken") throw Fail(401, "unauthorized", "Sign in to connect a frame.")
        val code = body["code"]?.jsonPrimitive?.content?.filterNot(Char::isWhitespace)?.uppercase()
        val name = body["name"]?.jsonPrimitive?.content?.trim()
        if (code.isNullOrEmpty() || name.isNullOrEmpty()) throw Fail(400, "bad_request", "code and name are required.")
        val frame = frames.values.firstOrNull { it.code == code && !it.revoked } ?: throw Fail(404, "invalid_code", "No frame shows this code.")
        if (System.currentTimeMillis() >= frame.codeExpires) throw Fail(410, "code_expired", "This code has expired. Ask the frame for a new one.")
        if (frame.bound) throw Fail(409, "already_bound", "This frame is already connected.")
        frame.pending = true; frame.name = name
        return buildJsonObject { put("frameId", frame.id); put("status", "pending") }
    }

    // With "Sync existing memories" off, a frame gets only memories added after it was bound; the
    // library is read at start, so then it gets none.
    private fun items(frame: Frame) = memories.values.filter { started >= frame.syncSince }

    private fun manifest(frame: Frame) = buildJsonObject {
        put("schemaVersion", 1); put("revision", frame.revision); put("syncEnabled", true)
        put("settings", frame.settings); put("settingsRevision", frame.settingsRevision); put("frameName", frame.name)
        put("items", buildJsonArray {
            items(frame).forEach { memory ->
                add(buildJsonObject {
                    put("id", memory.id); put("kind", memory.kind); put("caption", memory.caption)
                    put("url", "$baseUrl/media/${memory.id}"); put("checksum", memory.sha256); put("bytes", memory.file.length())
                    put("downloadable", true); put("createdAt", memory.createdAt); put("fit", frame.settings.text("fit"))
                    put("cropX", 0.5); put("cropY", 0.5); put("fitOverride", false)
                })
            }
        })
    }

    private fun snapshot(frame: Frame) = buildJsonObject {
        put("name", frame.name); put("settings", frame.settings)
        put("settingsRevision", frame.settingsRevision); put("appliedSettingsRevision", frame.applied)
    }

    private fun patchSettings(frame: Frame, body: JsonObject): JsonElement {
        val requestId = body["requestId"]?.jsonPrimitive?.content
        // A repeated request (its answer was lost) gets the state it produced, not a conflict.
        if (requestId != null && requestId == frame.lastRequest) return snapshot(frame)
        val expected = body["expectedSettingsRevision"]?.jsonPrimitive?.longOrNull ?: throw Fail(400, "bad_request", "expectedSettingsRevision is missing.")
        if (expected != frame.settingsRevision) throw Fail(409, "settings_conflict", "These settings were changed elsewhere.")
        val changes = body.filterKeys { it in frame.settings }.toMutableMap()
        changes["weatherCity"]?.takeIf { it !is JsonNull }?.let { city ->
            changes["weatherCity"] = cities.firstOrNull { it.id == (city as? JsonObject)?.text("id") }?.json() ?: throw Fail(400, "invalid_settings", "Unknown weather city.")
        }
        val merged = JsonObject(frame.settings + changes)
        if (required.any { merged[it] == null || merged[it] is JsonNull }) throw Fail(400, "invalid_settings", "A required setting is empty.")
        frame.settings = merged; frame.settingsRevision++; frame.revision++; frame.lastRequest = requestId
        return snapshot(frame)
    }

    private fun weather(frame: Frame): JsonElement {
        val enabled = frame.settings["weatherEnabled"]?.jsonPrimitive?.booleanOrNull == true
        val city = frame.settings["weatherCity"]?.let { it as? JsonObject }?.text("id")?.let { id -> cities.firstOrNull { it.id == id } }
        if (!enabled || city == null) return buildJsonObject {
            put("enabled", false); put("reason", if (enabled) "Choose a city for the weather." else "Weather is not enabled.")
            put("days", JsonArray(emptyList()))
        }
        val today = LocalDate.now(ZoneId.of(city.zone))
        val days = (0L..2L).map { day(city, today.plusDays(it)) }
        return buildJsonObject {
            put("enabled", true); put("updatedAt", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
            put("tempC", round(days[0].number("lowC") + (days[0].number("highC") - days[0].number("lowC")) * 0.6))
            put("condition", days[0].text("condition")); put("code", days[0]["code"]!!); put("timezone", city.zone)
            put("days", JsonArray(days)); put("locationId", city.id)
        }
    }

    // The same city and date always give the same day: a seasonal curve plus seeded noise.
    private fun day(city: City, date: LocalDate): JsonObject {
        val noise = Random("${city.id}/$date".hashCode())
        val middle = city.mean + city.swing * cos(2 * PI * (date.dayOfYear - 200) / 365.25) + noise.nextDouble(-3.0, 3.0)
        val spread = noise.nextDouble(3.0, 9.0)
        var (code, condition) = conditions[noise.nextInt(conditions.size)]
        if (code == 61L && middle < 1.0) { code = 71L; condition = "Snow" }
        return buildJsonObject {
            put("date", date.toString()); put("lowC", round(middle - spread / 2)); put("highC", round(middle + spread / 2))
            put("condition", condition); put("code", code)
        }
    }

    private fun media(x: HttpExchange, id: String) {
        val memory = synchronized(this) { memories[id] } ?: throw Fail(404, "unknown_memory", "This memory is not in the library.")
        val total = memory.file.length()
        x.responseHeaders.set("Content-Type", if (memory.kind == "video") "video/mp4" else "image/jpeg")
        x.responseHeaders.set("Accept-Ranges", "bytes")
        // Only one range in the form bytes=a-b, a- or -b is recognised here. Any other Range
        // value, including a multi-range list, fails the match and gets the whole file with 200,
        // where HTTP servers may instead answer several ranges in one multipart reply.
        val range = x.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }
        var start = 0L; var end = total - 1
        if (range != null) {
            val (first, last) = range.destructured
            if (first.isEmpty()) start = maxOf(0L, total - (last.toLongOrNull() ?: 0L))
            else { start = first.toLong(); if (last.isNotEmpty()) end = minOf(end, last.toLong()) }
            if (start > end) {
                x.responseHeaders.set("Content-Range", "bytes */$total")
                throw Fail(416, "range_not_satisfiable", "The range is outside the file.")
            }
            x.responseHeaders.set("Content-Range", "bytes $start-$end/$total")
        }
        x.sendResponseHeaders(if (range != null) 206 else 200, end - start + 1)
        RandomAccessFile(memory.file, "r").use { file ->
            file.seek(start)
            val buffer = ByteArray(64 * 1024)
            var left = end - start + 1
            while (left > 0) {
                val read = file.read(buffer, 0, minOf(left, buffer.size.toLong()).toInt())
                if (read < 0) break
                x.responseBody.write(buffer, 0, read); left -= read
            }
        }
    }

    private fun feed(x: HttpExchange) {
        val app = release ?: throw Fail(404, "no_release", "No frame release is published.")
        val listing = JsonObject(app + ("url" to JsonPrimitive("$baseUrl/downloads/android/frameco-frame-${app.text("version")}.apk")))
        send(x, 200, buildJsonObject { put("apps", JsonArray(listOf(listing))) }.toString())
    }

    private fun send(x: HttpExchange, status: Int, text: String) {
        val bytes = text.toByteArray()
        x.responseHeaders.set("Content-Type", "application/json")
        x.sendResponseHeaders(status, bytes.size.toLong())
        x.responseBody.write(bytes)
    }

    private fun error(code: String, message: String) =
        buildJsonObject { put("error", buildJsonObject { put("code", code); put("message", message) }) }.toString()

    private fun token() = ByteArray(24).also(random::nextBytes).let(::hex)
}

// The release entry, all read from the APK: its manifest, its bytes and its signing certificate.
internal fun release(apk: File): JsonObject {
    val manifest = JarFile(apk).use { jar -> manifestOf(jar.getInputStream(jar.getJarEntry("AndroidManifest.xml")).readBytes()) }
    return buildJsonObject {
        put("kind", "frame"); put("packageName", manifest["manifest/package"])
        put("version", manifest["manifest/versionName"]); put("versionCode", manifest["manifest/versionCode"]?.toLong())
        put("bytes", apk.length()); put("sha256", sha256(apk)); put("certificateSha256", hex(digest(signer(apk))))
        put("minimumSdk", manifest["uses-sdk/minSdkVersion"]?.toIntOrNull() ?: 1)
    }
}

// Reads the attributes of <manifest> and <uses-sdk> from Android's binary XML.
private fun manifestOf(bytes: ByteArray): Map<String, String> {
    val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    val strings = mutableListOf<String>()
    val out = mutableMapOf<String, String>()
    val android = mapOf(0x0101021b to "versionCode", 0x0101021c to "versionName", 0x0101020c to "minSdkVersion")
    var ids = IntArray(0)
    var p = 8
    while (p + 8 <= bytes.size) {
        val type = b.getShort(p).toInt() and 0xffff
        val size = b.getInt(p + 4)
        if (type == 0x0001) {
            val header = b.getShort(p + 2).toInt()
            val utf8 = b.getInt(p + 16) and 0x100 != 0
            val data = p + b.getInt(p + 20)
            for (i in 0 until b.getInt(p + 8)) {
                var q = data + b.getInt(p + header + 4 * i)
                if (utf8) {
                    fun length(): Int {
                        val v = bytes[q++].toInt() and 0xff
                        return if (v and 0x80 == 0) v else ((v and 0x7f) shl 8) or (bytes[q++].toInt() and 0xff)
                    }
                    length()
                    val count = length()
                    strings += String(bytes, q, count, Charsets.UTF_8)
                } else {
                    var length = b.getShort(q).toInt() and 0xffff
                    if (length and 0x8000 != 0) { length = ((length and 0x7fff) shl 16) or (b.getShort(q + 2).toInt() and 0xffff); q += 2 }
                    strings += String(bytes, q + 2, length * 2, Charsets.UTF_16LE)
                }
            }
        } else if (type == 0x0180) {
            ids = IntArray((size - 8) / 4) { b.getInt(p + 8 + 4 * it) }
        } else if (type == 0x0102) {
            val tag = strings[b.getInt(p + 20)]
            val first = p + 16 + (b.getShort(p + 24).toInt() and 0xffff)
            for (i in 0 until (b.getShort(p + 28).toInt() and 0xffff)) {
                val a = first + i * (b.getShort(p + 26).toInt() and 0xffff)
                val raw = b.getInt(a + 8)
                val value = if (raw != -1) strings[raw] else if (bytes[a + 15].toInt() == 0x03) strings[b.getInt(a + 16)] else b.getInt(a + 16).toString()
                val name = b.getInt(a + 4)
                out.putIfAbsent("$tag/${strings[name].ifEmpty { android[ids.getOrElse(name) { 0 }].orEmpty() }}", value)
            }
        }
        p += size
    }
    return out
}

// The signer's DER certificate, as Android's Signature.toByteArray() gives it: from the JAR (v1)
// signature, or else from the first signer of the APK Signing Block (v2, then v3).
internal fun signer(apk: File): ByteArray {
    JarFile(apk, true).use { jar ->
        val entry = jar.getJarEntry("AndroidManifest.xml")
        jar.getInputStream(entry).use { it.readBytes() }
        entry.codeSigners?.firstOrNull()?.let { return it.signerCertPath.certificates.first().encoded }
    }
    val b = ByteBuffer.wrap(apk.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
    val eocd = (b.limit() - 22 downTo 0).first { b.getInt(it) == 0x06054b50 }
    val directory = b.getInt(eocd + 16)
    require(String(ByteArray(16) { b.get(directory - 16 + it) }) == "APK Sig Block 42") { "The APK is not signed." }
    // Each pair is a u64 length, a u32 id and a value; every sequence below is u32 length-prefixed.
    for (id in listOf(0x7109871a, 0xf05368c0.toInt())) {
        var p = directory - b.getLong(directory - 24).toInt()
        while (p < directory - 24) {
            if (b.getInt(p + 8) == id) {
                // value: signers sequence → first signer → its signed data → digests, then certificates
                val signed = p + 12 + 4 + 4 + 4
                val cert = signed + 4 + b.getInt(signed) + 4
                return ByteArray(b.getInt(cert)) { b.get(cert + 4 + it) }
            }
            p += 8 + b.getLong(p).toInt()
        }
    }
    error("The APK has no signer.")
}

internal fun JsonObject.text(key: String) = getValue(key).jsonPrimitive.content

private fun JsonObject.number(key: String) = getValue(key).jsonPrimitive.content.toDouble()

private fun round(value: Double) = (value * 10).roundToLong() / 10.0

private fun digest(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)

private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

private fun sha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(256 * 1024)
        while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) }
    }
    return hex(digest.digest())
}

fun main(args: Array<String>) {
    require(args.size in 2..3) { "Usage: StubServer <port> <library folder> [apk]" }
    val stub = StubServer(File(args[1]), args.getOrNull(2)?.let(::File)).start(args[0].toInt())
    println(stub.baseUrl)
    while (true) {
        val line = readLine()?.trim() ?: return
        val words = line.split(Regex("\\s+"))
        when (words[0]) {
            "claim" -> println(words.drop(1).joinToString("").ifEmpty { null }?.let { stub.claim(it) ?: "claimed" } ?: "usage: claim <code>")
            "revoke" -> { words.getOrNull(1)?.let(stub::revoke) ?: stub.revokeAll(); println("revoked") }
            "quit" -> { stub.stop(); return }
            "" -> {}
            else -> println("commands: claim <code>, revoke [frameId], quit")
        }
    }
}
