/*
 * Logs a trace event for the player whenever the view this listener is registered on attaches to
 * or detaches from a window.
 */
package com.jallador.frame

import android.view.View
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerAttachListener(
    private val player: ExoPlayer,
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(view: View) = VideoTrace.event(player, "view_attached")
    override fun onViewDetachedFromWindow(view: View) = VideoTrace.event(player, "view_detached")
}
