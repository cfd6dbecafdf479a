/*
 * Tears down video playback when its Compose effect is disposed: it saves the resume position,
 * unhooks the listener and view, ends tracing, then releases the player.
 */
package com.jallador.frame

import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

private class VideoViewDisposable(
    private val savePosition: (Long) -> Unit,
    private val player: ExoPlayer,
    private val listener: Player.Listener,
    private val legacy: Boolean,
    private val view: PlayerView,
    private val attachment: View.OnAttachStateChangeListener,
    private val activity: MainActivity,
    private val endedState: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // An ended video saves 0 instead of its end position; otherwise the position is clamped to
        // at least 0.
        savePosition(if (endedState.value) 0L else player.currentPosition.coerceAtLeast(0))
        player.removeListener(listener)
        // On legacy devices playback is stopped explicitly before the player is released.
        if (legacy) player.stop()
        view.player = null
        view.removeOnAttachStateChangeListener(attachment)
        activity.detachVideo(view)
        VideoTrace.event(player, "view_detached")
        VideoTrace.stop(player)
        // Release comes last so that every earlier step still works with a live player.
        player.release()
    }
}
