/*
 * Checks the slideshow on the real activity. Synced photos advance every 30 seconds of the compose
 * clock, and a large photo shows over its blurred copy. A broken video is added beneath the
 * compose content, acked as failed and skipped.
 */
package com.jallador.frame

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithTag
import android.view.View
import android.view.ViewGroup
import androidx.media3.ui.PlayerView
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class SlideshowScreenTest : FrameScreen() {
    private fun caption() = compose.onNodeWithTag("frame-caption")

    @Test
    fun syncedPhotosPlayInOrderEachForTheSettingsPhotoTime() {
        paired("a", "b", "c")
        until { model.state.value.currentAsset != null }
        caption().assertTextEquals("a")
        // At 29 seconds a is still shown; the next second completes its 30 seconds and moves on to
        // b.
        compose.mainClock.advanceTimeBy(29_000)
        caption().assertTextEquals("a")
        compose.mainClock.advanceTimeBy(1_000)
        until { model.state.value.playbackStep == 1L }
        caption().assertTextEquals("b")
        compose.mainClock.advanceTimeBy(30_000)
        until { model.state.value.playbackStep == 2L }
        caption().assertTextEquals("c")
        assertEquals(3, model.state.value.playlist.size)
    }

    // A photo whose 1/16 decode is already the blur's 160×100 is blurred like any other (with
    // Android's own bitmaps, which may hand back the decode itself when it is scaled to its size).
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    fun aLargePhotoIsShownOverItsBlurredCopy() {
        // 2560 ÷ 16 = 160 and 1600 ÷ 16 = 100, so the 1/16 decode already matches the blur's size.
        ImageIO.write(BufferedImage(2560, 1600, BufferedImage.TYPE_INT_RGB), "jpg", File(library, "wide.jpg"))
        // No generated photos are added, so wide is the only memory and paired expects a playlist
        // of one.
        paired(*emptyArray())
        val end = System.currentTimeMillis() + 1_000
        // One second of real time passes while the looper is pumped, so the decode and the blur
        // get a chance to run.
        until { System.currentTimeMillis() > end }
        caption().assertTextEquals("wide")
    }

    // The player may fail within one pump of the looper, so the view is looked at as it is added.
    @Test
    fun aVideoPlaysOnAViewBeneathComposeAndOneThatFailsIsReportedAndSkipped() {
        // 4,096 bytes counting 0 to 255 over and over, which the player is expected to reject.
        File(library, "v.mp4").writeBytes(ByteArray(4_096) { it.toByte() })
        paired("a")
        val video = model.state.value.playlist.single { it.item.kind == "video" }.item
        lateinit var root: ViewGroup
        scenario.onActivity { root = it.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup }
        val played = mutableListOf<String?>()
        root.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) {
                // Records the last path segment of the item's uri, which must be the video's id
                // plus .mp4. The view must sit at index 0, below the compose view.
                played += (child as PlayerView).player?.currentMediaItem?.localConfiguration?.uri?.lastPathSegment
                assertEquals(0, root.indexOfChild(child))
            }
            override fun onChildViewRemoved(parent: View, child: View) {}
        })
        compose.mainClock.advanceTimeBy(30_000)
        // Waits until the stub holds the failed ack and playback has moved on at least two steps.
        until { stub.acks(frameId)[video.id] == "failed" && model.state.value.playbackStep >= 2L }
        assertEquals(listOf("${video.id}.mp4"), played)
        // After the skip the player view is gone and only the compose content remains.
        assertEquals(1, root.childCount)
    }
}
