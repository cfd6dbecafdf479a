/*
 * Launches WindowProbeActivity under Robolectric with seven sets of intent extras. For each one,
 * it asserts that playerView holds an ExoPlayer and is attached to the window. A second test
 * expects the launch to throw IllegalArgumentException when the file extra climbs out of the
 * playback folder. probe() builds every intent: it first sets the file extra to the clip name,
 * then adds each extra as a String or, failing that, as a Boolean.
 */
package com.jallador.frame

import android.content.Intent
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WindowProbeActivityTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val clip = "0f8fad5b-d9cb-469f-a165-70867728950e.mp4"

    private fun probe(vararg extras: Pair<String, Any>) = Intent(context, WindowProbeActivity::class.java)
        .putExtra("file", clip)
        .apply { extras.forEach { (key, value) -> if (value is String) putExtra(key, value) else putExtra(key, value as Boolean) } }

    @Test
    fun everyModeThatRunsHereAttachesAPlayerToItsView() {
        File(context.filesDir, "playback").mkdirs()
        // The clip exists as 64 zero bytes in filesDir/playback before any launch. The assertion
        // needs only an attached player, not a decodable video.
        File(context.filesDir, "playback/$clip").writeBytes(ByteArray(64))
        listOf(
            probe(),
            probe("surface" to "surface", "translucentWindow" to true),
            probe("compose" to true),
            probe("overlay" to true, "viewLayer" to true, "offscreen" to true, "blackRoot" to true),
            probe("overlay" to true, "nativeOverlay" to true, "emptyCompose" to true),
            probe("dialogOverlay" to true, "emptyCompose" to true),
            probe("processedOutput" to true),
        ).forEach { intent ->
            ActivityScenario.launch<WindowProbeActivity>(intent).use { scenario ->
                scenario.onActivity { assertTrue(it.playerView.player is ExoPlayer && it.playerView.isAttachedToWindow) }
            }
        }
    }

    @Test
    fun refusesNamesOutsideThePlaybackClips() {
        assertThrows(IllegalArgumentException::class.java) {
            ActivityScenario.launch<WindowProbeActivity>(probe().putExtra("file", "../frame.db"))
        }
    }
}
