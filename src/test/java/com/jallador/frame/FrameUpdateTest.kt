/*
 * Tests the software update path. release builds a signed APK that the stub serves in its update
 * feed. FrameUpdateModel checks that feed through FrameUpdateClient and, when asked, downloads the
 * release for install. The tests cover a full run to READY, a refused release ending in ERROR, and
 * installer results fed to the receiver.
 */
package com.jallador.frame

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.test.core.app.ApplicationProvider
import com.jallador.core.closeDatabase
import com.jallador.stub.StubServer
import com.jallador.stub.hostFacts
import java.io.File
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FrameUpdateTest {
    @get:Rule val folder = TemporaryFolder()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var stub: StubServer

    @After
    fun stop() {
        // The receiver test never starts a stub, so a stop is only attempted when one was started.
        if (::stub.isInitialized) stub.stop()
        closeDatabase()
    }

    private fun publish(): File {
        val apk = release(folder.newFolder())
        stub = StubServer(folder.newFolder(), apk).start()
        return apk
    }

    @Test
    fun checkFindsTheFeedsReleaseAndUpgradeDownloadsAndVerifiesItForInstall() {
        hostFacts(app, publish())
        val updates = FrameUpdateModel(app, FrameUpdateClient(app, stub.feedUrl.toHttpUrl()))
        updates.check()
        // Code 17 is the versionCode that release writes into the APK's manifest.
        pumpUntil { updates.state.value.phase == UpdatePhase.AVAILABLE }
        assertEquals(17L, updates.state.value.release!!.code)
        updates.upgrade()
        pumpUntil { updates.state.value.phase == UpdatePhase.READY }
        val apk = updates.state.value.installRequest!!
        // The downloaded file's hash must equal the sha256 the feed announced, and the downloaded
        // count must equal its length.
        assertEquals(updates.state.value.release!!.sha256, updateHash(apk))
        assertEquals(apk.length(), updates.state.value.downloaded)
    }

    @Test
    fun aReleaseSignedByAnotherKeyIsRefused() {
        hostFacts(app, publish(), ByteArray(16))
        val updates = FrameUpdateModel(app, FrameUpdateClient(app, stub.feedUrl.toHttpUrl()))
        updates.check()
        pumpUntil { updates.state.value.phase == UpdatePhase.ERROR }
        assertEquals("This update uses a different app signature. Contact Brightpane support.", updates.state.value.error)
    }

    @Test
    fun installerResultIsReported() {
        val receiver = FrameUpdateInstallReceiver()
        // A failure status sets the shared installation error, and the success below clears it.
        receiver.onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE))
        assertEquals("Update wasn't installed. Choose Install update to try again.", frameInstallationError.value)
        receiver.onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        assertNull(frameInstallationError.value)
    }
}

/**
 * Merges stderr into stdout and reads it to the end before waitFor, so the child cannot stall on a
 * full pipe. Any exit code other than 0 fails the test.
 */
private fun run(vararg command: String) =
    assertEquals(0, ProcessBuilder(*command).redirectErrorStream(true).start().apply { inputStream.readBytes() }.waitFor())

// An APK of this app at version 0.3.13 (code 17) in dir as frame.apk, built with aapt and signed
// with a new key.
internal fun release(dir: File): File {
    // The manifest holds only the package, the version and the minimum SDK. aapt packs it into an
    // unsigned APK against the framework resources at that fixed path.
    val manifest = File(dir, "AndroidManifest.xml")
    manifest.writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.jallador.frame" android:versionCode="17" android:versionName="0.3.13"><uses-sdk android:minSdkVersion="23"/></manifest>""")
    run("aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "$dir/unsigned.apk")
    // Makes a fresh RSA key pair in a PKCS12 store, valid 30 days. jarsigner then signs the APK
    // with it as frame.apk.
    run("keytool", "-genkeypair", "-keystore", "$dir/key.p12", "-storetype", "PKCS12", "-storepass", "secret", "-alias", "frame", "-keyalg", "RSA", "-dname", "CN=Frame", "-validity", "30")
    run("jarsigner", "-keystore", "$dir/key.p12", "-storepass", "secret", "-signedjar", "$dir/frame.apk", "$dir/unsigned.apk", "frame")
    return File(dir, "frame.apk")
}
