/*
 * Manages downloaded frame media in one directory, where each file is named by a UUID. A file
 * counts as owned only when it sits directly in that directory and has such a name; discard and
 * orphan removal touch nothing else. matches is a cheap check against manifest metadata. verified
 * runs it first, then hashes the file contents.
 */
package com.jallador.frame

import com.jallador.core.FrameFile
import com.jallador.core.LocalFiles
import com.jallador.core.ManifestItem
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class FrameCache(private val directory: File) {
    // Cache files are named by UUID with a .jpg, .mp4 or .part extension.
    private val ownedName = Regex("""[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}\.(jpg|mp4|part)""")

    /**
     * Compares absolute parents, so a matching name in a subdirectory or another folder is not
     * owned.
     */
    private fun owned(file: File) =
        file.absoluteFile.parentFile == directory.absoluteFile && file.name.matches(ownedName)

    /**
     * The name must be item.id plus ".mp4" for video, or ".jpg" for any other kind. The file must
     * not be a symbolic link, and its length must equal a known item.bytes.
     */
    fun matches(row: FrameFile, item: ManifestItem): Boolean {
        val file = File(row.path)
        return owned(file) && !LocalFiles.isSymbolicLink(file) &&
            file.name == item.id + (if (item.kind == "video") ".mp4" else ".jpg") &&
            row.id == item.id && row.checksum == item.checksum &&
            item.bytes != null && file.isFile && file.length() == item.bytes
    }

    suspend fun verified(row: FrameFile, item: ManifestItem): Boolean = withContext(Dispatchers.IO) {
        // Passing matches guarantees item.bytes is non-null for the loop below.
        if (!matches(row, item)) return@withContext false
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            File(row.path).inputStream().buffered(256 * 1024).use { input ->
                val buffer = ByteArray(256 * 1024)
                while (true) {
                    // Checking cancellation between 256 KB chunks lets a cancelled caller stop a
                    // long hash.
                    ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    // Stops reading as soon as the file passes its expected size.
                    if (total > item.bytes!!) return@withContext false
                    digest.update(buffer, 0, read)
                }
            }
            // The digest is formatted as lowercase hex, for example byte 0x0A becomes "0a", so it
            // must match the checksum exactly. An IOException yields false; cancellation still
            // propagates.
            total == item.bytes &&
                digest.digest().joinToString("") { "%02x".format(it) } == item.checksum
        } catch (_: IOException) {
            false
        }
    }

    suspend fun discard(row: FrameFile): Unit = withContext(Dispatchers.IO) {
        val file = File(row.path)
        if (owned(file)) file.delete()
    }

    /**
     * A .part file is deleted unless its UUID is in keepPartials. Any other owned file is deleted
     * unless a row points to it. If listing fails, nothing is deleted.
     */
    suspend fun removeOrphans(rows: List<FrameFile>, keepPartials: Set<String> = emptySet()) = withContext(Dispatchers.IO) {
        val keep = rows.map { File(it.path).absoluteFile }.toSet()
        directory.listFiles().orEmpty().filter { file ->
            owned(file) &&
                (file.extension != "part" || file.nameWithoutExtension !in keepPartials) &&
                (file.extension == "part" || file.absoluteFile !in keep)
        }.forEach { it.delete() }
    }
}
