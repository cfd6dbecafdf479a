/*
 * Builds the kiosk frame's Compose screens: a home page, a settings page with network and
 * maintenance sections, and a full-screen clock. Each screen reads the FrameState and
 * FrameSettings its caller passes in and reports navigation only through callbacks, so none of
 * them keeps navigation state of its own. The settings page edits a local draft and writes it only
 * through FrameModel.saveSettings, together with the settings revision captured when the page
 * first composed. The home clock card and the clock page both take their two text lines from
 * clockText with the same settings and instant.
 */
package com.jallador.frame

import android.app.Activity
import android.content.Context
import android.os.Build
import android.text.format.Formatter
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jallador.core.FrameSettings
import com.jallador.core.FrameSettingsEditor
import com.jallador.core.SkyzooLogo
import com.jallador.core.WeatherPanel
import com.jallador.core.WeatherSnapshot
import com.jallador.core.clockText
import com.jallador.core.defaultFrameSettings
import java.text.DateFormat
import java.time.Instant
import java.util.Date
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Home screen of the frame; `now` is supplied by the caller, so the clock card refreshes only when
 * the caller recomposes with a new instant.
 */
@Composable fun FrameHome(state: FrameState, clockSettings: FrameSettings, now: Instant, activity: Activity, photos: () -> Unit, settings: () -> Unit, clock: () -> Unit, library: () -> Unit = {}) {
    // Both the system back gesture and the exit button only raise this flag; the activity finishes
    // only after the confirm button in the dialog below is pressed.
    var exit by remember { mutableStateOf(false) }
    BackHandler { exit = true }
    // Prefers the playlist entry whose id matches the current asset and whose kind is photo;
    // otherwise it takes the first photo in the list. It is null when the playlist has no photos,
    // which shows the "Select a memory" hint.
    val photo = state.playlist.firstOrNull { it.item.id == state.currentAsset && it.item.kind == "photo" } ?: state.playlist.firstOrNull { it.item.kind == "photo" }
    val time = clockText(clockSettings, now)
    // The first matching branch wins: an error shows the offline message even while syncing is
    // true, and the paused message appears only when the manifest explicitly sets syncEnabled to
    // false. A null manifest falls through to the count.
    val status = when { state.error != null -> "Offline · downloaded memories keep playing"; state.syncing -> "Downloading memories…"; state.manifest?.syncEnabled == false -> "Cloud sync paused"; else -> "${state.playlist.size} memories ready" }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Wide needs both conditions. For example, 800x480 dp is wide, while 700x900 dp is not,
        // because it is taller than it is wide. A 600x400 dp screen is also not wide, because it
        // is narrower than 680 dp.
        val wide = maxWidth >= 680.dp && maxWidth > maxHeight
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(28.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            SkyzooLogo(Modifier.width(174.dp).height(58.dp))
            Text(state.manifest?.frameName ?: "Your family frame", style = MaterialTheme.typography.headlineLarge)
            Text(status, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Built as a local composable lambda so that the same card can be placed in either
            // layout with a different modifier; in the wide layout the card is 40 dp taller.
            val photoCard = @Composable { modifier: Modifier -> OutlinedCard(modifier.height(if (wide) 300.dp else 260.dp).clickable(onClick = photos)) {
                Column(Modifier.fillMaxSize().padding(26.dp), verticalArrangement = Arrangement.Center) { Text("Browse photos", style = MaterialTheme.typography.titleMedium); if (photo == null) Text("Select a memory"); OutlinedButton(library) { Text("Memory library", textAlign = TextAlign.Center) } }
            } }
            val actions = @Composable { modifier: Modifier -> Column(modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(settings, Modifier.fillMaxWidth().heightIn(min = 72.dp)) { Text("Frame settings") }
                OutlinedCard(Modifier.fillMaxWidth().heightIn(min = 72.dp).clickable(onClick = clock)) { Column(Modifier.padding(12.dp).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) { Text(time.first, style = MaterialTheme.typography.headlineMedium); Text(time.second, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall) } }
            } }
            // In the wide layout the photo card takes 1.6 of every 2.6 parts of the row width,
            // about 62 percent, and the actions column takes the rest. Otherwise both are stacked
            // at full width.
            if (wide) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) { photoCard(Modifier.weight(1.6f)); actions(Modifier.weight(1f)) } else { photoCard(Modifier.fillMaxWidth()); actions(Modifier.fillMaxWidth()) }
            TextButton({ exit = true }) { Text("Exit kiosk") }
        }
    }
    // Dismissing the dialog or pressing Cancel only clears the flag; activity.finish() runs only
    // from the Exit button.
    if (exit) AlertDialog({ exit = false }, confirmButton = { TextButton({ activity.finish() }) { Text("Exit") } }, dismissButton = { TextButton({ exit = false }) { Text("Cancel") } }, title = { Text("Exit Skyzoo?") }, text = { Text("Use exit only during setup or maintenance. Remote control cannot exit the kiosk.") })
}
/**
 * Settings page that holds an editable draft of the manifest settings. If there is no manifest, it
 * starts from defaultFrameSettings(). It can return to photos, discard the draft, or save it and
 * then navigate.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable fun FrameSettingsPage(model: FrameModel, state: FrameState, activity: MainActivity, back: () -> Unit, exitToPhotos: () -> Unit, library: () -> Unit = {}) {
    val current = state.manifest?.settings ?: defaultFrameSettings()
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Captured once at first composition and never refreshed, so every save on this page sends the
    // revision the page opened with. If there is no manifest, 1 is used.
    val baseRevision = remember { state.manifest?.settingsRevision ?: 1L }
    // The draft is also seeded only once. Later changes to the manifest update `current`, which is
    // what the draft is compared against, but they do not replace the draft itself.
    var draft by remember { mutableStateOf(current) }
    var valid by remember { mutableStateOf(true) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var confirmExit by remember { mutableStateOf(false) }
    var reset by remember { mutableStateOf(false) }
    // Incremented on reset and used as the editor's key, so that the editor starts over after a
    // reset even when the new draft equals an earlier one.
    var resetKey by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // Ignored while a save is running. Leaves directly only when the draft is unchanged and valid;
    // any edit, or an invalid field, opens the discard dialog instead.
    fun leave() { if (!busy) if (draft == current && valid) back() else confirmExit = true }
    BackHandler(onBack = ::leave)
    // Does nothing when the draft is invalid or a save is already running. Otherwise it marks the
    // page busy, closes the discard dialog, clears the error and hides the keyboard before the
    // save coroutine starts.
    fun saveSettings(onSaved: () -> Unit) {
            if (!valid || busy) return
            // Snapshots the draft so that edits made during the save are not the ones written.
            val settingsToSave = draft
            busy = true
            confirmExit = false
            error = null
            focus.clearFocus()
            keyboard?.hide()
            scope.launch {
                try {
                    model.saveSettings(settingsToSave, baseRevision)
                    onSaved()
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    // The exception's message is shown as is; the generic text is used only when
                    // the message is null.
                    error = exception.message ?: "Couldn't save settings. Try again."
                } finally {
                    // Runs on success, failure and cancellation alike, so the save button is
                    // enabled again after any outcome.
                    busy = false
                }
            }
        }
    // Save is enabled only for a valid, changed draft while no save is running; after a save it
    // calls back. The text button's label reflects whether leaving would open the discard dialog.
    Scaffold(topBar = { TopAppBar(title = { Text(state.manifest?.frameName ?: "Settings") }, navigationIcon = { IconButton(::leave) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } }) }, bottomBar = { BottomAppBar { Spacer(Modifier.weight(1f)); TextButton(::leave) { Text(if (draft == current && valid) "Photos" else "Return to settings") }; Button({ saveSettings(back) }, enabled = valid && draft != current && !busy) { Text("Save and continue") } } }) { padding ->
        Column(Modifier.padding(padding).verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("Some changes call Skyzoo for updated weather. Try again if a value does not refresh.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text("Changes to rotation, size, clock panel, transitions, language, timezone, units, or location require saving and apply to this manifest. Weather visibility applies immediately in the clock panel; Settings apply the saved draft only here.", Modifier.semantics { contentDescription = "Settings behavior explained. Changes to rotation, size, clock panel, transitions, language, timezone, units, or location require saving and apply to this manifest. Weather visibility applies immediately in the clock panel; Settings apply the saved draft only here." }.background(MaterialTheme.colorScheme.surfaceVariant, MaterialTheme.shapes.medium).padding(12.dp))
            if (state.settingsConflict) Text("Frame settings exist on both the local Android device and the Windows controller. Choose before editing to avoid overwriting a newer side.", Modifier.background(MaterialTheme.colorScheme.primaryContainer).padding(12.dp), color = MaterialTheme.colorScheme.onPrimaryContainer)
            if (error != null) Text(error.orEmpty(), color = MaterialTheme.colorScheme.error, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
            // Draft changes and the validity result come back through the two callbacks; `valid`
            // stays at its last reported value until the editor reports again.
            key(resetKey) { FrameSettingsEditor(draft, { draft = it }, { valid = it }, model::searchCities) }
            TextButton({ reset = true }) { Text("Reset to recommended settings") }
            FrameNetwork(state, model, activity)
            FrameMaintenance(activity, model) { model.forget() }
        }
    }
    // "Discard changes" calls back without saving. "Save changes" uses exitToPhotos as the success
    // callback, and the dialog closes as soon as the save starts.
    if (confirmExit) AlertDialog({ confirmExit = false }, confirmButton = { FlowRow(horizontalArrangement = Arrangement.End) { TextButton({ confirmExit = false }) { Text("Keep editing") }; TextButton({ confirmExit = false; back() }) { Text("Discard changes") }; Button({ saveSettings(exitToPhotos) }, enabled = valid && !busy) { Text("Save changes") } } }, title = { Text("Discard unsaved changes?") })
    // Resets only the draft, keeping the current timezone, and forces valid to true. Nothing is
    // saved until the user saves.
    if (reset) AlertDialog({ reset = false }, confirmButton = { TextButton({ draft = defaultFrameSettings(current.timezone); valid = true; resetKey++; reset = false }) { Text("Reset draft") } }, dismissButton = { TextButton({ reset = false }) { Text("Keep current") } }, title = { Text("Reset recommended defaults?") }, text = { Text("This changes only the unsaved draft. The five-minute rotation and 35 percent display size are kept outside the standard timing and scale ranges.") })
}
/**
 * Connection, sync and storage summary shown inside the settings page.
 */
