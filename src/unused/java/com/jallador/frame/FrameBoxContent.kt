/*
 * Draws the frame's full-screen content: a pairing screen, a sleep notice, the current photo or
 * video with its caption, clock and weather overlays, or an empty-state message. Page overlays are
 * then layered on top. The MutableState fields (page, returnPage, captionOpen, controls, now) are
 * shared with the child composables, which switch pages, close the dialog or toggle controls by
 * writing to them. Children placed later in the Box draw above earlier ones, so the home, clock
 * and settings pages cover the photo layer.
 */
package com.jallador.frame

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.size.Precision
import coil.size.Scale
import com.jallador.core.FrameSettings
import com.jallador.core.WeatherPanel
import com.jallador.core.clockText
import java.time.Clock
import java.time.Instant

/**
 * Holds every value Content reads, so Content takes no parameters. When current is null, the
 * empty-state message is shown instead of media.
 */
private class FrameBoxContent(
    val state: State<FrameState>,
    val page: MutableState<String>,
    val captionOpen: MutableState<Boolean>,
    val returnPage: MutableState<String>,
    val sleep: Boolean,
    val settings: FrameSettings,
    val model: FrameModel,
    val activity: MainActivity,
    val current: Playback?,
    val controls: MutableState<Boolean>,
    val playing: Boolean,
    val now: MutableState<Instant>,
    val timeSource: Clock
) {
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // The pointerInput keys restart the tap detector whenever bound, page or captionOpen
        // changes. The semantics block gives accessibility a matching click action. On any page
        // other than photos, clearAndSetSemantics hides this whole layer from accessibility, so
        // only the page overlay is read.
        Box(
            Modifier.fillMaxSize().pointerInput(state.value.bound, page.value, captionOpen.value) { detectTapGestures { if (state.value.bound && page.value == "photos" && !captionOpen.value) controls.value = !controls.value } }
                .semantics { if (state.value.bound && page.value == "photos" && !captionOpen.value) onClick(if (controls.value) "Close frame controls" else "Open frame controls") { controls.value = !controls.value; true } }.then(if (page.value != "photos") Modifier.clearAndSetSemantics {} else Modifier),
            contentAlignment = Alignment.TopStart
        ) {
        // Until the frame is bound, only the pairing screen shows, and no overlay below is drawn.
        if (!state.value.bound) PairingScreen(state.value, model, activity)
        else if (sleep) {
            Column(Modifier.align(Alignment.Center), Arrangement.Top, Alignment.CenterHorizontally) {
                Text("Resting until ${settings.sleepEnd}", color = Color.DarkGray)
                Text("Tap for settings", color = Color.DarkGray, fontSize = 12.sp)
            }
        } else if (current != null) {
            // Any kind other than "photo" goes to the Video branch. That branch is keyed by item
            // id and playbackStep, so a new step recreates the player even when the same item
            // repeats.
            if (current.item.kind == "photo") {
                // The blurred copy is composed first, so the sharp photo is drawn over it.
                if (settings.background == "blur") BlurredPhoto(current.file, Modifier.fillMaxSize())
                val density = LocalDensity.current
                // Sizes are clamped to at least 1 pixel, so the request never asks for a zero
                // dimension when a constraint is 0.
                val width = with(density) { maxWidth.roundToPx() }.coerceAtLeast(1)
                val height = with(density) { maxHeight.roundToPx() }.coerceAtLeast(1)
                // The request is rebuilt only when the file, checksum, size or fit changes. The
                // cache key carries the same parts, for example "path:checksum:1080x1920:cover",
                // so a new size or checksum loads a fresh bitmap.
                val request = remember(current.file.path, current.item.checksum, width, height, current.item.fit) {
                    ImageRequest.Builder(activity).data(current.file).size(width, height).precision(Precision.EXACT).scale(if (current.item.fit == "cover") Scale.FILL else Scale.FIT).allowHardware(false).memoryCacheKey("${current.file.path}:${current.item.checksum}:${width}x$height:${current.item.fit}").build()
                }
                // cropX and cropY map the range 0..1 onto a bias of -1..1. A value of 0.5 gives 0,
                // the center, and 0 gives -1, the start edge. The bias shifts the image only where
                // the scaled image is larger than the box.
                AsyncImage(request, current.item.caption, Modifier.fillMaxSize(), onError = { model.playbackError(current.item) }, contentScale = if (current.item.fit == "cover") ContentScale.Crop else ContentScale.Fit, alignment = BiasAlignment((current.item.cropX * 2 - 1).toFloat(), (current.item.cropY * 2 - 1).toFloat()))
            } else key(current.item.id, state.value.playbackStep) { Video(current, settings.muted, playing, activity, { next(model) }, { model.playbackError(current.item); next(model) }, settings.volume?.toDouble() ?: 1.0, model.videoPosition(current.item.id), { seconds -> model.saveVideoPosition(seconds, current.item.id) }) }
            // The check is != false, so a null setting still shows captions.
            if (settings.showCaptions != false && current.item.caption.isNotEmpty()) Text(current.item.caption, Modifier.align(Alignment.BottomCenter).testTag("frame-caption").background(Color.Black.copy(alpha = .55f)).padding(12.dp), color = Color.White, fontSize = 20.sp, textAlign = TextAlign.Center, maxLines = 3, overflow = TextOverflow.Ellipsis)
            if (settings.clockMode == "overlay") {
                val (time, date) = clockText(settings, now.value)
                Column(Modifier.align(Alignment.TopStart).background(Color.Black.copy(alpha = .55f)).padding(12.dp), Arrangement.Top, Alignment.Start) {
                    Text(time, fontSize = 24.sp); Text(date)
                }
            }
            // The check is == true, so a null setting leaves weather hidden.
            if (settings.weatherEnabled == true) Column(Modifier.align(Alignment.BottomStart).widthIn(max = 300.dp).background(Color.Black.copy(alpha = .7f)).padding(8.dp), Arrangement.Top, Alignment.Start) { WeatherPanel(state.value.weather, settings, now.value) }
        } else Text("Your family's memories will appear here.", Modifier.align(Alignment.Center), fontSize = 24.sp)
        }
        // The settings button, paused label and controls panel appear only on the photos page of a
        // bound frame.
        if (state.value.bound && page.value == "photos") {
            TextButton({ openSettings(page, returnPage, controls) }, Modifier.align(Alignment.TopEnd).padding(12.dp).background(Color.Black.copy(alpha = .65f)).testTag("frame.settings.open")) { Text("Open settings") }
            if (state.value.paused && !sleep) Text("Paused", Modifier.align(Alignment.Center).background(Color.Black.copy(alpha = .65f)).padding(8.dp))
            // The maximum height subtracts the 70dp top offset and 16dp bottom padding (86dp in
            // all), with a floor of 48dp. For example, a 400dp box allows 314dp.
            if (controls.value) Surface(Modifier.align(Alignment.TopEnd).padding(top = 70.dp, end = 16.dp, bottom = 16.dp).widthIn(max = 420.dp).heightIn(max = (maxHeight - 86.dp).coerceAtLeast(48.dp)), tonalElevation = 4.dp) { FrameControls(sleep, model, state.value, now.value, timeSource, page, returnPage, activity, current, captionOpen, controls) }
        }
        if (page.value == "home" && state.value.bound) Surface(Modifier.fillMaxSize()) { FrameHome(model, activity, page, returnPage, state.value, controls) }
        // While sleeping, the clock page becomes a black surface. Tapping it returns to photos and
        // opens the controls.
        if (page.value == "clock" && state.value.bound) if (!sleep) FrameClock(settings, state.value.weather, now.value) { page.value = "photos" } else Surface(Modifier.fillMaxSize().clickable { page.value = "photos"; controls.value = true }, color = Color.Black) { Text("") }
        // Closing settings returns to whichever page returnPage holds.
        if (page.value == "settings" && state.value.bound) FrameSettingsPage(model, state.value, activity) { page.value = returnPage.value }
        // The caption dialog needs a current item, so it stays hidden whenever nothing is playing.
        if (captionOpen.value && current != null) AlertDialog({ captionOpen.value = false }, confirmButton = { TextButton({ captionOpen.value = false }) { Text("Close") } }, title = { Text("Caption") }, text = { CaptionText(current) })
    }
}
