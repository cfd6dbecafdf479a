/*
 * Plays one video file with ExoPlayer on a PlayerView that the activity places beneath the Compose
 * layer. The player starts at startingPositionMs, follows playing and the volume, and reports the
 * end or an error once through VideoListener's states. VideoDispose saves the position, detaches
 * the view and releases the player when the video leaves composition.
 */
package com.jallador.frame

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlayer

@Composable
internal fun Video(
    playback: Playback,
    muted: Boolean,
    playing: Boolean,
    activity: MainActivity,
    onEnded: () -> Unit,
    onError: () -> Unit,
    volume: Double,
    startingPositionMs: Long,
    onPosition: (Long) -> Unit,
) {
    val ended = remember { mutableStateOf(false) }
    val failure = remember { mutableStateOf<PlaybackException?>(null) }
    val player = remember { ExoPlayer.Builder(activity).build() }
    DisposableEffect(player) {
        val view = activity.obtainVideoView()
        val listener = VideoListener(ended, failure)
        val attachment = PlayerAttachListener(player)
        VideoTrace.start(player, playback.item.id)
        player.addListener(listener)
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(playback.file)))
        player.seekTo(startingPositionMs)
        player.prepare()
        view.addOnAttachStateChangeListener(attachment)
        view.player = player
        activity.attachVideo(view)
        VideoDispose(onPosition, player, listener, legacyFrame(activity), view, attachment, activity, ended)
    }
    SideEffect {
        player.volume = if (muted) 0f else volume.toFloat()
        player.playWhenReady = playing
    }
    LaunchedEffect(ended.value) { if (ended.value) onEnded() }
    LaunchedEffect(failure.value) { if (failure.value != null) onError() }
}
