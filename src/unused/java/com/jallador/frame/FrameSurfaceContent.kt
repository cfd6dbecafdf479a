/*
 * Draws a rounded, nearly opaque panel pinned to the bottom centre of the enclosing
 * BoxWithConstraints and passes every piece of frame, page and playback state straight through to
 * FrameSurfaceBody, which renders what sits inside it. The class keeps no state of its own; its
 * MutableState values are shared with the caller, so writes made in the body reach every other
 * reader.
 */
package com.jallador.frame

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jallador.core.skyzooPlayback
import java.time.Clock
import java.time.Instant

private class FrameSurfaceContent(
    private val scope: BoxWithConstraintsScope,
    private val sleep: Boolean,
    private val model: FrameModel,
    private val nowState: MutableState<Instant>,
    private val timeSource: Clock,
    private val frameState: State<FrameState>,
    private val controlsState: MutableState<Boolean>,
    private val pageState: MutableState<String>,
    private val returnPageState: MutableState<String>,
    private val activity: MainActivity,
    private val current: Playback,
    private val captionOpenState: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        // Working inside this scope is what makes align and maxHeight available, so Content must
        // run within that BoxWithConstraints layout.
        with(scope) {
        // The height cap is maxHeight minus 86dp, but never below 48dp: a 400dp box allows 314dp,
        // while a 100dp box would give 14dp and is raised to 48dp.
        Surface(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .padding(start = 16.dp, end = 16.dp, bottom = 16.dp)
            .widthIn(max = 680.dp)
            .fillMaxWidth()
            .heightIn(max = (maxHeight - 86.dp).coerceAtLeast(48.dp)),
        shape = RoundedCornerShape(22.dp),
        color = skyzooPlayback.copy(alpha = 0.96f),
        contentColor = Color.White
        ) { FrameSurfaceBody(sleep, model, nowState, timeSource, frameState, controlsState, pageState, returnPageState, activity, current, captionOpenState)
        }
        }
    }
}
