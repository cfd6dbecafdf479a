/*
 * Drives FrameModel against a stub server whose library is three generated photos. Each test
 * builds the model and pumps the main looper with pumpUntil until the state shows the expected
 * step. It then checks the state, the files in the app's playback folder and the acks the stub
 * recorded. Suspending model calls go through call. The model's scope, the stub and the database
 * are torn down after each test.
 */
package com.jallador.frame

import android.app.Application
import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.jallador.core.Api
import com.jallador.core.closeDatabase
import com.jallador.stub.StubServer
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FrameModelTest {
    @get:Rule val folder = TemporaryFolder()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var library: File
    private lateinit var stub: StubServer
    private lateinit var model: FrameModel
    /**
     * Read fresh on each access, so assertions see the model's latest state.
     */
    private val state get() = model.state.value
    /**
     * Captions in playlist order; the sync test expects them to be the photo file names without
     * .jpg.
     */
    private val captions get() = state.playlist.map { it.item.caption }

    @Before
    fun start() {
        library = folder.newFolder("library")
        // Three 30,000-byte files of random bytes, seeded from each name's hash, so a name always
        // gives the same content.
        listOf("beach", "garden", "snow").forEach { File(library, "$it.jpg").writeBytes(Random(it.hashCode()).nextBytes(30_000)) }
        stub = StubServer(library).start()
        // Points the Api at the stub before any model is built.
        Api(app).setBaseUrl(stub.baseUrl)
    }

    @After
    fun stop() {
        // Stops the model's coroutines and polls before the server goes away; a test that fails
        // before building a model skips this.
        if (::model.isInitialized) model.viewModelScope.cancel()
        stub.stop()
        closeDatabase()
    }

    /**
     * Pumps with the clock held still and prints the model's state if the 30-second wait runs out.
     */
    private fun until(check: () -> Boolean) = pumpUntil({ state }, check = check)

    private fun <T> call(work: suspend () -> T): T {
        // Runs on the main dispatcher, which only makes progress while the looper is pumped, so
        // the next line drives it.
        val result = CoroutineScope(Dispatchers.Main).async { work() }
        until { result.isCompleted }
        // The result is already complete, so runBlocking returns at once or rethrows the work's
        // failure.
        return runBlocking { result.await() }
    }

    // The first poll registers the frame; the clock stands still, so no later poll runs by itself.
    private fun registered(storage: FrameStorage = FileFrameStorage()): String {
        model = FrameModel(app, storage)
        until { state.pairing != null }
        return state.pairing!!.frameId
    }

    private fun approve() {
        // The stub claims the shown code for the family, and the test takes a null answer as a
        // successful claim.
        assertNull(stub.claim(state.pairing!!.pairingCode))
        // This sync picks up the pending claim, which is then approved with memory sync on.
        call { model.syncNow() }
        assertEquals("family@frames.example", state.pending?.email)
        call { model.confirm(true, syncMemories = true) }
    }

    private fun paired(storage: FrameStorage = FileFrameStorage()) = registered(storage).also { approve() }

    /**
     * A name-based UUID of the file name, which the tests expect the stub to use as that photo's
     * id.
     */
    private fun id(name: String) = UUID.nameUUIDFromBytes(name.toByteArray()).toString()

    private fun acks(frameId: String) = stub.acks(frameId)

    @Test
    fun registersShowsACodeAndIsBoundOnceTheClaimIsApproved() {
        registered()
        assertEquals(8, state.pairing!!.pairingCode.length)
        assertFalse(state.bound)
        approve()
        assertTrue(state.bound)
        assertNull(state.pairing)
    }

    @Test
    fun syncDownloadsVerifiesAndAcksTheLibrary() {
        val frameId = paired()
        assertEquals(listOf("beach", "garden", "snow"), captions)
        state.playlist.forEach { assertArrayEquals(File(library, "${it.item.caption}.jpg").readBytes(), it.file.readBytes()) }
        // Each synced photo must be acked as ready, and no other ack may exist.
        assertEquals(state.playlist.associate { it.item.id to "ready" }, acks(frameId))
        assertEquals(state.playlist.first().item.id, state.currentAsset)
    }

    private val media get() = File(app.filesDir, "playback")

    // A part file of the library's photo and the version marker that makes it resumable.
    private fun partial(name: String, bytes: ByteArray) {
        val whole = File(library, name).readBytes()
        // Hex SHA-256 of the whole photo, two lowercase digits per byte.
        val sha = MessageDigest.getInstance("SHA-256").digest(whole).joinToString("") { "%02x".format(it) }
        File(media, "${id(name)}.part").writeBytes(bytes)
        // Records the whole photo's size and hash, so the part counts as the start of that
        // version.
        File(media, "${id(name)}.version").writeText("photo:${whole.size}:$sha")
    }

    @Test
    fun downloadResumesFromItsPartialFileAndAWrongPartialFailsTheChecksum() {
        registered()
        // Holds the first 10,000 of beach's 30,000 bytes, so only the last 20,000 are left to
        // fetch.
        partial("beach.jpg", File(library, "beach.jpg").readBytes().copyOf(10_000))
        // Had the download started over, these zeros would not matter.
        partial("garden.jpg", ByteArray(10_000))
        approve()
        // Garden's resumed file begins with zeros and fails the checksum. It is left out and its
        // part file deleted.
        assertEquals(listOf("beach", "snow"), captions)
        assertEquals("Download interrupted \u00b7 retry available", state.transfers[id("garden.jpg")]?.error)
        assertFalse(File(media, "${id("garden.jpg")}.part").exists())
        // With no part left, the retry fetches garden whole and it joins the playlist.
        call { model.retryDownloads() }
        assertEquals(listOf("beach", "garden", "snow"), captions)
    }

    // With room left for one photo, the one already partly fetched is downloaded first.
    @Test
    fun aPartlyFetchedDownloadGoesFirst() {
        // Delegates to the file storage but always reports this fixed free space.
        registered(object : FrameStorage by FileFrameStorage() { override fun freeBytes(directory: File) = 100_030_000L })
        partial("snow.jpg", File(library, "snow.jpg").readBytes().copyOf(10_000))
        approve()
        // Only snow, whose part was already on disk, fits in the room left.
        assertEquals(listOf("snow"), captions)
    }

    @Test
    fun fullStorageStopsDownloadsAndSaysSo() {
        // With this little free space no photo is stored.
        val frameId = paired(object : FrameStorage by FileFrameStorage() { override fun freeBytes(directory: File) = 50_000_000L })
        assertTrue(state.playlist.isEmpty())
        assertEquals("Storage is full. Existing memories will keep playing.", state.error)
        // A photo the frame could not store is acked to the stub as failed.
        assertEquals("failed", acks(frameId)[id("beach.jpg")])
    }

    @Test
    fun revokedFrameIsWiped() {
        val frameId = paired()
        val files = state.playlist.map { it.file }
        // Once the stub unbinds the frame, the next sync must wipe the playlist, the downloaded
        // files and the device.
        stub.revoke(frameId)
        call { model.syncNow() }
        assertEquals("This frame was unbound. Connect it to a family to continue.", state.error)
        assertTrue(state.playlist.isEmpty() && files.none(File::exists))
        assertNull(model.api.device)
    }

    @Test
    fun forgetWipesTheFrameAndTheNextPollRegistersAgain() {
        paired()
        val files = state.playlist.map { it.file }
        model.forget()
        // forget completes later, so the test waits for the device to be cleared.
        until { model.api.device == null }
        assertTrue(state.playlist.isEmpty() && files.none(File::exists) && !state.bound)
        // With no device left, this sync registers again and shows a fresh 8-character code.
        call { model.syncNow() }
        assertEquals(8, state.pairing?.pairingCode?.length)
    }

    @Test
    fun aRestartWithoutTheServerRestoresTheCachedLibrary() {
        paired()
        val playlist = state.playlist
        // Ends the first model and the server, then builds a new model over the same files and
        // database.
        model.viewModelScope.cancel()
        stub.stop()
        model = FrameModel(app)
        // The failed first poll marks the frame offline, yet the cached playlist comes back and
        // the frame stays bound.
        until { state.offlineSince != null }
        assertEquals(playlist, state.playlist)
        assertTrue(state.bound)
    }

    @Test
    fun pollingMarksTheFrameOfflineUntilTheServerAnswersAgain() {
        paired()
        // Kept so the stub can come back on the address the Api already points to.
        val port = stub.baseUrl.substringAfterLast(':').toInt()
        stub.stop()
        // Moves the looper's clock 30 seconds so a scheduled poll runs and finds no server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        until { state.offlineSince != null }
        assertEquals(3, state.playlist.size)
        stub.start(port)
        // Another 30 seconds brings a poll that reaches the restarted stub, which clears offline
        // and the error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        until { state.offlineSince == null }
        assertNull(state.error)
    }

    @Test
    fun settingsSaveAgainstTheirRevisionAndAConflictTakesTheCloudSettings() {
        paired()
        val settings = state.manifest!!.settings
        // Saved against the current revision, 1, which the cloud raises to 2.
        call { model.saveSettings(settings.copy(photoSeconds = 10), state.manifest!!.settingsRevision) }
        until { state.notice == "Settings synced." }
        assertEquals(2L, state.manifest!!.settingsRevision)
        // Revision 1 is now stale, so this save conflicts and the cloud keeps 10 seconds rather
        // than 45.
        call { model.saveSettings(settings.copy(photoSeconds = 45), 1L) }
        until { state.settingsConflict }
        assertEquals(10L, state.manifest!!.settings.photoSeconds)
    }

    @Test
    fun removedMemoriesLeaveTheCloudTheFrameAndItsFiles() {
        paired()
        val gone = state.playlist.first()
        // Removal takes the memory out of the cloud and the frame, and a later sync must not bring
        // it back.
        call { model.removeMemories(listOf(gone.item.id)) }
        assertEquals(listOf("garden", "snow"), captions)
        assertFalse(gone.file.exists() || state.libraryBusy)
        call { model.syncNow() }
        assertEquals(listOf("garden", "snow"), captions)
    }

    @Test
    fun advancePreviousAndPlayOneMoveTheCurrentMemory() {
        paired()
        val (beach, garden, snow) = state.playlist.map { it.item.id }
        // advance goes from beach to garden, previous returns to beach, and playMemory jumps
        // straight to snow.
        call { model.advance() }
        assertEquals(garden, state.currentAsset)
        call { model.previous() }
        assertEquals(beach, state.currentAsset)
        call { model.playMemory(snow) }
        assertEquals(snow, state.currentAsset)
    }

    @Test
    fun playbackErrorDropsTheFileAndReportsIt() {
        val frameId = paired()
        val broken = state.playlist[1]
        // Not a suspending call, so the test waits for its visible effect rather than using call.
        model.playbackError(broken.item)
        // The report is sent after the playlist is rebuilt, so the rebuild is done once it is in.
        until { acks(frameId)[broken.item.id] == "failed" }
        assertEquals(2, state.playlist.size)
        assertFalse(broken.file.exists())
    }
}

// The stub keeps the frame's acks to itself; they are read from its state.
internal fun StubServer.acks(frameId: String): Map<String, String> {
    // Reads a private field by reflection and fails if its value is null.
    fun Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)!!
    val frame = (field("frames") as Map<*, *>)[frameId]!!
    // Each ack is a JSON object whose state field holds the reported state, such as ready or
    // failed.
    return (frame.field("acks") as Map<*, *>).entries.associate { (id, ack) -> id as String to (ack as JsonObject).getValue("state").jsonPrimitive.content }
}

// Pumps the main looper, where the models' coroutines and download callbacks run, until check
// holds; the default pump leaves the clock standing still. state tells what was seen on a timeout.
internal fun pumpUntil(state: () -> Any? = { null }, pump: () -> Unit = { shadowOf(Looper.getMainLooper()).idle() }, check: () -> Boolean) {
    // Sets a 30-second wall-clock limit. check runs first, so a condition that already holds
    // returns without pumping.
    val end = System.currentTimeMillis() + 30_000
    while (!check()) {
        assertTrue("timed out; state: ${state()}", System.currentTimeMillis() < end)
        pump()
        // Sleeps 5 ms between pumps rather than spinning.
        Thread.sleep(5)
    }
}
