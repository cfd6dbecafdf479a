/*
 * Shows the frame's software-update screen and connects a FrameUpdateModel to the Android package
 * installer. The composable collects the model's state, the shared frameInstallationError flow and
 * the lifecycle state, then renders status text, progress and buttons. When the model posts an
 * install request, an effect waits until the activity is resumed and consumes the request. It then
 * either sends the user to the install-permission settings or starts the installer. Results from
 * both launched activities are passed back into the model through installProblem or upgrade.
 */
package com.jallador.frame

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.io.File
import java.text.DateFormat
import java.util.Date

/**
 * Builds an ACTION_VIEW intent for the installer that points at the APK through a FileProvider
 * content URI under the authority "<packageName>.updates". The file must lie in a path that this
 * provider exposes, or getUriForFile throws.
 */
fun frameInstallIntent(activity: ComponentActivity, file: File): Intent {
    val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.updates", file)
    // The read-grant flag covers the data URI, and the same URI is also set as ClipData so the
    // grant travels with the intent.
    return Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        .apply { clipData = ClipData.newRawUri("Lumenest frame update", uri) }
}

@Composable
fun FrameSoftwareUpdate(activity: ComponentActivity, updates: FrameUpdateModel) {
    val state by updates.state.collectAsStateWithLifecycle()
    val installationError by frameInstallationError.collectAsStateWithLifecycle()
    val lifecycleState by LocalLifecycleOwner.current.lifecycle
        .currentStateFlow.collectAsState()
    // Saved across configuration changes so the "allow app updates" status and the disabled
    // buttons survive a rotation while the settings screen is open.
    var awaitingPermission by rememberSaveable { mutableStateOf(false) }
    // The callback ignores the result code and always posts the retry hint, so returning from the
    // installer without finishing leaves a way to try again.
    val installer = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        updates.installProblem("If you cancelled installation, choose Install update to try again.")
    }
    // After returning from settings, checks the install permission again. If it is still denied,
    // the model gets an error; otherwise the flow goes back through updates.upgrade().
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        awaitingPermission = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
            updates.installProblem("Allow Lumenest to install app updates in Android settings, then try again.")
        } else {
            updates.upgrade()
        }
    }
    // Keyed on Unit, so one check runs when this composable enters composition and does not repeat
    // on recomposition.
    LaunchedEffect(Unit) { updates.check() }
    // Start a pending install only while the activity is in the foreground.
    LaunchedEffect(state.installRequest, lifecycleState) {
        val file = state.installRequest ?: return@LaunchedEffect
        if (!lifecycleState.isAtLeast(Lifecycle.State.RESUMED)) return@LaunchedEffect
        // Consumed before launching anything so that a later rerun of this effect, for example on
        // the next lifecycle change, does not open the installer a second time for the same file.
        updates.consumeInstall()
        try {
            frameInstallationError.value = null
            // Below API N the file goes to installLegacyFrame. From API O, the per-app "install
            // unknown apps" permission must be granted first. Otherwise the installer opens
            // directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                installLegacyFrame(activity, file)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
                awaitingPermission = true
                permission.launch(Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}"),
                ))
            } else {
                installer.launch(frameInstallIntent(activity, file))
            }
        } catch (e: Exception) {
            awaitingPermission = false
            updates.installProblem("Couldn't open the Android installer. Check device installation settings and try again.")
        }
    }

    Column(
        Modifier.fillMaxWidth().testTag("frame.software-update"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Software update", style = MaterialTheme.typography.titleLarge)
        Text("Current version: ${BuildConfig.VERSION_NAME}")
        val status = when (state.phase) {
            UpdatePhase.IDLE, UpdatePhase.CHECKING -> "Checking for updates…"
            UpdatePhase.CURRENT -> "Your frame is up to date."
            UpdatePhase.AVAILABLE -> "Version ${state.release?.version} is available."
            // Uses Long integer division, so 3,500,000 of 10,000,000 bytes shows 35%. With no
            // release known, it shows 0%.
            UpdatePhase.DOWNLOADING -> "Downloading update… ${state.release?.let { 100 * state.downloaded / it.bytes } ?: 0L}%"
            UpdatePhase.VERIFYING -> "Verifying update…"
            UpdatePhase.READY -> if (awaitingPermission) "Allow app updates in Android settings to continue." else "Version ${state.release?.version} is ready to install."
            UpdatePhase.ERROR -> "Update needs attention."
        }
        Text(status, Modifier.testTag("frame.update.status"))
        if (state.phase == UpdatePhase.DOWNLOADING) {
            // Uses a float ratio clamped to 0..1. A missing release divides by 1, so the bar stays
            // at 0 until the size is known.
            LinearProgressIndicator(
                progress = { (state.downloaded.toFloat() / (state.release?.bytes ?: 1L)).coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        (state.error ?: installationError)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // An indeterminate bar, because verification reports no progress.
        if (state.phase == UpdatePhase.VERIFYING) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Both buttons are disabled during network or verification work and while waiting on the
        // settings screen, so a second upgrade or check cannot start.
        val busy = state.phase in listOf(UpdatePhase.CHECKING, UpdatePhase.DOWNLOADING, UpdatePhase.VERIFYING) || awaitingPermission
        // The label depends on whether the file is already downloaded and verified (READY).
        if (state.release != null) {
            Button(
                onClick = updates::upgrade,
                enabled = !busy,
                modifier = Modifier.testTag("frame.update.install"),
            ) { Text(if (state.phase == UpdatePhase.READY) "Install update" else "Download & install") }
        }
        OutlinedButton(
            onClick = updates::check,
            enabled = !busy,
            modifier = Modifier.testTag("frame.update.check"),
        ) { Text("Check again") }
        // checkedAt is treated as epoch milliseconds and formatted in the device's default locale.
        state.checkedAt?.let { Text("Last checked: ${DateFormat.getDateTimeInstance().format(Date(it))}", style = MaterialTheme.typography.bodySmall) }
        Text("Checks automatically every 6 hours. Your family connection and downloaded memories are kept. Android will ask you to confirm installation.", style = MaterialTheme.typography.bodyMedium)
    }
}
