/*
 * When its effect leaves composition, this puts the window's screen brightness back to the value
 * captured before the change.
 */
package com.jallador.frame

import androidx.compose.runtime.DisposableEffectResult

internal class BrightnessRestore(
    private val activity: MainActivity,
    private val before: Float
) : DisposableEffectResult {
    override fun dispose() {
        activity.window.attributes = activity.window.attributes.apply { screenBrightness = before }
    }
}
