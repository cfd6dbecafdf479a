package com.jallador.frame

import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import androidx.test.core.app.ApplicationProvider
import com.jallador.core.closeDatabase
import com.jallador.stub.StubServer
import java.io.File
import java.security.KeyStore
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class FrameUpdateTest {
    @get:Rule val folder = TemporaryFolder()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var stub: StubServer

    @After
    fun stop() {
        if (::stub.isInitialized) stub.stop()
        closeDatabase()
    }

    private fun publish(): ByteArray {
        val dir = folder.newFolder()
        val certificate = release(dir)
        stub = StubServer(folder.newFolder(), File(dir, "frame.apk")).start()
        return certificate
    }

    @Test
    fun checkFindsTheFeedsReleaseAndUpgradeDownloadsAndVerifiesItForInstall() {
        signedBy(app, publish())
        val updates = FrameUpdateModel(app, FrameUpdateClient(app, stub.feedUrl.toHttpUrl()))
        updates.check()
        pumpUntil { updates.state.value.phase == UpdatePhase.AVAILABLE }
        assertEquals(17L, updates.state.value.release!!.code)
        updates.upgrade()
        pumpUntil { updates.state.value.phase == UpdatePhase.READY }
        val apk = updates.state.value.installRequest!!
        assertEquals(updates.state.value.release!!.sha256, updateHash(apk))
        assertEquals(apk.length(), updates.state.value.downloaded)
    }

    @Test
    fun aReleaseSignedByAnotherKeyIsRefused() {
        publish()
        signedBy(app, ByteArray(16))
        val updates = FrameUpdateModel(app, FrameUpdateClient(app, stub.feedUrl.toHttpUrl()))
        updates.check()
        pumpUntil { updates.state.value.phase == UpdatePhase.ERROR }
        assertEquals("This update uses a different app signature. Contact Brightpane support.", updates.state.value.error)
    }

    @Test
    fun installerResultIsReported() {
        val receiver = FrameUpdateInstallReceiver()
        receiver.onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE))
        assertEquals("Update wasn't installed. Choose Install update to try again.", frameInstallationError.value)
        receiver.onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        assertNull(frameInstallationError.value)
    }
}

private fun run(vararg command: String) =
    assertEquals(0, ProcessBuilder(*command).redirectErrorStream(true).start().apply { inputStream.readBytes() }.waitFor())

// An APK of this app at version 0.3.13 (code 17) in dir as frame.apk, built with aapt and signed
// with a new key; gives the signer's certificate.
internal fun release(dir: File): ByteArray {
    val manifest = File(dir, "AndroidManifest.xml")
    manifest.writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.jallador.frame" android:versionCode="17" android:versionName="0.3.13"><uses-sdk android:minSdkVersion="23"/></manifest>""")
    run("aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "$dir/unsigned.apk")
    run("keytool", "-genkeypair", "-keystore", "$dir/key.p12", "-storetype", "PKCS12", "-storepass", "secret", "-alias", "frame", "-keyalg", "RSA", "-dname", "CN=Frame", "-validity", "30")
    run("jarsigner", "-keystore", "$dir/key.p12", "-storepass", "secret", "-signedjar", "$dir/frame.apk", "$dir/unsigned.apk", "frame")
    val keys = KeyStore.getInstance("PKCS12").apply { File(dir, "key.p12").inputStream().use { load(it, "secret".toCharArray()) } }
    return keys.getCertificate("frame").encoded
}

// The installed app is signed by certificate. Robolectric can't read an APK's signers, so the
// downloaded file's package facts are given.
internal fun signedBy(app: Application, certificate: ByteArray) {
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature(certificate))
    shadowOf(app.packageManager).setPackageArchiveInfo(File(app.filesDir, "app-updates/download.part").path, PackageInfo().apply {
        packageName = app.packageName; versionName = "0.3.13"; longVersionCode = 17
        signatures = arrayOf(Signature(certificate)); applicationInfo = ApplicationInfo().apply { minSdkVersion = 23 }
    })
    ShadowStatFs.registerStats(File(app.filesDir, "app-updates"), 100_000, 100_000, 100_000)
}
