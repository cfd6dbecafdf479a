/*
 * Drives the library page after three photos are paired. The Downloading filter shows nothing left
 * to fetch, select mode removes one memory after confirmation, and tapping c plays it.
 */
package com.jallador.frame

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryScreenTest : FrameScreen() {
    @Test
    fun filtersSelectsRemovesAndPlaysOneMemory() {
        paired()
        openControls()
        compose.onNodeWithTag("frame-controls-library").performClick()
        compose.onNodeWithText("3 of 3 memories downloaded").assertExists()
        compose.onNodeWithText("Downloading").performClick()
        compose.onNodeWithText("All available memories are downloaded.").assertExists()
        compose.onNodeWithText("All").performClick()
        compose.onNodeWithText("Select").performClick()
        // The first toggle is expected to be a, leaving b and c.
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onNodeWithText("1 selected").assertExists()
        compose.onNodeWithText("Remove").performClick()
        compose.onNodeWithTag("frame.library.confirm-remove").performClick()
        until { model.state.value.playlist.size == 2 }
        compose.onNodeWithText("2 of 2 memories downloaded").assertExists()
        compose.onNodeWithText("c").performClick()
        // With a removed, c is second in the playlist, and its caption shows once it becomes
        // current.
        until { model.state.value.currentAsset == model.state.value.playlist[1].item.id }
        compose.onNodeWithTag("frame-caption").assertTextEquals("c")
    }
}
