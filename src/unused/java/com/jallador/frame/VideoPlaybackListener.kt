/*
 * Copies player callbacks into Compose state so composables can react to playback ending or
 * failing.
 */
package com.jallador.frame

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

private class VideoPlaybackListener(
    private val endedState: MutableState<Boolean>,
    private val failureState: MutableState<PlaybackException?>,
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        // Other states never clear the flag, since this listener only ever sets it.
        if (state == Player.STATE_ENDED) endedState.value = true
    }

    override fun onPlayerError(e: PlaybackException) {
        failureState.value = e
    }
}
