package com.jallador.frame

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import java.io.File
import kotlin.ranges.coerceIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

// The background behind a photo shown with blur on: the same photo,
// decoded at 1/16 sample size, scaled to 160×100 and smoothed by three
// rounds of a separable box blur (horizontal, then vertical). Computed
// off the main thread and recomputed whenever the file path changes.
//
// Cancellation check per row: lets a superseded request stop the blur
// early instead of finishing every pass.
@Composable
fun BlurredPhoto(file: File, modifier: Modifier) {
    val bitmap by produceState<Bitmap?>(null, file.path) {
        value = withContext(Dispatchers.Default) {
            val small = BitmapFactory.decodeFile(
                file.path, BitmapFactory.Options().apply { inSampleSize = 16; inMutable = true }
            ) ?: return@withContext null
            val scaled = Bitmap.createScaledBitmap(small, 160, 100, true)
            // createScaledBitmap may return the source itself when it is already 160×100, so the
            // decode is mutable for setPixels below. Recycling it then would destroy the result,
            // so only a separate intermediate is freed.
            if (scaled !== small) small.recycle()
            val w = scaled.width
            val h = scaled.height
            val px = IntArray(w * h)
            scaled.getPixels(px, 0, w, 0, 0, w, h)
            // Horizontal output goes to tmp and vertical output goes back to px, so no pass reads
            // pixels it has already blurred.
            val tmp = IntArray(px.size)
            val r = 3 // 7-px box window, 3 passes ≈ box-convolved gaussian
            repeat(3) {
                for (y in 0 until h) {
                    ensureActive()
                    for (x in 0 until w) {
                        var rr = 0; var gg = 0; var bb = 0
                        for (dx in -r..r) {
                            // Clamping repeats the edge pixel, so the divisor stays 7: at x = 0
                            // the window is px[0] four times plus px[1..3].
                            val p = px[y * w + (x + dx).coerceIn(0, w - 1)]
                            rr += (p shr 16) and 0xff
                            gg += (p shr 8) and 0xff; bb += p and 0xff
                        }
                        val n = 2 * r + 1
                        // Each channel sum is at most 7 × 255 = 1785, so the average stays within
                        // 0..255. Color.rgb makes the pixel opaque.
                        tmp[y * w + x] = Color.rgb(rr / n, gg / n, bb / n)
                    }
                }
                for (y in 0 until h) {
                    ensureActive()
                    for (x in 0 until w) {
                        var rr = 0; var gg = 0; var bb = 0
                        for (dy in -r..r) {
                            val p = tmp[(y + dy).coerceIn(0, h - 1) * w + x]
                            rr += (p shr 16) and 0xff
                            gg += (p shr 8) and 0xff; bb += p and 0xff
                        }
                        val n = 2 * r + 1
                        px[y * w + x] = Color.rgb(rr / n, gg / n, bb / n)
                    }
                }
            }
            scaled.setPixels(px, 0, w, 0, 0, w, h)
            scaled
        }
    }
    val current = bitmap ?: return
    Image(
        bitmap = current.asImageBitmap(),
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.Crop,
    )
}
