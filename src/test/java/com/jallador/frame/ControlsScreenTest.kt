/*
 * Walks the controls panel of a paired frame in one pass. It checks the memory count, a refresh
 * that must change lastSync, and closing the panel. It then enters lock-task mode and forgets the
 * frame, which must unbind it and show the unbound message.
 */
package com.jallador.frame

import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ControlsScreenTest : FrameScreen() {
    @Test
    fun aTapOpensThePanelWhichSyncsClosesLocksTheTaskAndForgetsTheFrame() {
        paired()
        openControls()
        compose.onNodeWithText("3 memories").assertExists()
        val synced = model.state.value.lastSync
        compose.onNodeWithTag("frame-controls-refresh").performClick()
        // A changed lastSync shows the refresh finished a sync.
        until { model.state.value.lastSync != synced }
        compose.onNodeWithTag("frame-controls-close").performClick()
        // Closing hides the panel, so its refresh button is gone.
        compose.onNodeWithTag("frame-controls-refresh").assertDoesNotExist()
        openControls()
        compose.onNodeWithTag("frame-controls-kiosk").performClick()
        // Robolectric's shadow activity records whether lock-task mode was started.
        scenario.onActivity { assertTrue(shadowOf(it).isLockTask) }
        compose.onNodeWithTag("frame-controls-forget").performClick()
        // Forgetting must clear bound in the model before the message can appear.
        until { !model.state.value.bound }
        compose.onNodeWithText("This frame was unbound. Connect it to a family to continue.").assertExists()
    }
}
