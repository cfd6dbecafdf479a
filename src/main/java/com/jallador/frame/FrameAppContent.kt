/*
 * Draws the whole frame screen as layered children of one BoxWithConstraints: the slideshow layer
 * first, then the photo-page overlays, then full-screen home, clock, library and settings pages
 * chosen by the shared page string. FrameAppContent gets a fixed snapshot of plain values (sleep
 * flag, download counts, current playback, preview item, settings, playing flag) and several
 * MutableState holders that its click handlers write back, so a tap changes page, controls,
 * captionOpen or returnPage and the caller recomposes. Because later children draw over earlier
 * ones, switching page covers the slideshow but never removes it from composition. User actions go
 * to the model (sync, forget, error reports, video positions) and to the activity (lock task), and
 * the private composables at the end build the navigation rail, its entries and a compact status
 * card.
 */
package com.jallador.frame

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.AccessTime
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.size.Precision
import coil.size.Scale

import com.jallador.core.FrameSettings
import com.jallador.core.ManifestItem
import com.jallador.core.SkyzooTheme
import com.jallador.core.clockText
import com.jallador.core.skyzooPlayback

import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Bundles everything one pass of the frame UI needs. state, page, captionOpen, controls,
 * returnPage and now are read through .value at each use, so code inside the composable always
 * sees their current value and the handlers can write to them. The plain vals (sleep, downloaded,
 * downloadTotal, current, preview, settings, playing) are fixed for the life of an instance, so a
 * new value only shows up when the caller builds a new FrameAppContent. timeSource is used only
 * for its zone, while now supplies the instant that is shown.
 */