@Composable private fun FrameNetwork(state: FrameState, model: FrameModel, activity: MainActivity) {
    Text(if (state.error == null) "Connected to skyzoo" else "Connection needs attention: ${state.error}")
    state.lastSync?.let { Text("Last sync: ${DateFormat.getDateTimeInstance().format(Date(it))}") }
    Text("${state.playlist.size} of ${state.manifest?.items?.size ?: 0} memories downloaded · ${if (state.syncing) "Downloading" else "Downloads idle"}")
    // Re-read only when the syncing flag or the last sync time changes. The pair's first value is
    // shown as the total and its second as the free space.
    val storage = remember(state.syncing, state.lastSync) { model.localStorage() }
    Text("${Formatter.formatShortFileSize(activity, storage.second)} free of ${Formatter.formatShortFileSize(activity, storage.first)}")
    OutlinedButton({ model.hardware.configureWifi(activity) }) { Text("Open Android Wi-Fi settings") }
    OutlinedButton({ model.action { model.syncNow() } }) { Text("Check connection") }
    TextButton({ model.action { model.syncNow() } }) { Text("Sync now") }
    Text("Downloaded memories are retained for offline playback.")
}
/**
 * Maintenance section; its third parameter drives the "Forget device" button, and
 * FrameSettingsPage passes model.forget here.
 */
