/*
 * Shows FrameClock with the weather and time read from shared state. Leaving for photos only sets
 * the shared page key to "photos", which switches the page for every reader.
 */
package com.jallador.frame

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jallador.core.FrameSettings
import java.time.Instant

internal class FrameClockContent(
    private val settings: FrameSettings,
    private val pageState: MutableState<String>,
    private val frameState: State<FrameState>,
    private val nowState: MutableState<Instant>
) {
    @Composable
    fun Content() {
        FrameClock(
        settings,
        frameState.value.weather,
        nowState.value,
        back = { pageState.value = "photos" }
        )
    }
}
