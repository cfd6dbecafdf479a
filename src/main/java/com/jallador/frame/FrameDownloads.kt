/*
 * Downloads manifest media into a directory in ranged chunks, resumes partial files across
 * restarts, and checks each finished file before committing it. Each item has a ".part" file and a
 * ".version" marker that holds its kind, size and checksum. The in-memory versions map mirrors the
 * markers that match. reconcile prunes stray files and restores resumable entries. Each chunk call
 * fetches one range until the part is complete, SHA-256 matches and it is renamed. remaining and
 * prioritize read the same map to order the work.
 */
package com.jallador.frame

import android.os.SystemClock
import com.jallador.core.Api
import com.jallador.core.LocalFiles
import com.jallador.core.ManifestItem
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

class FrameDownloads(
  private val directory: File,
  private val storage: FrameStorage,
  private val api: Api,
  private val progress: suspend (ManifestItem, Long) -> Unit = { _, _ -> },
) {
  // Maps item id to the version its part was started under; a part is resumable only while this
  // entry equals the item's current version.
  private val versions = ConcurrentHashMap<String, String>()
  private val writeLock = Any()

  // Any change in kind, size or checksum yields a new string, so a stale partial is never
  // extended.
  private fun version(item: ManifestItem) = "${item.kind}:${item.bytes}:${item.checksum}"
  private fun part(item: ManifestItem): File {
    // Only ids that round-trip unchanged through UUID parsing can form a path; any other id throws
    // IllegalArgumentException.
    require(UUID.fromString(item.id).toString() == item.id)
    return File(directory, "${item.id}.part")
  }
  // With bytes 1000 and a matching 400-byte part this gives 600; with no matching entry it gives
  // 1000. It throws if bytes is null.
  fun remaining(item: ManifestItem) = item.bytes!! - if (versions[item.id] == version(item)) part(item).length() else 0L

  fun prioritize(items: MutableList<ManifestItem>, previous: List<ManifestItem>) {
    val old = previous.associateBy { it.id }
    // Stable sort with false before true: items with bytes already fetched come first, then ids
    // present in previous, then new ids, keeping the original order within each group.
    items.sortWith(compareBy<ManifestItem> { remaining(it) == it.bytes }.thenBy { it.id !in old })
  }

  fun partialIds(): Set<String> = versions.keys.toSet()
  private fun marker(item: ManifestItem) = File(directory, "${item.id}.version")
  private fun discard(item: ManifestItem) { part(item).delete(); marker(item).delete(); versions.remove(item.id) }

  suspend fun reconcile(items: List<ManifestItem>) = withContext(Dispatchers.IO) {
    val downloadable = items.filter { it.downloadable && it.url != null && it.bytes != null && it.checksum != null }
    val expected = downloadable.associateBy { it.id }
    // Only part and version files named by a canonical UUID are considered, and those whose id is
    // not expected are deleted.
    directory.listFiles().orEmpty().filter { it.extension in listOf("part", "version") && runCatching { UUID.fromString(it.nameWithoutExtension).toString() == it.nameWithoutExtension }.getOrDefault(false) }
      .forEach { file -> if (expected[file.nameWithoutExtension] == null) { file.delete(); versions.remove(file.nameWithoutExtension) } }
    for (item in expected.values) {
      // A marker is accepted only if it is a regular 1–128 byte file, not a symbolic link, holds
      // the current version, and its part is not larger than the total.
      if (marker(item).isFile && marker(item).length() in 1..128 && !LocalFiles.isSymbolicLink(marker(item)) && marker(item).readText() == version(item) && part(item).length() <= item.bytes!!) {
        versions[item.id] = version(item)
        progress(item, part(item).length())
        continue
      }
      // An entry already matching from this process is kept; otherwise the leftover files are
      // removed.
      if (versions[item.id] != version(item)) discard(item)
    }
  }

  suspend fun chunk(item: ManifestItem, deadline: Long): File? = withContext(Dispatchers.IO) {
    val target = part(item)
    val total = item.bytes!!
    try {
      require(!LocalFiles.isSymbolicLink(target)) { "Invalid download cache." }
      // The marker is written before any bytes arrive, so a restart can recognize this partial.
      if (versions[item.id] != version(item)) { discard(item); marker(item).writeText(version(item)); versions[item.id] = version(item) }
      require(target.length() <= total) { "Invalid partial size." }
      if (target.length() < total) {
        val budget = deadline - SystemClock.elapsedRealtime()
        if (budget <= 0L) return@withContext null
        val start = target.length()
        // First range is 32 KiB, then 256 KiB for photos or 4 MiB otherwise, clipped to the last
        // byte; with total 100000, start 32768 and kind photo, end is 99999.
        val end = minOf(total - 1, start + (if (start == 0L) 32_768L else if (item.kind == "photo") 256L * 1024L else 4L * 1024L * 1024L) - 1L)
        val call = api.http.newCall(Request.Builder().url(api.mediaUrl(item.url!!)).header("Range", "bytes=$start-$end").build())
        call.timeout().timeout(budget, TimeUnit.MILLISECONDS)
        try { coroutineScope {
          // Cancels the blocking call once this scope is cancelled.
          val cancellation = launch(Dispatchers.IO) { try { awaitCancellation() } finally { call.cancel() } }
          try { call.execute().use { response ->
            if (response.code != 206) throw IOException("Range download is unavailable.")
            require(response.header("Content-Range") == "bytes $start-$end/$total") { "Invalid download range." }
            var received = start
            response.body!!.byteStream().use { input ->
              storage.open(target, start > 0L).use { output ->
                val bytes = ByteArray(256 * 1024)
                while (true) {
                  coroutineContext.ensureActive()
                  val read = input.read(bytes)
                  if (read < 0) break
                  require(received + read <= end + 1) { "Invalid range size." }
                  // The free-space check and the write share writeLock, so two chunk calls on this
                  // instance cannot both pass the check before either writes; a 100 MB reserve is
                  // kept.
                  synchronized(writeLock) { require(storage.freeBytes(directory) >= read + 100_000_000L) { throw FrameStorageFull() }; output.write(bytes, 0, read) }
                  received += read
                  progress(item, received)
                }
                // The range is flushed to disk before it counts as received.
                output.fd.sync()
              }
            }
            if (received != end + 1) throw IOException("Incomplete download range.")
        }
        } finally { withContext(NonCancellable) { cancellation.cancelAndJoin() } }
      }
        }
        catch (exception: IOException) {
          coroutineContext.ensureActive()
          // After the deadline a network error just ends this call with null, leaving the part for
          // the next call.
          if (exception.isFrameStorageFull() || SystemClock.elapsedRealtime() < deadline) throw exception
          return@withContext null
        }
      }
      // Null tells the caller more chunks are still needed.
      if (target.length() != total) return@withContext null
      val digest = MessageDigest.getInstance("SHA-256")
      target.inputStream().buffered(256 * 1024).use { input -> val bytes = ByteArray(256 * 1024); while (true) { coroutineContext.ensureActive(); val read = input.read(bytes); if (read < 0) break; digest.update(bytes, 0, read) } }
      require(digest.digest().joinToString("") { "%02x".format(it) } == item.checksum) { "File verification failed." }
      coroutineContext.ensureActive()
      File(directory, "${item.id}.${if (item.kind == "video") "mp4" else "jpg"}").also { check(target.renameTo(it)) { "Could not commit downloaded media." }; versions.remove(item.id); marker(item).delete() }
    } catch (exception: Exception) {
      // Cancellation, storage-full and non-I/O failures, such as a bad range, checksum mismatch or
      // failed rename, drop the part and marker. Plain I/O errors keep them for a retry.
      if (exception is CancellationException || exception.isFrameStorageFull() || exception !is IOException) discard(item)
      throw exception
    }
  }
}
