/*
 * Builds the frame's control panel as a row of buttons, each wired to a private lambda that
 * changes the shared MutableState holders or calls the hardware layer through the activity. Page
 * buttons write the page name and set controls to false, so the panel closes after a choice. Wi-Fi
 * and Startup leave the panel open. All state is owned by the caller, which sees changes through
 * recomposition.
 */
package com.jallador.frame

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag

internal class FrameControlsContent(
    private val page: MutableState<String>,
    private val returnPage: MutableState<String>,
    private val model: FrameModel,
    private val activity: MainActivity,
    private val current: Playback?,
    private val captionOpen: MutableState<Boolean>,
    private val controls: MutableState<Boolean>,
) {
    /**
     * An extension on FlowRowScope, so the buttons can only be emitted inside a FlowRow's content,
     * where they wrap onto new lines as needed.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun FlowRowScope.invoke() {
        TextButton(openHome) { Text("Home", color = Color.White) }
        // The test tag lets UI tests find the Photos button.
        OutlinedButton(openLibrary, modifier = Modifier.testTag("frame.controls.library")) { Text("Photos", color = Color.White) }
        TextButton(showSettings) { Text("Settings", color = Color.White) }
        TextButton(openClock) { Text("Clock", color = Color.White) }
        TextButton(openWifi) { Text("Wi-Fi", color = Color.White) }
        TextButton(openStartup) { Text("Startup", color = Color.White) }
        // The caption button is only offered when the current item has a caption
        if (!current?.item?.caption.isNullOrEmpty()) {
            // This is reached only when the safe-call chain finds a Playback, an item and a
            // non-empty caption. A null at any step hides the button.
            TextButton(openCaption) { Text("Caption", color = Color.White) }
        }
        TextButton(closePanel) { Text("Done", color = Color.White) }
    }

    private val openHome: () -> Unit = {
        page.value = "home"
        controls.value = false
    }
    private val openLibrary: () -> Unit = {
        page.value = "library"
        controls.value = false
    }
    /**
     * Hands page, returnPage and controls to openSettings instead of setting them here.
     */
    private val showSettings: () -> Unit = {
        openSettings(page, returnPage, controls)
    }
    private val openClock: () -> Unit = {
        page.value = "clock"
        controls.value = false
    }
    /**
     * Controls is left unchanged, so the panel stays open while the hardware layer's Wi-Fi setup
     * runs with the activity.
     */
    private val openWifi: () -> Unit = {
        model.hardware.configureWifi(activity)
    }
    private val openStartup: () -> Unit = {
        model.hardware.configureStartup(activity)
    }
    /**
     * Opens the caption without changing the page, and closes the panel.
     */
    private val openCaption: () -> Unit = {
        captionOpen.value = true
        controls.value = false
    }
    /**
     * Only hides the panel. Page and caption state stay as they are.
     */
    private val closePanel: () -> Unit = {
        controls.value = false
    }
}
