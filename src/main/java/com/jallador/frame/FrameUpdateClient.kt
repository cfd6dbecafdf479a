/*
 * Checks a remote JSON listing for a newer build of the running app, downloads its APK into a
 * private folder and verifies it before handing it back. latest() reads and validates the listing.
 * download() reuses a cached file that still verifies; otherwise it streams into a temporary file,
 * verifies it and renames it. verify() compares length, hash, package, version and signers against
 * both the release and the installed package. Both network paths go through fetch(), which ties
 * the blocking call to coroutine cancellation, and cleanup() prunes stale files by the version
 * code in their names.
 */
package com.jallador.frame

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.StatFs
import com.jallador.core.Api
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.Response

class FrameUpdateClient(
    private val context: Context,
    private val feed: HttpUrl = "https://www.brightpane.example/downloads/android/release.json".toHttpUrl()
) {
    /**
     * Redirects are not followed, so a 3xx reply is not 200 and fetch() throws instead of
     * following it.
     */
    private val http = Api(context).http.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    /**
     * The getter runs mkdirs() on every access, so the folder is recreated if it was removed.
     */
    private val directory get() = File(context.filesDir, "app-updates").apply { mkdirs() }

    suspend fun latest(): FrameRelease = withContext(Dispatchers.IO) {
        fetch(feed, 30) { response ->
            val body = response.body ?: error("The update listing is unavailable.")
            // The listing may be at most 256 KiB; an unknown length is bounded while reading.
            require(body.contentLength() <= 262144L) { "The update listing is too large." }
            val release = frameRelease(String(body.byteStream().use { it.readBytesBounded(262144) }, Charsets.UTF_8), feed)
            require(release.minimumSdk <= Build.VERSION.SDK_INT) {
                "This update needs a newer Android version."
            }
            val installed = installed()
            // Comparing with a one-element set means the installed signer set must be exactly that
            // certificate; extra signers fail.
            require(installed.updateSignatures() == setOf(release.certificate)) {
                "This update uses a different app signature. Contact Brightpane support."
            }
            release
        }
    }

    /**
     * The response is closed by use() as soon as read returns, so read must consume the body
     * before returning.
     */
    private suspend fun <T> fetch(url: HttpUrl, timeoutSeconds: Long, read: suspend (Response) -> T): T = coroutineScope {
        val call = http.newCall(Request.Builder().url(url).header("Cache-Control", "no-cache").build())
        // This is a whole-call deadline covering connect, request and body, for example 900
        // seconds for the APK.
        call.timeout().timeout(timeoutSeconds, TimeUnit.SECONDS)
        // Cancels the blocking call as soon as this scope is cancelled.
        val stop = launch(Dispatchers.IO) {
            try {
                // The watcher waits until it is cancelled, either by the caller's scope or by the
                // finally below, and in both cases it cancels the call.
                awaitCancellation()
            } catch (error: Throwable) {
                call.cancel()
                throw error
            }
        }
        try {
            call.execute().use { response ->
                if (response.code != 200) throw IOException("Couldn't download the update. Check Wi-Fi and try again.")
                read(response)
            }
        } finally {
            // cancelAndJoin is needed because coroutineScope waits for its children, and the
            // watcher would otherwise wait forever.
            stop.cancelAndJoin()
        }
    }

    /**
     * With installedCode 41, frame-41-ab.apk and frame-12-cd.apk are deleted, frame-42-ef.apk
     * stays, and any .part file goes too.
     */
    fun cleanup(installedCode: Long) {
        directory.listFiles().orEmpty()
            .filter {
                // A name without the prefix or a numeric code yields null, and the == true test
                // keeps that file.
                it.name.endsWith(".part") || it.name.substringAfter("frame-", "").substringBefore('-').toLongOrNull()?.let { code -> code <= installedCode } == true
            }
            .forEach(File::delete)
    }

    suspend fun download(release: FrameRelease, progress: suspend (Long) -> Unit): File = withContext(Dispatchers.IO) {
        val target = file(release)
        // A cached file is kept only if it still verifies. Cancellation is rethrown so it is not
        // taken for a bad file, and any other failure deletes the file and downloads it again.
        if (target.exists()) {
            try {
                verify(target, release)
                return@withContext target
            } catch (error: CancellationException) {
                throw error
            } catch (ignored: Exception) {
                target.delete()
            }
        }
        // Other versions and a leftover download.part are removed before the space check, so their
        // bytes count as free.
        directory.listFiles().orEmpty().filterNot { it == target }.forEach(File::delete)
        // Require twice the update size plus 32 MiB of free space.
        require(StatFs(directory.path).availableBytes > release.bytes * 2 + 33554432L) {
            "Free some device storage, then try the update again."
        }
        val temp = File(directory, "download.part")
        try {
            fetch(release.url.toHttpUrl(), 900) { response ->
                val body = response.body ?: error("The update download is empty.")
                // A declared length must match exactly, while -1 means unknown; the loop then
                // enforces the upper bound itself.
                require(body.contentLength() == -1L || body.contentLength() == release.bytes) {
                    "The update size doesn't match. Try downloading again."
                }
                var total = 0L
                var mark = 0L
                body.byteStream().use { input ->
                    temp.outputStream().use { output ->
                        val buffer = ByteArray(131072)
                        while (true) {
                            // The loop stops on cancellation between reads, in addition to the
                            // watcher cancelling the call.
                            currentCoroutineContext().ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            require(total <= release.bytes) { "The update download is larger than expected." }
                            output.write(buffer, 0, read)
                            // Progress is reported once 128 KiB has built up since the last
                            // report, and again at the final byte. A 300,000-byte file read in
                            // full buffers reports 131072, 262144 and 300000.
                            if (total - mark >= 131072L || total == release.bytes) {
                                progress(total)
                                mark = total
                            }
                        }
                    }
                }
            }
            // The file is verified before the rename, so the target name only ever holds a checked
            // file.
            verify(temp, release)
            require(temp.renameTo(target)) { "Couldn't save the update. Try again." }
        } catch (error: Throwable) {
            temp.delete()
            throw error
        }
        temp.delete()
        target
    }

    suspend fun verify(file: File, release: FrameRelease) = withContext(Dispatchers.IO) {
        // Because && short-circuits, the hash is only computed when the length already matches.
        require(file.length() == release.bytes && updateHash(file) == release.sha256) {
            "The update download is incomplete or damaged. Try again."
        }
        val archive = context.packageManager.getPackageArchiveInfo(file.path, flags())
            ?: error("The update is not a valid Android app.")
        val installed = installed()
        // The version must be strictly greater than the installed one, so the same build cannot be
        // reinstalled.
        require(
            archive.packageName == context.packageName &&
                archive.code() == release.code &&
                archive.versionName == release.version &&
                archive.code() > installed.code()
        ) {
            "This APK is not a newer Brightpane frame update."
        }
        val signatures = archive.updateSignatures()
        require(signatures == installed.updateSignatures() && signatures == setOf(release.certificate)) {
            "The update signature doesn't match this frame."
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // minSdkVersion exists from API 24, and a missing applicationInfo counts as
            // Int.MAX_VALUE, which fails.
            require((archive.applicationInfo?.minSdkVersion ?: Int.MAX_VALUE) <= Build.VERSION.SDK_INT) {
                "This update needs a newer Android version."
            }
        }
    }

    /**
     * The name embeds both code and hash, so the same code with a new hash gets a new file, and
     * cleanup parses the code back out of this name.
     */
    private fun file(release: FrameRelease) = File(directory, "frame-${release.code}-${release.sha256}.apk")
    private fun installed() = context.packageManager.getPackageInfo(context.packageName, flags())
    /**
     * longVersionCode, from API 28, includes the major version, while older releases only have the
     * int versionCode.
     */
    private fun PackageInfo.code() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode else versionCode.toLong()

    @Suppress("DEPRECATION")
    private fun flags(): Int {
        val signing = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            0
        }
        return signing or PackageManager.GET_SIGNATURES
    }
}
