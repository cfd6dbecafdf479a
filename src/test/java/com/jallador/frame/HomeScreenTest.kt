/*
 * Walks the home overview after pairing. Settings opened from the controls panel lead back to an
 * overview showing 3 memories. Sync now runs once with the stub up, when lastSync must change and
 * the network reads open, and once with the stub stopped, when the frame goes offline. Resume then
 * closes the overview and shows the slideshow caption.
 */
package com.jallador.frame

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest : FrameScreen() {
    // Settings opened from the controls panel lead back to the home page.
    @Test
    fun homeShowsTheOverviewSyncsNowAndResumesTheSlideshow() {
        paired()
        openControls()
        compose.onNodeWithTag("frame-controls-settings").performClick()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithTag("frame-overview").assertExists()
        compose.onNode(hasText("3 memories") and hasAnyAncestor(hasTestTag("frame-overview"))).assertExists()
        // Kept so the wait below can tell that a new sync has ended.
        val synced = model.state.value.lastSync
        compose.onNodeWithTag("frame-sync-now").performClick()
        until { model.state.value.lastSync != synced }
        compose.onNodeWithText("Network: open").assertExists()
        stub.stop()
        compose.onNodeWithTag("frame-sync-now").performClick()
        until { model.state.value.offlineSince != null }
        compose.onNodeWithText("Network: offline").assertExists()
        compose.onNodeWithTag("frame-resume").performClick()
        compose.onNodeWithTag("frame-overview").assertDoesNotExist()
        compose.onNodeWithTag("frame-caption").assertExists()
    }
}
