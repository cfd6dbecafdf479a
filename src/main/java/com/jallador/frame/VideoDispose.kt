/*
 * Tears down one video view and its player when the effect leaves composition.
 */
package com.jallador.frame

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

internal class VideoDispose(
    private val savePosition: (Long) -> Unit,
    private val player: ExoPlayer,
    private val listener: VideoListener,
    private val legacy: Boolean,
    private val view: PlayerView,
    private val attachment: PlayerAttachListener,
    private val activity: MainActivity,
    private val endedState: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        // The position must be read before release. An ended video saves 0 so it restarts, and a
        // negative position is raised to 0.
        savePosition(if (endedState.value) 0L else player.currentPosition.coerceAtLeast(0L))
        // The listener is removed first so that stopping and releasing cannot write into the
        // shared states.
        player.removeListener(listener)
        if (legacy) player.stop()
        view.player = null
        view.removeOnAttachStateChangeListener(attachment)
        activity.detachVideo(view)
        VideoTrace.event(player, "view_detached")
        VideoTrace.stop(player)
        // The player is released last, after the view and trace have let go of it.
        player.release()
    }
}
