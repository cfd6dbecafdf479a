/*
 * Wraps the clock page so that everything inside it draws in white by default.
 */
package com.jallador.frame

import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.jallador.core.FrameSettings
import java.time.Instant

private class FrameLocalsContent(
    private val settings: FrameSettings,
    private val pageState: MutableState<String>,
    private val frameState: State<FrameState>,
    private val nowState: MutableState<Instant>
) {
    @Composable
    fun Content() {
        // Children that use the default content colour render in white. Children that set their
        // own colour are unaffected.
        CompositionLocalProvider(LocalContentColor provides Color.White) {

        FrameClockContent(settings, pageState, frameState, nowState).Content()
        }
    }
}