internal class FrameAppContent(
    private val state: State<FrameState>,
    private val page: MutableState<String>,
    private val captionOpen: MutableState<Boolean>,
    private val sleep: Boolean,
    private val downloaded: Int,
    private val downloadTotal: Int,
    private val current: Playback?,
    private val returnPage: MutableState<String>,
    private val model: FrameModel,
    private val activity: MainActivity,
    private val controls: MutableState<Boolean>,
    private val preview: ManifestItem?,
    private val settings: FrameSettings,
    private val playing: Boolean,
    private val now: MutableState<Instant>,
    private val timeSource: Clock,
) {
    /**
     * Must be called with the scope of an enclosing BoxWithConstraints. The scope supplies
     * maxWidth and maxHeight, which size the photo decode and cap the caption dialog, and it is
     * the receiver that makes align available on the top-level children. The children are emitted
     * in a fixed order, and that order is also the drawing order, so each page added later covers
     * what came before.
     */
    @Composable
    fun Content(scope: BoxWithConstraintsScope) {
        // Everything below runs with the scope as receiver, so plain align(...) calls position the
        // children inside the outer box.
        with(scope) {
            // The media layer fills the box and carries tap handling and accessibility for the
            // slideshow. The modifier order matters here: gestures, then the optional click
            // action, then the semantics wipe for pages other than photos.
            val media = Modifier
                .fillMaxSize()
                .pointerInput(state.value.bound, page.value, captionOpen.value) {
                    detectFrameControlGestures(
                        boundProvider = { state.value.bound },
                        photosPageProvider = { page.value == "photos" },
                        captionOpenProvider = { captionOpen.value },
                        controlsProvider = { controls.value },
                        onTapChange = { controls.value = !controls.value },
                    )
                }
                .semantics {
                    // Offers the same toggle to accessibility services, but only in the same case
                    // where a tap would matter: paired, on the photos page and with no caption
                    // dialog open. Without this, a screen reader user would have no way to open
                    // the controls panel.
                    if (
                        state.value.bound &&
                        page.value == "photos" &&
                        !captionOpen.value
                    ) {
                        // The label is picked each time semantics are recomposed. While controls
                        // are shown it reads as closing, otherwise as opening. The action returns
                        // true to report that the click was handled.
                        onClick(
                            if (controls.value) "Close frame controls" else "Open frame controls",
                            action = {
                                controls.value = !controls.value
                                true
                            },
                        )
                    }
                }
                .then(
                    if (page.value != "photos") {
                        // On every page except photos, all semantics of the media layer and its
                        // children are cleared. Without this, a screen reader could still reach
                        // captions, images and text hidden under the full-screen page drawn on
                        // top.
                        Modifier.clearAndSetSemantics {}
                    } else {
                        Modifier
                    },
                )
            // Exactly one of three states fills the media layer: pairing while unbound, a resting
            // message while asleep, or the slideshow.
            Box(media) {
                // Every other branch in this function also checks bound, so an unpaired frame
                // shows only the pairing screen plus, where applicable, the caption dialog.
                if (!state.value.bound) {
                    PairingScreen(state.value, model, activity)
                } else if (sleep) {
                    Column(
                        modifier = Modifier.align(Alignment.Center),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // A single muted tint shared by both lines of the resting message.
                        val muted = Color(0xFFADB9CF)
                        Text(text = "Resting until ${settings.sleepEnd}", color = muted)
                        Text(
                            text = "Tap for settings",
                            color = muted,
                            fontSize = 12.sp,
                        )
                    }
                } else {
                    // With no current playback, the layer shows at most a background preview of a
                    // pending item and a status message. Both can appear together, with the text
                    // drawn over the preview.
                    if (current == null) {
                        // The preview only shows while downloads are incomplete. For example, with
                        // 2 of 5 downloaded and a preview item present, it fills the screen. Once
                        // downloaded reaches downloadTotal it disappears, even if current is still
                        // null.
                        if (preview != null && downloaded < downloadTotal) {
                            AsyncImage(
                                model = model.api.mediaUrl(preview.url!!),
                                contentDescription = "Memory preview",
                                modifier = Modifier
                                    .fillMaxSize()
                                    .testTag("frame.sync.preview"),
                                // Crop focus is stored as 0..1 and mapped to the -1..1 bias range.
                                alignment =
                                    BiasAlignment(
                                        (preview.cropX * 2.0 - 1.0).toFloat(),
                                        (preview.cropY * 2.0 - 1.0).toFloat(),
                                    ),
                                contentScale =
                                    if (preview.fit == "cover") {
                                        // A cover fit crops to fill the screen. Any other fit
                                        // value, including unknown ones, letterboxes with Fit.
                                        ContentScale.Crop
                                    } else {
                                        ContentScale.Fit
                                    },
                            )
                        }
                        // The first matching case wins. An error string beats every other state, a
                        // missing manifest means the first check is still running, a manifest with
                        // syncEnabled false means sync is paused, and zero items to download means
                        // the library is empty. For example, with a manifest loaded, sync on and
                        // downloadTotal 4, message is null and only the preview and the progress
                        // pill speak for the frame.
                        val message =
                            when {
                                state.value.error != null -> state.value.error
                                state.value.manifest == null -> "Checking for memories…"
                                // Comparing with false keeps a null syncEnabled from counting as
                                // paused. The null-manifest case has already been handled above,
                                // so the safe call here never sees a null manifest.
                                state.value.manifest?.syncEnabled == false ->
                                    "Cloud sync paused"

                                // Checked only after the manifest exists, so a brand-new frame
                                // shows the checking text first and the empty text afterwards.
                                downloadTotal == 0 -> "No memories yet"
                                else -> null
                            }
                        // No text is composed when nothing needs saying, which leaves the preview,
                        // if any, unobstructed.
                        if (message != null) {
                            Text(
                                text = message,
                                color = Color.White,
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.headlineMedium,
                                modifier = Modifier
                                    .align(Alignment.Center)
                                    .padding(24.dp),
                            )
                        }
                    } else {
                        // Only the exact kind photo takes the image path. Every other kind goes to
                        // the video player branch.
                        if (current.item.kind == "photo") {
                            // The blurred copy is drawn first so the sharp image sits on top. With
                            // a Fit photo, the letterbox bars show the blur instead of plain
                            // background.
                            if (settings.background == "blur") {
                                BlurredPhoto(current.file, Modifier.fillMaxSize())
                            }
                            // The box size is converted to pixels so that the decode matches the
                            // screen. For example, 960dp by 600dp at density 2 gives a 1920 by
                            // 1200 request.
                            val density = LocalDensity.current
                            // Clamped to at least 1 so that a box first measured at zero width
                            // never produces a zero-pixel image request.
                            val widthPx =
                                with(density) { scope.maxWidth.roundToPx() }.coerceAtLeast(1)
                            // Same clamp for height. A 0dp measurement becomes 1 pixel.
                            val heightPx =
                                with(density) { scope.maxHeight.roundToPx() }.coerceAtLeast(1)
                            // The request is rebuilt only when one of its inputs changes: file
                            // path, checksum, pixel size or fit. Otherwise recomposition reuses
                            // the same request, and AsyncImage does not reload. The memory cache
                            // key repeats the same five values, so a file rewritten with a new
                            // checksum or a resized frame never reuses an old bitmap. A key looks
                            // like photo.jpg:abc123:1920x1200:cover.
                            val imageRequest =
                                remember(
                                    current.file.path,
                                    current.item.checksum,
                                    widthPx,
                                    heightPx,
                                    current.item.fit,
                                ) {
                                    // The builder decodes at exactly the requested size
                                    // (Precision.EXACT) and keeps its scaling in step with
                                    // ContentScale: FILL goes with Crop for cover, FIT goes with
                                    // Fit. Because allowHardware(false) is set, Coil produces a
                                    // software bitmap instead of a hardware one.
                                    ImageRequest.Builder(activity)
                                        .data(current.file)
                                        .size(widthPx, heightPx)
                                        .precision(Precision.EXACT)
                                        .scale(
                                            if (current.item.fit == "cover") {
                                                Scale.FILL
                                            } else {
                                                Scale.FIT
                                            },
                                        )
                                        .allowHardware(false)
                                        .memoryCacheKey(
                                            "${current.file.path}:${current.item.checksum}:${widthPx}x$heightPx:${current.item.fit}",
                                        )
                                        .build()
                                }
                            // The crop focus is converted the same way as for the preview. A cropX
                            // of 0.25 gives a bias of -0.5, so with Crop the visible window moves
                            // halfway toward the left edge, and 0.5 keeps it centered. A load
                            // failure is only reported to the model here. Unlike the video branch,
                            // nothing advances from this handler.
                            AsyncImage(
                                model = imageRequest,
                                contentDescription = current.item.caption,
                                modifier = Modifier.fillMaxSize(),
                                contentScale =
                                    if (current.item.fit == "cover") {
                                        ContentScale.Crop
                                    } else {
                                        ContentScale.Fit
                                    },
                                alignment =
                                    BiasAlignment(
                                        (current.item.cropX * 2.0 - 1.0).toFloat(),
                                        (current.item.cropY * 2.0 - 1.0).toFloat(),
                                    ),
                                onError = {
                                    model.playbackError(current.item)
                                },
                            )
                        } else {
                            // A new player is composed for each item and each playback step.
                            key(current.item.id, state.value.playbackStep) {
                                // Moving on after a normal end of the video is left to next with
                                // the model.
                                val advance = { next(model) }
                                // On a player error, the failure is recorded first and then
                                // playback advances. This order means the model sees the failed
                                // item before moving past it.
                                val failed = {
                                    model.playbackError(current.item)
                                    next(model)
                                }
                                // Volume falls back to full (1.0) when the setting is null. The
                                // player starts at the position the model last stored for this
                                // item id, and it reports progress back under the same id.
                                // Together these let a video resume where it stopped after the key
                                // above creates a new player.
                                Video(
                                    playback = current,
                                    muted = settings.muted,
                                    playing = playing,
                                    activity = activity,
                                    onEnded = advance,
                                    onError = failed,
                                    volume = settings.volume ?: 1.0,
                                    startingPositionMs = model.videoPosition(current.item.id),
                                    onPosition = {
                                        model.saveVideoPosition(
                                            it,
                                            current.item.id,
                                        )
                                    },
                                )
                            }
                        }
                        // Captions show unless the setting is explicitly false, so a null setting
                        // counts as on. An empty caption string never draws the bar. Long captions
                        // stop at three lines with an ellipsis, and the full text stays reachable
                        // in the caption dialog.
                        if (settings.showCaptions != false && current.item.caption.length > 0) {
                            Text(
                                text = current.item.caption,
                                color = Color.White,
                                textAlign = TextAlign.Center,
                                fontSize = 20.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 3,
                                modifier = Modifier
                                    .align(Alignment.BottomCenter)
                                    .testTag("frame-caption")
                                    .background(Color.Black.copy(alpha = 0.55f))
                                    .padding(12.dp),
                            )
                        }
                        // The overlay clock only appears in overlay mode and only while something
                        // is playing, because this whole block sits in the current != null branch.
                        if (settings.clockMode == "overlay") {
                            // clockText gives back a pair. The first part is drawn large at 24sp
                            // and the second at the default size beneath it.
                            val time = clockText(settings, now.value)
                            Column(
                                modifier = Modifier
                                    .align(Alignment.TopStart)
                                    .background(Color.Black.copy(alpha = 0.55f))
                                    .padding(12.dp),
                            ) {
                                // Both lines sit on the same translucent black block in the top
                                // start corner, which keeps them readable over bright photos.
                                Text(time.first, color = Color.White, fontSize = 24.sp)
                                Text(time.second, color = Color.White)
                            }
                        }
                        // Here weather needs an explicit true, so null hides it. Captions, by
                        // contrast, show when their setting is null.
                        if (settings.weatherEnabled == true) {
                            Column(
                                modifier = Modifier
                                    .align(Alignment.BottomStart)
                                    .widthIn(max = 300.dp)
                                    .background(Color.Black.copy(alpha = 0.7f))
                                    .padding(8.dp),
                            ) {
                                // The widget is forced into the dark theme so its colors suit the
                                // 70% black panel behind it, whatever the device theme is.
                                SkyzooTheme(darkTheme = true) {
                                    SkyzooWeatherWidget(
                                        settings = settings,
                                        state = state.value,
                                        now = now.value,
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // Everything in this block draws over the photo layer, and only on the photos page of
            // a paired frame.
            if (
                state.value.bound &&
                page.value == "photos"
            ) {
                // The preparing pill appears only when nothing else owns the screen: not asleep,
                // controls hidden, no caption dialog, no error, and downloads still pending. For
                // example, with downloaded 3 and downloadTotal 3 it is hidden.
                if (
                    !sleep &&
                    !controls.value &&
                    !captionOpen.value &&
                    (state.value.error == null) &&
                    downloaded < downloadTotal
                ) {
                    // With nothing playing, the pill sits at the bottom so it does not cover the
                    // centered status text. During playback it moves to the top. The asymmetric
                    // padding keeps it 72dp from the top edge and 32dp from the bottom, and it
                    // never grows wider than 320dp.
                    Surface(
                        modifier =
                            Modifier
                                .align(
                                    if (current == null) Alignment.BottomCenter else Alignment.TopCenter,
                                )
                                .padding(
                                    start = 16.dp,
                                    top = 72.dp,
                                    end = 16.dp,
                                    bottom = 32.dp,
                                )
                                .widthIn(max = 320.dp),
                        shape = RoundedCornerShape(16.dp),
                        color = skyzooPlayback.copy(alpha = 0.94f),
                        contentColor = Color.White,
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // The indeterminate spinner only signals activity. Actual counts are
                            // in the text next to it.
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                strokeWidth = 2.dp,
                                color = Color.White,
                            )
                            Column {
                                // Shows the item now being fetched as a one-based number. With 2
                                // of 5 downloaded it reads Preparing 3 of 5. The enclosing check
                                // downloaded < downloadTotal keeps this number at or below the
                                // total.
                                Text(
                                    "Preparing ${downloaded + 1} of $downloadTotal",
                                    fontWeight = FontWeight.Medium,
                                )
                                // A second, dimmer line appears only when the state gives a
                                // reason. Otherwise the column has just the count.
                                state.value.transfers.values.firstNotNullOfOrNull { it.error }?.let {
                                    Text(it, color = Color.White.copy(alpha = 0.76f), fontSize = 12.sp)
                                }
                            }
                        }
                    }
                }
                // The corner shortcut exists only while controls are shown. openSettings receives
                // returnPage, which the settings page's onBack restores later, so leaving settings
                // returns to where this shortcut was used.
                if (controls.value) {
                    Button(
                        onClick = {
                            openSettings(
                                page,
                                returnPage,
                                controls,
                            )
                        },
                        modifier =
                            Modifier
                                .align(Alignment.TopEnd)
                                .padding(12.dp)
                                .heightIn(min = 48.dp)
                                .testTag("frame.settings.open"),
                        colors =
                            ButtonDefaults.buttonColors(
                                containerColor = skyzooPlayback.copy(alpha = 0.92f),
                                contentColor = Color.White,
                            ),
                        shape = RoundedCornerShape(12.dp),
                    ) {
                        Text("Settings")
                    }
                }
                // The paused badge is suppressed while sleeping, since the resting message already
                // covers that case.
                if (state.value.paused && !sleep) {
                    Text(
                        text = "Paused",
                        color = Color.White,
                        modifier = Modifier
                            .align(Alignment.Center)
                            .background(
                                skyzooPlayback,
                                RoundedCornerShape(10.dp),
                            )
                            .padding(12.dp),
                    )
                }
                // The central controls panel is always forced to the dark theme and is 260dp wide.
                // Each action below either calls the model or activity directly, or changes page
                // through navigateTo.
                if (controls.value) {
                    SkyzooTheme(darkTheme = true) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            modifier = Modifier
                                .align(Alignment.Center)
                                .width(260.dp)
                                .background(
                                    skyzooPlayback.copy(alpha = 0.94f),
                                    RoundedCornerShape(14.dp),
                                )
                                .padding(20.dp),
                        ) {
                            Text("Frame", color = Color.White, fontSize = 22.sp)
                            // Shows the current instant in the zone of timeSource, with the
                            // default pattern of nowText.
                            Text(
                                text = nowText(now.value, timeZone = timeSource.zone),
                                color = Color.White,
                                fontSize = 34.sp,
                            )
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Finds the earliest manifest position among the items being
                                // prepared. Each preparing id is looked up in manifest.items, ids
                                // not found (index -1) and a missing manifest are dropped, the
                                // smallest index is kept, and one is added to make it one-based.
                                // For example, unfinished transfers for [b, z] against items
                                // [a, b, c] give index 1, so the text reads Preparing memory 2.
                                val next = state.value.transfers.filterValues { it.bytes < it.total }.keys
                                    .mapNotNull { id ->
                                        state.value.manifest
                                            ?.items
                                            ?.indexOfFirst { item -> item.id == id }
                                            ?.takeIf { index -> index >= 0 }
                                    }
                                    .minOrNull()
                                    ?.plus(1)
                                // With nothing preparing, or none of the preparing ids found in
                                // the manifest, the text falls back to the count of manifest
                                // items, or 0 without a manifest.
                                Text(
                                    text =
                                        next?.let { "Preparing memory $it" }
                                            ?: "${state.value.manifest?.items?.size ?: 0} memories",
                                    color = Color.White.copy(alpha = 0.78f),
                                    fontSize = 12.sp,
                                )
                            }
                            Spacer(modifier = Modifier.height(16.dp))
                            // A manual sync is requested from the model. The button is disabled
                            // while syncing is true, so repeated taps cannot queue more syncs
                            // through this control.
                            Button(
                                onClick = { model.action { model.syncNow() } },
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .testTag("frame-controls-refresh"),
                                enabled = !state.value.syncing,
                                shape = RoundedCornerShape(12.dp),
                                colors =
                                    ButtonDefaults.buttonColors(
                                        containerColor = Color.White,
                                        contentColor = Color(0xFF1F1B16),
                                        disabledContainerColor = Color.White.copy(alpha = 0.68f),
                                        disabledContentColor = Color(0xFF1F1B16).copy(alpha = 0.72f),
                                    ),
                            ) {
                                // While syncing, an 18dp spinner replaces the label, which
                                // keeps the button height steady.
                                if (state.value.syncing) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(18.dp),
                                        strokeWidth = 2.dp,
                                    )
                                } else {
                                    Text("Check for memories")
                                }
                            }
                            Spacer(modifier = Modifier.height(8.dp))
                            // Close only clears controls. The page stays on photos.
                            TextButton(
                                onClick = { controls.value = false },
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .testTag("frame-controls-close"),
                            ) {
                                Text("Close", color = Color.White)
                            }
                            // Library and Settings both go through navigateTo with the controls
                            // state, so any handling of the panel on navigation is left to that
                            // helper.
                            TextButton(
                                onClick = {
                                    navigateTo(page, "library", controls)
                                },
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .testTag("frame-controls-library"),
                            ) {
                                Text("Library", color = Color.White)
                            }
                            TextButton(
                                onClick = {
                                    navigateTo(page, "settings", controls)
                                },
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .testTag("frame-controls-settings"),
                            ) {
                                Text("Settings", color = Color.White)
                            }
                            // Asks the activity to enter lock task mode. The label says kiosk on,
                            // and no matching off action is offered here.
                            TextButton(
                                onClick = { activity.lockTask() },
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .testTag("frame-controls-kiosk"),
                            ) {
                                Text("Kiosk on", color = Color.White)
                            }
                            // Forgetting is a single tap with no confirmation step in this code.
                            // The red label is the only cue that it differs from the other
                            // actions.
                            TextButton(
                                onClick = {
                                    model.forget()
                                },
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .testTag("frame-controls-forget"),
                            ) {
                                Text("Forget frame", color = Color(0xFFFF6B62))
                            }
                        }
                    }
                }
            }
            if (page.value == "home" && state.value.bound) {
                // The home page covers the whole box. wideLayout is true when the smallest
                // screen width is 600dp or more. Only then does the layout add the navigation
                // rail, a divider and the 256dp side column. On narrower screens, the main column
                // takes the full width.
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    content = {
                        val wideLayout = LocalConfiguration.current.smallestScreenWidthDp >= 600
                        Row(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(skyzooEarth),
                        ) {
                            // The rail gets the current page and reports picks through navigateTo,
                            // settings through openSettings. Because shortBadge is passed as true,
                            // the rail badge shows the short form.
                            if (wideLayout) {
                                FrameNavigationRail(
                                    selected =
                                        page.value,
                                    shortBadge =
                                        true,
                                    onPage =
                                        { selected ->
                                            if (selected == "settings") openSettings(page, returnPage, controls) else navigateTo(page, selected, controls)
                                        },
                                )
                            }
                            // The thin divider separates the rail from the main column and only
                            // appears when the rail does.
                            if (wideLayout) {
                                VerticalDivider(color = skyzooPlayback.copy(alpha = 0.08f))
                            }
                            // Takes whatever width the rail and side column leave. For example, at
                            // 1280dp wide that is about 1280 - 86 - 256 - 2 dividers ≈ 936dp. The
                            // column scrolls vertically so short landscape screens can still reach
                            // the buttons. Wide layouts get 32dp side padding, narrow ones 24dp.
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight()
                                    .verticalScroll(rememberScrollState())
                                    .padding(
                                        horizontal = if (wideLayout) 32.dp else 24.dp,
                                        vertical = 32.dp,
                                    ),
                            ) {
                                // The header row gives all spare width to the centered title
                                // block, which pushes the settings icon button to the end.
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Column(
                                        modifier = Modifier.weight(1f),
                                        horizontalAlignment =
                                            Alignment.CenterHorizontally,
                                    ) {
                                        // The title comes from the app name string resource, read
                                        // through the activity.
                                        Text(
                                            activity.getString(R.string.app_name),
                                            color = Color.White,
                                            fontWeight = FontWeight.Bold,
                                            fontSize = 22.sp,
                                        )
                                        // An 8dp dot rounded at 50 percent makes a circle,
                                        // followed by a small spaced label.
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            Box(
                                                modifier = Modifier
                                                    .size(8.dp)
                                                    .background(
                                                        skyzooTurquoiseGlow,
                                                        RoundedCornerShape(
                                                            percent = 50,
                                                        ),
                                                    ),
                                            )
                                            Row {
                                                Text(
                                                    text =
                                                        " Live",
                                                    color =
                                                        skyzooTurquoiseLight,
                                                    fontSize = 11.sp,
                                                    fontWeight = FontWeight.Bold,
                                                    letterSpacing =
                                                        0.8.sp,
                                                )
                                            }
                                        }
                                    }
                                    // The header settings icon goes through openSettings, like the
                                    // controls panel shortcut, so leaving settings returns here.
                                    IconButton(
                                        onClick = {
                                            openSettings(page, returnPage, controls)
                                        },
                                    ) {
                                        Icon(Icons.Default.Settings, "Open settings")
                                    }
                                }
                                Spacer(Modifier.weight(1f))
                                // The large time uses the default pattern of nowText. The line
                                // under it asks for a weekday, day and full month pattern in the
                                // same zone.
                                Text(
                                    text =
                                        nowText(
                                            time = now.value,
                                            timeZone = timeSource.zone,
                                        ),
                                    color = Color.White,
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 64.sp,
                                    lineHeight = 72.sp,
                                )
                                Text(
                                    text =
                                        nowText(
                                            time = now.value,
                                            pattern = "EEEE d MMMM",
                                            timeZone = timeSource.zone,
                                        ),
                                    color = Color.White,
                                    fontSize = 18.sp,
                                )
                                Spacer(Modifier.height(32.dp))
                                // The overview card gathers sync facts from FrameState: last sync,
                                // status text, offline time, memory count and the sync actions.
                                Card(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .testTag("frame-overview"),
                                    colors =
                                        CardDefaults.cardColors(
                                            containerColor =
                                                Color.White.copy(alpha = 0.10f),
                                        ),
                                    shape = RoundedCornerShape(24.dp),
                                ) {
                                    Column(
                                        modifier = Modifier.padding(18.dp),
                                        verticalArrangement =
                                            Arrangement.spacedBy(10.dp),
                                    ) {
                                        Text(
                                            "LAST SYNC",
                                            color = Color.White,
                                            fontWeight = FontWeight.Bold,
                                            fontSize = 11.sp,
                                            letterSpacing = 1.sp,
                                        )
                                        // Shows the friendly form of the last sync time, or Never
                                        // when lastSync is null.
                                        Text(
                                            state.value.lastSync?.let {
                                                friendlySyncTime(it)
                                            }
                                                ?: "Never",
                                            color = Color.White,
                                            fontWeight = FontWeight.Bold,
                                            fontSize = 24.sp,
                                        )
                                        // The exact time line only exists when a sync has
                                        // happened, so a never-synced frame shows just Never.
                                        state.value.lastSync?.let {
                                            Text(
                                                absoluteSyncTime(it),
                                                color =
                                                    Color.White.copy(alpha = 0.72f),
                                                fontSize = 13.sp,
                                            )
                                        }
                                        // The notice is shown as given. Its text also drives
                                        // the hint and the View button below.
                                        Text(state.value.notice.orEmpty(), color = Color.White)
                                        // The offline line appears only while offlineSince is set,
                                        // and it is colored to stand out from the white text.
                                        state.value.offlineSince?.let {
                                            Text(
                                                text =
                                                    "Offline since ${
                                                        offlineSinceText(
                                                            it,
                                                        )
                                                    }",
                                                color =
                                                    skyzooTurquoiseLight,
                                                fontWeight = FontWeight.Bold,
                                            )
                                        }
                                        // The count comes from manifest items and falls back to 0
                                        // without a manifest.
                                        Text(
                                            "${state.value.manifest?.items?.size ?: 0} memories",
                                            color = Color.White,
                                        )
                                        // The hint shows when the status mentions local in any
                                        // letter case, or contains maintenance in lowercase
                                        // exactly. For example, Using Local copy matches, while
                                        // Maintenance mode does not match the second test.
                                        if (
                                            state.value.notice.orEmpty().contains(
                                                "local",
                                                ignoreCase = true,
                                            ) ||
                                            state.value.notice.orEmpty().contains("maintenance")
                                        ) {
                                            Text(
                                                "Tap Sync now to check your memories again.",
                                                color =
                                                    Color.White.copy(
                                                        alpha = 0.78f,
                                                    ),
                                            )
                                        }
                                        Spacer(Modifier.height(8.dp))
                                        // The sync button takes all spare width, so the optional
                                        // View button stays at its natural size on the end.
                                        Row(
                                            modifier = Modifier.fillMaxWidth(),
                                            horizontalArrangement =
                                                Arrangement.spacedBy(8.dp),
                                            verticalAlignment =
                                                Alignment.CenterVertically,
                                        ) {
                                            // Does the same as the controls panel refresh. It
                                            // runs syncNow and is disabled while
                                            // syncing, with an 18dp spinner in place of the
                                            // label.
                                            Button(
                                                onClick = { model.action { model.syncNow() } },
                                                enabled =
                                                    !state.value.syncing,
                                                modifier =
                                                    Modifier
                                                        .weight(1f)
                                                        .heightIn(
                                                            min = 48.dp,
                                                        )
                                                        .testTag("frame-sync-now"),
                                                shape =
                                                    RoundedCornerShape(
                                                        14.dp,
                                                    ),
                                                colors =
                                                    ButtonDefaults.buttonColors(
                                                        containerColor =
                                                            Color.White,
                                                        contentColor =
                                                            skyzooEarth,
                                                        disabledContainerColor =
                                                            Color.White.copy(
                                                                alpha = 0.68f,
                                                            ),
                                                        disabledContentColor =
                                                            skyzooEarth.copy(
                                                                alpha = 0.72f,
                                                            ),
                                                    ),
                                            ) {
                                                if (state.value.syncing) {
                                                    CircularProgressIndicator(
                                                        modifier =
                                                            Modifier.size(
                                                                18.dp,
                                                            ),
                                                        strokeWidth =
                                                            2.dp,
                                                    )
                                                } else {
                                                    Text("Sync now")
                                                }
                                            }
                                            // View appears only while the frame is offline or the
                                            // status contains maintenance, and it leads to the
                                            // library page.
                                            if (
                                                state.value.offlineSince != null ||
                                                state.value.notice.orEmpty().contains(
                                                    "maintenance",
                                                )
                                            ) {
                                                TextButton(
                                                    onClick = {
                                                        navigateTo(
                                                            page,
                                                            "library",
                                                            controls,
                                                        )
                                                    },
                                                ) {
                                                    Text(
                                                        "View",
                                                        color =
                                                            Color.White,
                                                    )
                                                }
                                            }
                                        }
                                    }
                                }
                                Spacer(Modifier.height(20.dp))
                                // Resume returns to the photos page through navigateTo with the
                                // controls state.
                                OutlinedButton(
                                    onClick = { navigateTo(page, "photos", controls) },
                                    modifier =
                                        Modifier
                                            .fillMaxWidth()
                                            .heightIn(min = 48.dp)
                                            .testTag("frame-resume"),
                                    shape = RoundedCornerShape(14.dp),
                                    colors =
                                        ButtonDefaults.outlinedButtonColors(
                                            contentColor = Color.White,
                                        ),
                                    border =
                                        BorderStroke(
                                            1.dp,
                                            Color.White.copy(alpha = 0.16f),
                                        ),
                                ) {
                                    Text("Resume slideshow")
                                }
                            }
                            // The side column only exists on wide layouts. It is 256dp wide,
                            // scrolls on its own, and has a Spacer of weight 1 before the Resume
                            // button.
                            if (wideLayout) {
                                Column(
                                    modifier = Modifier
                                        .width(256.dp)
                                        .fillMaxHeight()
                                        .verticalScroll(rememberScrollState())
                                        .background(skyzooPlayback.copy(alpha = 0.50f))
                                        .padding(32.dp),
                                ) {
                                    Text(
                                        "TODAY",
                                        color = skyzooTurquoiseLight,
                                        fontWeight = FontWeight.Bold,
                                        fontSize = 10.sp,
                                        letterSpacing = 1.4.sp,
                                    )
                                    Spacer(Modifier.height(8.dp))
                                    // With weather on, the compact weather widget fills the today
                                    // slot. Otherwise a large day number and an uppercased month
                                    // name take its place.
                                    if (settings.weatherEnabled == true) {
                                        SkyzooTheme(darkTheme = true) {
                                            SkyzooWeatherWidget(
                                                settings = settings,
                                                state = state.value,
                                                now = now.value,
                                                compact = true,
                                            )
                                        }
                                    } else {
                                        // The pattern d asks nowText for the day of the month
                                        // alone. It is drawn at 72sp with a matching line height,
                                        // which keeps the block tight.
                                        Text(
                                            nowText(
                                                time = now.value,
                                                pattern = "d",
                                                timeZone = timeSource.zone,
                                            ),
                                            color = skyzooTurquoiseLight,
                                            fontWeight = FontWeight.Light,
                                            fontSize =
                                                72.sp,
                                            lineHeight =
                                                72.sp,
                                        )
                                        // The short month text is uppercased after formatting, so
                                        // the case does not depend on the locale's month names.
                                        Text(
                                            nowText(
                                                time = now.value,
                                                pattern = "MMM",
                                                timeZone = timeSource.zone,
                                            ).uppercase(),
                                            color = Color.White,
                                            fontWeight = FontWeight.Bold,
                                            fontSize =
                                                14.sp,
                                            letterSpacing =
                                                1.2.sp,
                                        )
                                        Row(
                                            modifier =
                                                Modifier.padding(top =
                                                    10.dp),
                                        ) {
                                            Text("Sustainable day.")
                                        }
                                    }
                                    Spacer(Modifier.height(12.dp))
                                    Card(
                                        colors =
                                            CardDefaults.cardColors(
                                                containerColor =
                                                    skyzooTurquoiseLight.copy(
                                                        alpha = 0.14f,
                                                    ),
                                                contentColor = Color.White,
                                            ),
                                        shape = RoundedCornerShape(16.dp),
                                    ) {
                                        Text(
                                            text =
                                                "This is a self-hosted memory frame, not a generic slideshow.",
                                            modifier =
                                                Modifier.padding(
                                                    14.dp,
                                                ),
                                            lineHeight = 19.sp,
                                        )
                                    }
                                    Spacer(Modifier.height(10.dp))
                                    // The status card repeats the memory count and the friendly
                                    // last sync time. With no sync, it reads Never synced instead
                                    // of Never.
                                    Card(
                                        colors =
                                            CardDefaults.cardColors(
                                                containerColor =
                                                    skyzooPlayback.copy(
                                                        alpha = 0.50f,
                                                    ),
                                                contentColor = Color.White,
                                            ),
                                        shape = RoundedCornerShape(16.dp),
                                    ) {
                                        Column(
                                            modifier =
                                                Modifier.padding(16.dp),
                                            verticalArrangement =
                                                Arrangement.spacedBy(
                                                    14.dp,
                                                ),
                                        ) {
                                            Text(
                                                "STATUS",
                                                color =
                                                    skyzooTurquoiseLight,
                                                fontWeight =
                                                    FontWeight.Bold,
                                                fontSize =
                                                    10.sp,
                                                letterSpacing =
                                                    1.2.sp,
                                            )
                                            Text(
                                                text =
                                                    "${state.value.manifest?.items?.size ?: 0} memories",
                                                fontWeight =
                                                    FontWeight.Medium,
                                            )
                                            Text(
                                                text =
                                                    state.value.lastSync?.let {
                                                        friendlySyncTime(
                                                            it,
                                                        )
                                                    }
                                                        ?: "Never synced",
                                                color =
                                                    skyzooTurquoiseLight,
                                                fontSize = 11.sp,
                                            )
                                        }
                                    }
                                    Spacer(Modifier.height(10.dp))
                                    // The mini status card gets the current state, a network
                                    // label, and the download counts that drive its progress bar.
                                    // The trailing lambda fills its detail slot with the sleep
                                    // window and background setting.
                                    FrameMiniStatus(
                                        state.value,
                                        if (state.value.offlineSince != null) "offline" else "open",
                                        downloaded,
                                        downloadTotal,
                                    ) {
                                        Text(
                                            text =
                                                "Sleep ${settings.sleepStart}-${settings.sleepEnd}\nBackground: ${settings.background}",
                                            color =
                                                Color.White.copy(
                                                    alpha = 0.68f,
                                                ),
                                        )
                                    }
                                    // Weight 1 takes up the remaining height, which pins Resume to
                                    // the bottom of the side column.
                                    Spacer(Modifier.weight(1f))
                                    TextButton(
                                        onClick = {
                                            navigateTo(
                                                page,
                                                "photos",
                                                controls,
                                            )
                                        },
                                        modifier =
                                            Modifier.fillMaxWidth(),
                                    ) {
                                        Text(
                                            "Resume",
                                            color =
                                                skyzooTurquoiseLight,
                                        )
                                    }
                                }
                                VerticalDivider(color = skyzooPlayback.copy(alpha = 0.08f))
                            }
                        }
                    },
                )
            }
            // The clock page checks bound inside the page check, which makes it match the other
            // pages that test both.
            if (page.value == "clock") {
                if (state.value.bound) {
                    // While sleeping, the clock page becomes a plain black screen. Tapping
                    // anywhere goes to photos with controls already open, so the panel is visible
                    // at once.
                    if (sleep) {
                        Surface(
                            modifier =
                                Modifier
                                    .fillMaxSize()
                                    .clickable {
                                        // This assigns page directly instead of calling
                                        // navigateTo, then sets controls true. Both writes happen
                                        // in one click, so the next composition shows the photos
                                        // page with its controls panel.
                                        page.value = "photos"
                                        controls.value = true
                                    },
                            color =
                                Color.Black,
                        ) {
                            Column(
                                modifier =
                                    Modifier.align(
                                        Alignment.Center,
                                    ),
                                horizontalAlignment =
                                    Alignment.CenterHorizontally,
                                verticalArrangement =
                                    Arrangement.spacedBy(
                                        10.dp,
                                    ),
                            ) {
                                Icon(Icons.Outlined.Bedtime, contentDescription = null)
                                Text("Sleeping", fontWeight = FontWeight.Bold)
                                Text("Tap for controls")
                            }
                        }
                    } else {
                        // The awake clock is a centered, scrolling dark column: a clock icon, a
                        // 104sp time, the date, and then a weather card or a weather-off card.
                        // A tap leaves it as the sleeping screen's does.
                        SkyzooTheme(darkTheme = true) {
                            Column(
                                modifier =
                                    Modifier
                                        .fillMaxSize()
                                        .clickable {
                                            page.value = "photos"
                                            controls.value = true
                                        }
                                        .verticalScroll(rememberScrollState())
                                        .background(skyzooEarth)
                                        .padding(32.dp)
                                        .testTag("frame-clock"),
                                horizontalAlignment =
                                    Alignment.CenterHorizontally,
                                verticalArrangement =
                                    Arrangement.Center,
                            ) {
                                Icon(
                                    Icons.Outlined.AccessTime,
                                    contentDescription = "Current time",
                                    tint =
                                        skyzooTurquoiseLight.copy(
                                            alpha = 0.82f,
                                        ),
                                )
                                Text(
                                    nowText(
                                        time = now.value,
                                        timeZone = timeSource.zone,
                                    ),
                                    color = Color.White,
                                    fontSize =
                                        104.sp,
                                    fontWeight =
                                        FontWeight.Bold,
                                )
                                Text(
                                    nowText(
                                        time = now.value,
                                        pattern = "EEEE d MMMM",
                                        timeZone = timeSource.zone,
                                    ),
                                    color =
                                        Color.White.copy(
                                            alpha = 0.68f,
                                        ),
                                    fontWeight =
                                        FontWeight.Bold,
                                    fontSize =
                                        20.sp,
                                )
                                Spacer(Modifier.height(44.dp))
                                // Both cards are 340dp wide with the same colors and shape.
                                // Turning weather on or off only swaps the contents, and the page
                                // layout stays the same.
                                if (settings.weatherEnabled == true) {
                                    Card(
                                        modifier =
                                            Modifier.width(340.dp),
                                        colors =
                                            CardDefaults.cardColors(
                                                containerColor =
                                                    skyzooPlayback.copy(
                                                        alpha = 0.46f,
                                                    ),
                                                contentColor =
                                                    Color.White,
                                            ),
                                        shape =
                                            RoundedCornerShape(
                                                16.dp,
                                            ),
                                    ) {
                                        SkyzooWeatherWidget(
                                            settings = settings,
                                            state = state.value,
                                            now = now.value,
                                        )
                                    }
                                } else {
                                    // Shown when weather is not explicitly enabled, including when
                                    // the setting is null.
                                    Card(
                                        modifier =
                                            Modifier.width(340.dp),
                                        colors =
                                            CardDefaults.cardColors(
                                                containerColor =
                                                    skyzooPlayback.copy(
                                                        alpha = 0.46f,
                                                    ),
                                                contentColor =
                                                    Color.White,
                                            ),
                                        shape =
                                            RoundedCornerShape(
                                                16.dp,
                                            ),
                                    ) {
                                        Row(
                                            modifier =
                                                Modifier.padding(
                                                    20.dp,
                                                ),
                                            verticalAlignment =
                                                Alignment.CenterVertically,
                                        ) {
                                            Icon(
                                                Icons.Outlined.Cloud,
                                                contentDescription = null,
                                                tint =
                                                    Color.White.copy(
                                                        alpha = 0.82f,
                                                    ),
                                                modifier =
                                                    Modifier.size(
                                                        42.dp,
                                                    ),
                                            )
                                            Spacer(Modifier.width(16.dp))
                                            Text(
                                                "Weather is off",
                                                fontSize = 18.sp,
                                                fontWeight = FontWeight.Medium,
                                            )
                                        }
                                    }
                                }
                                Spacer(Modifier.height(18.dp))
                                Text(
                                    "Sustainable day.",
                                    color =
                                        skyzooTurquoiseLight.copy(
                                            alpha = 0.85f,
                                        ),
                                    fontWeight =
                                        FontWeight.Bold,
                                )
                            }
                        }
                    }
                }
            }
            // The library page gets the live FrameState value. Back and playing a memory both return
            // to the photos page through navigateTo.
            if (page.value == "library" && state.value.bound) {
                Surface(modifier = Modifier.fillMaxSize()) {
                    FrameLibrary(
                        model = model,
                        activity = activity,
                        state = state.value,
                        back = { navigateTo(page, "photos", controls) },
                        play = { id ->
                            model.action { model.playMemory(id) }
                            navigateTo(page, "photos", controls)
                        },
                    )
                }
            }
            // Leaving settings restores returnPage. The slideshow and library shortcuts set page
            // directly and leave returnPage untouched.
            if (page.value == "settings" && state.value.bound) {
                FrameSettingsPage(
                    model = model,
                    state = state.value,
                    activity = activity,
                    back = {
                        page.value = returnPage.value
                    },
                    exitToPhotos = {
                        page.value = "photos"
                    },
                    library = { page.value = "library" },
                )
            }
            // The caption dialog needs a current item and may open on any page, since nothing here
            // checks page. Both outside dismissal and Done set captionOpen to false.
            if (captionOpen.value && current != null) {
                AlertDialog(
                    onDismissRequest = { captionOpen.value = false },
                    confirmButton = {
                        TextButton(onClick = { captionOpen.value = false }) {
                            Text("Done", modifier = Modifier.testTag("frame-caption-done"))
                        }
                    },
                    title = { Text("Caption") },
                    text = {
                        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                            // The capture date appears only when createdAt reads as an instant. It
                            // is formatted as a long localized date in the system default zone.
                            runCatching { Instant.parse(current.item.createdAt) }.getOrNull()?.let { capturedAt ->
                                Text(
                                    capturedAt.atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG)),
                                    color = Color.White,
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                            // The caption height is capped at 72% of the box height, with a floor
                            // of 75dp. A 600dp tall box allows 432dp, while an 80dp box would give
                            // 57.6dp and is raised to 75dp. The semantics add a Caption: prefix so
                            // screen readers announce what the text is.
                            Text(
                                current.item.caption,
                                modifier = Modifier
                                    .heightIn(max = (scope.maxHeight * 0.72f).coerceAtLeast(75.dp))
                                    .semantics { contentDescription = "Caption: ${current.item.caption}" }
                                    .testTag("frame-caption-sheet"),
                                color = Color.White,
                                fontSize = 26.sp,
                                lineHeight = 34.sp,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    },
                )
            }
        }
    }
}