@Composable private fun FrameMaintenance(activity: MainActivity, model: FrameModel, forget: () -> Unit) {
    OutlinedButton({ model.hardware.configureStartup(activity) }) { Text("Configure Skyzoo startup permissions") }
    // The boot switch appears only below Android Q. It reads the "frame" preferences in private
    // mode, and start_on_boot defaults to true when unset.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { val prefs = remember { activity.getSharedPreferences("frame", Context.MODE_PRIVATE) }; var startOnBoot by remember { mutableStateOf(prefs.getBoolean("start_on_boot", true)) }
        // The local state updates at once, so the switch reflects the change without waiting for
        // apply(), which writes the preference asynchronously.
        Row(verticalAlignment = Alignment.CenterVertically) { Text("Start after power on", Modifier.weight(1f)); Switch(startOnBoot, { startOnBoot = it; prefs.edit().putBoolean("start_on_boot", it).apply() }) }
    }
    Text("Skyzoo ${BuildConfig.VERSION_NAME} · Android ${Build.VERSION.RELEASE}\n${Build.MANUFACTURER} ${Build.MODEL}"); Text("Use Software update to check for and install the latest frame app.")
    FrameSoftwareUpdate(activity, activity.softwareUpdates)
    TextButton(forget) { Text("Forget device and pair again") }
}
/**
 * Full-screen black clock page, scrollable so that large text still fits on small screens.
 */
@Composable fun FrameClock(settings: FrameSettings, weather: WeatherSnapshot?, now: Instant, back: () -> Unit) {
    val text = clockText(settings, now)
    Column(Modifier.fillMaxSize().background(Color.Black).padding(32.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        TextButton(back, Modifier.align(Alignment.Start)) { Text("Photos") }
        Text(text.first, fontSize = 64.sp)
        Text(text.second, fontSize = 26.sp)
        Text(settings.timezone)
        // The explicit comparison with true means a null value for weatherEnabled hides the
        // weather panel.
        if (settings.weatherEnabled == true) WeatherPanel(weather, settings, now)
    }
}
