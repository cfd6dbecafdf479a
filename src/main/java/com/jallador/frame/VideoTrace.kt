/*
 * In debug builds, logs each playback event of a tracked player as one JSON line under the
 * FramePlayback tag. start creates a per-player session and attaches a listener that forwards
 * player callbacks to event. Callers may also send view_attached and view_detached to update the
 * surface flag. stop logs released, then drops the session and detaches its listener.
 */
package com.jallador.frame

import android.os.SystemClock
import android.util.Log
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/** Logs playback events per player as JSON. No-op in release builds. */
object VideoTrace {
    private val sequence = AtomicLong()
    /**
     * Weak keys let an unstopped player and its session be garbage-collected.
     */
    private val sessions = WeakHashMap<Player, Session>()

    fun start(player: Player, asset: String) {
        if (!BuildConfig.DEBUG) return
        // The session id is the elapsed realtime in nanoseconds at start.
        val session = Session(asset, SystemClock.elapsedRealtimeNanos().toString())
        sessions[player] = session
        session.listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) = event(player, "state")
            override fun onIsPlayingChanged(playing: Boolean) = event(player, "playing")
            override fun onPlayWhenReadyChanged(ready: Boolean, reason: Int) = event(player, "play_when_ready")
            // firstFrame is set before logging, so this event already reports true.
            override fun onRenderedFirstFrame() { session.firstFrame = true; event(player, "first_frame") }
            override fun onPlayerError(error: PlaybackException) = event(player, "error", error.errorCode)
        }
        player.addListener(session.listener); event(player, "created")
    }

    fun event(player: Player, event: String, errorCode: Int? = null) {
        if (!BuildConfig.DEBUG) return
        // Events for players without a session, such as after stop, are dropped.
        val session = sessions[player] ?: return
        if (event == "view_attached") session.attached = true
        if (event == "view_detached") session.attached = false
        // sequence increases across all players, so log lines can be ordered even when sessions
        // interleave.
        val json = JSONObject().put("sequence", sequence.incrementAndGet())
            .put("assetId", session.asset).put("session", session.id).put("atMs", System.currentTimeMillis())
            .put("elapsedMs", SystemClock.elapsedRealtime()).put("event", event)
            .put("state", player.playbackState).put("playing", player.isPlaying)
            .put("playWhenReady", player.playWhenReady).put("positionMs", player.currentPosition)
            .put("surfaceAttached", session.attached).put("firstFrame", session.firstFrame)
        if (errorCode != null) json.put("errorCode", errorCode)
        Log.i("FramePlayback", json.toString())
    }

    fun stop(player: Player) {
        if (!BuildConfig.DEBUG) return
        // Logged before removal, since event needs the session to exist.
        event(player, "released")
        sessions.remove(player)?.let { player.removeListener(it.listener) }
    }

    private class Session(val asset: String, val id: String) {
        /**
         * Assigned in start right after construction, because the listener captures the session.
         */
        lateinit var listener: Player.Listener
        var attached = false
        var firstFrame = false
    }
}
