/*
 * Tests the settings page opened from the controls panel. One test changes the photo interval and
 * orientation and saves. It expects revision 1 to become 2, the overview to return and the
 * activity to request portrait. The other test changes the settings through the Api first, so the
 * page's save conflicts and the cloud's value is shown.
 */
package com.jallador.frame

import android.content.pm.ActivityInfo
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.jallador.core.Api
import com.jallador.core.j
import com.jallador.core.objectOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest : FrameScreen() {
    /**
     * Replaces the interval field's text and saves the page.
     */
    private fun editInterval(seconds: String) {
        compose.onNodeWithTag("settings.interval").performTextReplacement(seconds)
        compose.onNodeWithText("Save and continue").performClick()
    }

    @Test
    fun anEditIsSavedAgainstItsRevision() {
        paired()
        openControls()
        compose.onNodeWithTag("frame-controls-settings").performClick()
        compose.onNodeWithTag("frame.software-update").assertExists()
        compose.onNodeWithTag("settings.interval").performTextReplacement("45")
        compose.onNodeWithText("Display").performClick()
        compose.onNodeWithText("Portrait").performScrollTo().performClick()
        compose.onNodeWithText("Save and continue").performClick()
        until { model.state.value.notice == "Settings synced." }
        // The paired frame starts at revision 1, and one save raises it to 2.
        assertEquals(45L, model.state.value.manifest!!.settings.photoSeconds)
        assertEquals(2L, model.state.value.manifest!!.settingsRevision)
        compose.onNodeWithTag("frame-overview").assertExists()
        scenario.onActivity { assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, it.requestedOrientation) }
    }

    // The settings change elsewhere while the page is open; the cloud's settings win.
    @Test
    fun aConflictingSaveShowsTheCloudsSettings() {
        paired()
        openControls()
        compose.onNodeWithTag("frame-controls-settings").performClick()
        // Sent off the main thread, which stays pumped: the model's own calls resume there.
        val edit = CoroutineScope(Dispatchers.IO).async { Api(app).raw("device/settings", "PATCH", objectOf("photoSeconds" to j(60), "expectedSettingsRevision" to j(1)), deviceAuth = true) }
        until { edit.isCompleted }
        // This save carries the page's stale revision, so the model reports a conflict.
        editInterval("15")
        until { model.state.value.settingsConflict }
        compose.onNodeWithContentDescription("Open settings").performClick()
        compose.onNodeWithText("Choose before editing", substring = true).assertExists()
        // The field now holds the cloud's 60, not the 15 that was typed.
        compose.onNodeWithTag("settings.interval").assertTextEquals("Custom 5-3600 seconds", "60")
    }
}
