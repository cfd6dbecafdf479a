/*
 * Turns player callbacks into Compose state: reaching STATE_ENDED sets endedState to true, and any
 * error is stored in failureState.
 */
package com.jallador.frame

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

internal class VideoListener(
    private val endedState: MutableState<Boolean>,
    private val failureState: MutableState<PlaybackException?>
) : Player.Listener {
    /**
     * Nothing here resets either value, so a set value stays set.
     */
    override fun onPlaybackStateChanged(state: Int) { if (state == Player.STATE_ENDED) endedState.value = true }
    override fun onPlayerError(error: PlaybackException) { failureState.value = error }
}
