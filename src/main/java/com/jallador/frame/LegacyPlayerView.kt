package com.jallador.frame

import android.content.Context
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

internal class LegacyPlayerView(context: Context) : PlayerView(context) {
    // Ignores non-positive aspect ratios so the content frame keeps its last valid shape.
    override fun onContentAspectRatioChanged(contentFrame: AspectRatioFrameLayout?, aspectRatio: Float) {
        // NaN also fails this comparison, so it is ignored as well.
        if (aspectRatio > 0f) super.onContentAspectRatioChanged(contentFrame, aspectRatio)
    }
}
