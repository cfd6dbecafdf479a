package com.jallador.frame

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithTag
import android.view.ViewGroup
import androidx.media3.ui.PlayerView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SlideshowScreenTest : FrameScreen() {
    private fun caption() = compose.onNodeWithTag("frame-caption")

    @Test
    fun syncedPhotosPlayInOrderEachForTheSettingsPhotoTime() {
        paired("a", "b", "c")
        until { model.state.value.currentAsset != null }
        caption().assertTextEquals("a")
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

    @Test
    fun aVideoPlaysOnAViewBeneathComposeAndOneThatFailsIsReportedAndSkipped() {
        File(library, "v.mp4").writeBytes(ByteArray(4_096) { it.toByte() })
        paired("a")
        compose.mainClock.advanceTimeBy(30_000)
        until { model.state.value.playbackStep == 1L }
        lateinit var root: ViewGroup
        scenario.onActivity { root = it.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup }
        assertTrue((root.getChildAt(0) as PlayerView).player!!.currentMediaItem != null)
        until { model.state.value.playlist.size == 1 }
        assertEquals(1, root.childCount)
    }
}
