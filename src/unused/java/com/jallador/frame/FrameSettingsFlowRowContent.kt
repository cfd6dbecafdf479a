/*
 * Renders the button row of a settings confirmation, laid out in a flow row, as a composable
 * lambda object that carries the page's state cells. One button sets confirmExit to false and
 * another runs back. A third button passes the focus manager, keyboard, scope, all state cells,
 * the model, baseRevision and exitToPhotos to saveSettings.
 */
package com.jallador.frame

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.jallador.core.FrameSettings
import kotlinx.coroutines.CoroutineScope

@Suppress("LocalVariableName", "RedundantSemicolon")
private class FrameSettingsFlowRowContent(
    private val back: () -> Unit,
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val scope: CoroutineScope,
    private val model: FrameModel,
    private val exitToPhotos: () -> Unit,
    private val confirmExit: MutableState<Boolean>,
    private val valid: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val draft: MutableState<FrameSettings>,
    private val error: MutableState<String>,
    private val baseRevision: Long
) : Function3<FlowRowScope, Composer, Int, Unit> {
    override operator fun invoke(flowRowScope: FlowRowScope, composer: Composer, changed: Int) {
        // The masked bits report that the inputs are unchanged, so a skipping composer can reuse
        // the previous output; returning before traceEventStart keeps trace start and end calls
        // paired.
        if ((changed and 0b0001_0001) == 0b0001_0000 && composer.skipping) {
            composer.skipToGroupEnd();
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                1_482_276_973,
                changed,
                -1,
                "com.jallador.frame.FrameSettingsPage.<anonymous>.<anonymous> (FramePages.kt:169)"
            )
        }
        // Only clears confirmExit and touches no other state.
        TextButton(onClick = { confirmExit.value = false }, content = ComposableSingletons.lambda_1563418928)
        TextButton(onClick = back, content = ComposableSingletons.lambda_1202544455)
        // Reading valid here makes the row recompose when valid changes, so the button's enabled
        // flag follows it.
        val enabled = valid.value
        // The save logic lives in saveSettings; this lambda only forwards the captured values in
        // its parameter order.
        Button(
            onClick = {
                saveSettings(
                    focus,
                    keyboard,
                    scope,
                    valid,
                    busy,
                    draft,
                    confirmExit,
                    error,
                    model,
                    baseRevision,
                    exitToPhotos
                )
            },
            enabled = enabled,
            content = ComposableSingletons.lambda_754876029
        )
        // Matches the traceEventStart above under the same check.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
