/*
 * Parses and checks the frame's update feed, and supplies the hashing and bounded-read helpers
 * used to verify a download. frameRelease builds a FrameRelease only after it checks the package
 * name, ties the download URL to the feed's origin and path prefix, and validates the version,
 * size, SDK and hash formats. Any failed check throws with a user-facing message. updateHash and
 * updateDigest give lowercase hex SHA-256 in the same form as the lowercased feed hashes, so file
 * and signer digests compare as plain strings.
 */
package com.jallador.frame

import android.content.pm.PackageInfo
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

internal const val FRAME_UPDATE_FEED = "https://www.frameco.example/downloads/android/release.json"

internal const val MAX_UPDATE_BYTES = 100L * 1_024 * 1_024

internal fun frameRelease(json: String, feed: HttpUrl = FRAME_UPDATE_FEED.toHttpUrl()): FrameRelease {
    val root = Json.parseToJsonElement(json).jsonObject
    val frames = root.getValue("apps").jsonArray.map { it.jsonObject }
        .filter { it["kind"]?.jsonPrimitive?.content == "frame" }
    // Zero or several entries of kind "frame" both fail, so a listing with duplicate frame entries
    // is rejected rather than resolved by picking one.
    require(frames.size == 1) { "The frame update listing is unavailable." }
    val app = frames.single()
    require(frameReleaseText(app, "packageName") == "com.jallador.frame") { "This update is not for your frame." }
    val url = frameReleaseText(app, "url").toHttpUrl()
    // The download must live next to the feed, without credentials, query or fragment.
    require(
        url.scheme == feed.scheme &&
            url.host == feed.host &&
            url.port == feed.port &&
            url.username.isEmpty() &&
            url.password.isEmpty() &&
            url.query == null &&
            url.fragment == null &&
            url.encodedPath.startsWith("/downloads/android/frameco-frame-") &&
            url.encodedPath.endsWith(".apk")
    ) { "The update download address is invalid." }
    // A per-app version overrides the root-level one, and the root value is only read when the app
    // entry lacks it.
    val version = (app["version"] ?: root.getValue("version")).jsonPrimitive.content
    val versionCode = (app["versionCode"] ?: root.getValue("versionCode")).jsonPrimitive.long
    val bytes = app.getValue("bytes").jsonPrimitive.long
    val sha = frameReleaseText(app, "sha256").lowercase()
    val certificate = frameReleaseText(app, "certificateSha256").lowercase()
    // A numeric minimumSdk wins, and otherwise the Android release string is mapped to its API
    // level, for example "8.0" to 26. An unlisted string throws IllegalStateException rather than
    // the IllegalArgumentException from require.
    val minimumSdk = app["minimumSdk"]?.jsonPrimitive?.int ?: when (frameReleaseText(app, "minimumAndroid")) {
        "6.0" -> 23
        "7.0" -> 24
        "8.0" -> 26
        "9" -> 28
        "10" -> 29
        else -> error("This frame update needs a newer Android version.")
    }
    // For example, "1.2" or "v1.2.3" fails the version pattern, and bytes of 0 or above
    // 104,857,600 fail the size range.
    require(
        version.matches(Regex("[0-9]+\\.[0-9]+\\.[0-9]+")) &&
            versionCode > 0L &&
            bytes in 1..MAX_UPDATE_BYTES &&
            minimumSdk >= Build.VERSION_CODES.M &&
            sha.matches(Regex("[a-f0-9]{64}")) &&
            certificate.matches(Regex("[a-f0-9]{64}"))
    ) { "The update listing is incomplete." }
    return FrameRelease(version, versionCode, url.toString(), bytes, sha, certificate, minimumSdk)
}

private fun frameReleaseText(app: JsonObject, key: String): String =
    app.getValue(key).jsonPrimitive.content

internal fun ByteArray.updateDigest(): String {
    // Each byte becomes exactly two lowercase hex digits, so -1 gives "ff" and 10 gives "0a", and
    // the result is always 64 characters.
    return MessageDigest.getInstance("SHA-256").digest(this).joinToString("") { "%02x".format(it) }
}

internal fun updateHash(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(128 * 1_024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}

@Suppress("DEPRECATION")
internal fun PackageInfo.updateSignatures(): Set<String> {
    val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // On P and later, the current signers from signingInfo are preferred, and the legacy array
        // is only a fallback when signingInfo is null.
        signingInfo?.apkContentsSigners ?: this.signatures
    } else {
        this.signatures
    }
    // A null signer array yields an empty set, so any comparison against a certificate hash fails.
    return signatures?.map { it.toByteArray().updateDigest() }?.toSet().orEmpty()
}

internal fun InputStream.readBytesBounded(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8 * 1_024)
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        // The size is checked before writing, so the buffer never exceeds limit, and a stream of
        // exactly limit bytes is accepted.
        require(output.size() + read <= limit) { "The update listing is too large." }
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}
