/*
 * Shows FrameHome with the current frame state and time, and turns its navigation callbacks into
 * writes on the shared page key. Because frameState and nowState are read during composition, the
 * screen redraws whenever either changes.
 */
package com.jallador.frame

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jallador.core.FrameSettings
import java.time.Instant

private class FrameHomeContent(
    private val settings: FrameSettings,
    private val activity: MainActivity,
    private val pageState: MutableState<String>,
    private val returnPageState: MutableState<String>,
    private val frameState: State<FrameState>,
    private val nowState: MutableState<Instant>,
    private val controlsState: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        FrameHome(
        state = frameState.value,
        clockSettings = settings,
        now = nowState.value,
        activity = activity,
        photos = { pageState.value = "photos" },
        settings = { returnPageState.value = pageState.value; pageState.value = "settings"; controlsState.value = false },
        clock = { pageState.value = "clock" },
        library = { pageState.value = "library" }
        )
    }
}
