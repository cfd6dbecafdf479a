/*
 * The frame UI behind the splash. FrameApp collects the model's state, keeps the page and panel
 * holders, works out the plain values one pass of FrameAppContent needs and runs the effects around
 * it: the clock tick, the photo timer, the window brightness, the screen orientation and a lifecycle
 * observer that stops playback while the activity is not resumed. The small helpers below are
 * shared by the pages.
 */
package com.jallador.frame

import android.content.pm.ActivityInfo
import android.text.format.DateUtils
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.jallador.core.defaultFrameSettings
import java.text.DateFormat
import java.time.Clock
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import kotlinx.coroutines.delay

@Composable
fun FrameApp(activity: MainActivity, model: FrameModel, clock: Clock?) {
    val timeSource = clock ?: Clock.systemDefaultZone()
    val state = model.state.collectAsState()
    // The slideshow is the first page. Leaving settings goes back to returnPage, which starts at
    // home, so settings opened from the controls panel lead on to the home page.
    val page = rememberSaveable { mutableStateOf("photos") }
    val returnPage = rememberSaveable { mutableStateOf("home") }
    val controls = remember { mutableStateOf(false) }
    val captionOpen = remember { mutableStateOf(false) }
    val now = remember { mutableStateOf(timeSource.instant()) }
    val resumed = remember { mutableStateOf(false) }
    val frame = state.value
    val settings = frame.manifest?.settings ?: defaultFrameSettings()
    val current = frame.playlist.firstOrNull { it.item.id == frame.currentAsset } ?: frame.playlist.firstOrNull()
    val downloadTotal = frame.manifest?.items.orEmpty().count { it.downloadable }
    val downloaded = frame.playlist.size
    val preview = frame.manifest?.items.orEmpty().firstOrNull { item -> item.url != null && frame.playlist.none { it.item.id == item.id } }
    // Equal start and end times disable the rest window; a window such as 22:00-07:00 crosses
    // midnight. wakeTemporarily keeps the frame awake until awakeUntil.
    val time = now.value.atZone(ZoneId.of(settings.timezone)).toLocalTime()
    val start = LocalTime.parse(settings.sleepStart)
    val end = LocalTime.parse(settings.sleepEnd)
    val sleep = settings.sleepEnabled && start != end &&
        (if (start < end) time >= start && time < end else time >= start || time < end) &&
        now.value.toEpochMilli() >= model.awakeUntil()
    val playing = current != null && resumed.value && !frame.paused && !sleep && page.value == "photos"
    LaunchedEffect(timeSource) {
        while (true) {
            now.value = timeSource.instant()
            delay(1_000)
        }
    }
    // Photos move on after the settings' photo time; videos move on when they end.
    LaunchedEffect(current?.item?.id, frame.playbackStep, playing) {
        if (playing && current?.item?.kind == "photo") {
            delay(settings.photoSeconds * 1_000)
            next(model)
        }
    }
    DisposableEffect(settings.brightness) {
        val before = activity.window.attributes.screenBrightness
        activity.window.attributes = activity.window.attributes.apply { screenBrightness = (settings.brightness ?: 0.8).toFloat() }
        BrightnessRestore(activity, before)
    }
    // Automatic (or no value) leaves the orientation to the device.
    LaunchedEffect(settings.orientation) {
        activity.requestedOrientation = when (settings.orientation) {
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }
    DisposableEffect(activity) {
        val observer = LifecycleEventObserver { _, event -> resumed.value = event.targetState.isAtLeast(Lifecycle.State.RESUMED) }
        activity.lifecycle.addObserver(observer)
        LifecycleObserverRemoval(activity.lifecycle, observer)
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        FrameAppContent(
            state, page, captionOpen, sleep, downloaded, downloadTotal, current, returnPage, model,
            activity, controls, preview, settings, playing, now, timeSource,
        ).Content(this)
    }
}

internal fun next(model: FrameModel) = model.action { model.advance() }

/**
 * A tap toggles the controls only on a paired frame's photos page with no caption dialog open.
 */
internal suspend fun PointerInputScope.detectFrameControlGestures(
    boundProvider: () -> Boolean,
    photosPageProvider: () -> Boolean,
    captionOpenProvider: () -> Boolean,
    controlsProvider: () -> Boolean,
    onTapChange: () -> Unit,
) = detectTapGestures {
    if (boundProvider() && photosPageProvider() && !captionOpenProvider()) onTapChange()
}

internal fun openSettings(page: MutableState<String>, returnPage: MutableState<String>, controls: MutableState<Boolean>) {
    returnPage.value = page.value
    page.value = "settings"
    controls.value = false
}

internal fun navigateTo(page: MutableState<String>, target: String, controls: MutableState<Boolean>) {
    page.value = target
    controls.value = false
}

internal fun nowText(time: Instant, pattern: String = "HH:mm", timeZone: ZoneId): String =
    DateTimeFormatter.ofPattern(pattern).withZone(timeZone).format(time)

// Sync and offline times are epoch milliseconds.
internal fun friendlySyncTime(time: Long) = DateUtils.getRelativeTimeSpanString(time).toString()

internal fun absoluteSyncTime(time: Long): String = DateFormat.getDateTimeInstance().format(Date(time))

internal fun offlineSinceText(time: Long): String = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(time))