/**
 * A fixed 86dp column of page shortcuts. Each entry compares selected with its page string to
 * decide its highlight and calls onPage with that string when tapped. The Frame entry maps to the
 * photos page, and there is no library entry.
 */
@Composable
private fun FrameNavigationRail(
    selected: String,
    shortBadge: Boolean,
    onPage: (String) -> Unit,
) {
    // A faint 4% white background sets the rail apart from the page behind it. Entries are spaced
    // 8dp apart, starting 12dp from the top.
    Column(
        modifier =
            Modifier
                .width(86.dp)
                .fillMaxHeight()
                .background(Color.White.copy(alpha = 0.04f))
                .padding(top = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A 44dp circle clipped from a tinted background holds the badge text.
        Box(
            modifier =
                Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(skyzooTurquoiseLight.copy(alpha = 0.24f)),
            contentAlignment = Alignment.Center,
        ) {
            SkyzooText(shortBadge, color = skyzooTurquoiseLight, fontWeight = FontWeight.Bold)
        }
        // The three main entries stack from the top in this order: home, photos, clock.
        FrameRailItem("Home", Icons.Outlined.Home, selected == "home") { onPage("home") }
        FrameRailItem("Frame", Icons.Outlined.AddPhotoAlternate, selected == "photos") { onPage("photos") }
        FrameRailItem("Clock", Icons.Outlined.AccessTime, selected == "clock") { onPage("clock") }
        // The weighted spacer takes the remaining height, so the Settings entry always sits at the
        // bottom of the rail.
        Spacer(Modifier.weight(1f))
        FrameRailItem("Settings", Icons.Outlined.Settings, selected == "settings") { onPage("settings") }
    }
}

/**
 * One rail entry: an icon above a single-line label. The whole column is clickable and at least
 * 48dp tall, so each entry is a full-size touch target.
 */
@Composable
private fun FrameRailItem(
    label: String,
    icon: ImageVector,
    active: Boolean,
    onClick: () -> Unit,
) {
    // The column fills the rail width, so taps anywhere across the 86dp rail at that height count
    // for this entry.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clickable(onClick = onClick)
                .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Active entries use the turquoise tint and a bold label. Inactive ones use 72% white with
        // a medium weight. The label doubles as the icon's content description.
        Icon(
            icon,
            contentDescription = label,
            tint = if (active) skyzooTurquoiseLight else Color.White.copy(alpha = 0.72f),
            modifier = Modifier.size(22.dp),
        )
        Text(
            text = label,
            color = if (active) skyzooTurquoiseLight else Color.White.copy(alpha = 0.72f),
            fontSize = 11.sp,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1,
        )
    }
}

