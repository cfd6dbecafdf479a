/*
 * Checks LocalDatabase and its DAO under Robolectric. It confirms that the database opens through
 * Room's generated class, that cache and frame file rows are replaced on a repeated key, and that
 * the cache-clearing queries keep the right keys. The database is taken when each test instance is
 * made, and closeDatabase after each test resets the shared instance.
 */
package com.jallador.core

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalDatabaseTest {
    /**
     * Runs at construction, so each test instance gets a database for its own app.
     */
    private val database = LocalDatabase.get(ApplicationProvider.getApplicationContext())
    private val dao = database.dao()

    @After
    fun close() = closeDatabase()

    @Test
    fun opensThroughRoomAndReplacesCacheRows() = runBlocking {
        // LocalDatabase_Impl is the class Room generates, so the real Room path was used.
        assertTrue(database is LocalDatabase_Impl)
        dao.saveCache(CachedResponse("device:device/manifest", "{}"))
        // The same key again replaces the row, so only the second json remains.
        dao.saveCache(CachedResponse("device:device/manifest", """{"revision":2}"""))
        assertEquals("""{"revision":2}""", dao.cache("device:device/manifest")!!.json)
        assertNull(dao.cache("missing"))
    }

    @Test
    fun otherUsersCacheIsClearedButDeviceAndPublicKeysStay() = runBlocking {
        listOf("u1:me", "u2:me", "device:device/weather", "public:config").forEach { dao.saveCache(CachedResponse(it, "{}")) }
        // The % pattern names the user to keep: u2:me goes, while u1:me and the device: and
        // public: keys stay.
        dao.clearOtherUserCache("u1:%")
        assertEquals(listOf("u1:me", "device:device/weather", "public:config"), listOf("u1:me", "u2:me", "device:device/weather", "public:config").filter { dao.cache(it) != null })
        // clearCache removes every row, this user's included.
        dao.clearCache()
        assertNull(dao.cache("u1:me"))
    }

    @Test
    fun frameFilesAreSavedReplacedAndRemoved() = runBlocking {
        dao.saveFrameFile(FrameFile("a", "/media/a.jpg", "sum-a", "{}"))
        dao.saveFrameFile(FrameFile("b", "/media/b.jpg", "sum-b", "{}"))
        // A second save for id a replaces its path and checksum instead of adding a row.
        dao.saveFrameFile(FrameFile("a", "/media/a2.jpg", "sum-a2", "{}"))
        // Compared as sets, since the order of frameFiles is not asserted.
        assertEquals(setOf(FrameFile("a", "/media/a2.jpg", "sum-a2", "{}"), FrameFile("b", "/media/b.jpg", "sum-b", "{}")), dao.frameFiles().toSet())
        dao.removeFrameFile("a")
        assertEquals(listOf("b"), dao.frameFiles().map { it.id })
        dao.clearFrameFiles()
        assertTrue(dao.frameFiles().isEmpty())
    }
}
