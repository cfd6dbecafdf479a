/*
 * Shows the software update panel in a test activity, against a stub feed that publishes a release
 * built by release. The panel finds version 0.3.13, and Download & install fetches it and starts a
 * view intent for the APK. A cancelled result brings back the retry hint and an Install update
 * button.
 */
package com.jallador.frame

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.jallador.core.closeDatabase
import com.jallador.stub.StubServer
import com.jallador.stub.hostFacts
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
internal class SoftwareUpdateScreenTest {
    @get:Rule val compose = createAndroidComposeRule<FrameUpdateTestActivity>()
    @get:Rule val folder = TemporaryFolder()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var stub: StubServer
    private lateinit var updates: FrameUpdateModel

    @After
    fun stop() {
        stub.stop()
        closeDatabase()
    }

    // The stub publishes version 0.3.13 (code 17), and the installed app has the same signer.
    private fun publish() {
        val apk = release(folder.newFolder())
        hostFacts(app, apk)
        stub = StubServer(folder.newFolder(), apk).start()
        // The shadow package manager lets this app request installs, so the panel can go on to the
        // installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    }

    private fun until(check: () -> Boolean) =
        pumpUntil({ updates.state.value }, { shadowOf(Looper.getMainLooper()).idle(); compose.waitForIdle() }, check)

    @Test
    fun theReleaseIsFoundDownloadedAndHandedToTheInstallerWhoseResultIsShown() {
        publish()
        updates = FrameUpdateModel(app, FrameUpdateClient(app, stub.feedUrl.toHttpUrl()))
        compose.setContent { FrameSoftwareUpdate(compose.activity, updates) }
        until { updates.state.value.phase == UpdatePhase.AVAILABLE }
        compose.onNodeWithTag("frame.update.status").assertTextEquals("Version 0.3.13 is available.")
        compose.onNodeWithTag("frame.update.install").assertTextEquals("Download & install").performClick()
        val activity = shadowOf(compose.activity)
        // The install intent is started for a result, which the shadow activity records.
        until { activity.peekNextStartedActivityForResult() != null }
        val install = activity.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", install.action to install.type)
        // Answers the intent as cancelled, which the panel must report with the retry hint.
        activity.receiveResult(install, Activity.RESULT_CANCELED, null)
        compose.onNodeWithText("If you cancelled installation, choose Install update to try again.").assertExists()
        compose.onNodeWithTag("frame.update.install").assertTextEquals("Install update")
    }
}