/**
 * A small status card: status text, a network label, the memory count, a preparing reason or
 * Ready, an optional download bar, a divider, and then whatever the detail slot draws.
 */
@Composable
private fun FrameMiniStatus(
    state: FrameState,
    networkStatus: String,
    downloadedItems: Int,
    totalItems: Int,
    detail: @Composable () -> Unit,
) {
    Card(
        colors =
            CardDefaults.cardColors(
                containerColor = skyzooPlayback.copy(alpha = 0.50f),
                contentColor = Color.White,
            ),
        shape = RoundedCornerShape(12.dp),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text("FRAME NOW", fontWeight = FontWeight.Bold, fontSize = 12.sp)
            // The first line is the state's notice exactly as it comes, or empty.
            Text(state.notice.orEmpty(), modifier = Modifier.padding(top = 6.dp))
            Text("Network: $networkStatus", color = Color.White.copy(alpha = 0.72f), fontSize = 12.sp)
            Text("${state.manifest?.items?.size ?: 0} memories", color = Color.White.copy(alpha = 0.72f), fontSize = 12.sp)
            // Shows the first transfer error when there is one, otherwise the word Ready.
            Text(
                text =
                    state.transfers.values.firstNotNullOfOrNull { it.error }
                        ?: "Ready",
                color =
                    Color.White.copy(alpha = 0.72f),
                fontSize = 12.sp,
            )
            // The bar only appears while downloads are incomplete, so a finished or empty download
            // set shows no bar.
            if (downloadedItems < totalItems) {
                LinearProgressIndicator(
                    progress = {
                        if (totalItems == 0) {
                            0f
                        } else {
                            // Progress is the downloaded fraction. For example, 3 of 8 gives
                            // 0.375. A total of 0 returns 0 instead of dividing by zero.
                            downloadedItems.toFloat() / totalItems
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp)
                        .height(6.dp),
                )
            }
            // The divider always separates the fixed lines from the caller's detail content, even
            // when the detail draws nothing.
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
            detail()
        }
    }
}
