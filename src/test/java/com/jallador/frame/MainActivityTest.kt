package com.jallador.frame

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jallador.core.Api
import com.jallador.core.closeDatabase
import com.jallador.stub.StubServer
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * The real MainActivity, FrameModel and Api against the stub server, whose library is a folder of
 * small photos written here. The screen is a landscape frame.
 */
@Config(qualifiers = "w1280dp-h800dp")
abstract class FrameScreen {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val folder = TemporaryFolder()
    val app: Application = ApplicationProvider.getApplicationContext()
    val library: File by lazy { folder.newFolder("library") }
    lateinit var stub: StubServer
    lateinit var scenario: ActivityScenario<MainActivity>
    lateinit var model: FrameModel
    lateinit var frameId: String

    // Photos named a, b, c…, each a different colour, join the stub's library.
    fun launch(vararg photos: String = arrayOf("a", "b", "c")) {
        photos.forEachIndexed { i, name ->
            val image = BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, 0x204060 * (i + 1)) }
            ImageIO.write(image, "jpg", File(library, "$name.jpg"))
        }
        stub = StubServer(library).start()
        Api(app).setBaseUrl(stub.baseUrl)
        // The view-model factory keeps the first test's Application in a static field.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { model = ViewModelProvider(it)[FrameModel::class.java] }
    }

    // After the splash, the family claims the code and the frame approves and syncs the library;
    // the sync has ended once lastSync is set.
    fun paired(vararg photos: String = arrayOf("a", "b", "c")) {
        launch(*photos)
        compose.mainClock.advanceTimeBy(1_200)
        until { model.state.value.pairing != null }
        frameId = model.state.value.pairing!!.frameId
        assertNull(stub.claim(model.state.value.pairing!!.pairingCode))
        until { model.state.value.pending != null }
        model.action { model.confirm(true, syncMemories = true) }
        until { model.state.value.lastSync != null }
        assertEquals(library.list()!!.size, model.state.value.playlist.size)
    }

    // Pumps the main looper, where the model runs, a second of its clock at a time.
    fun until(check: () -> Boolean) = pumpUntil({ model.state.value }, {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        compose.waitForIdle()
        Thread.sleep(5)
    }, check)

    fun openControls() {
        compose.onNodeWithTag("frame-caption").performClick()
    }

    @After
    fun stop() {
        scenario.close()
        stub.stop()
        closeDatabase()
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : FrameScreen() {
    @Test
    fun splashThenThePairingCodeAndQrThenTheFamilyIsApproved() {
        launch()
        compose.onNodeWithTag("frame.brand.splash").assertExists()
        compose.mainClock.advanceTimeBy(1_200)
        compose.onNodeWithText("Connect your family").assertExists()
        until { model.state.value.pairing != null }
        val code = model.state.value.pairing!!.pairingCode
        compose.onNodeWithText(code.chunked(4).joinToString(" ")).assertExists()
        compose.onNodeWithContentDescription("Scan to pair").assertExists()
        compose.onNodeWithText("New code").performClick()
        until { model.state.value.pairing?.pairingCode != code }
        assertNull(stub.claim(model.state.value.pairing!!.pairingCode))
        until { model.state.value.pending != null }
        compose.onNodeWithText("family@frames.example").assertExists()
        compose.onNodeWithText("Approve").performClick()
        until { model.state.value.bound }
        compose.onNodeWithText("Scan to pair").assertDoesNotExist()
    }
}
