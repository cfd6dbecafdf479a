/*
 * Draws the frame's pairing screen in Compose from a FrameState snapshot and sends every user
 * action to FrameModel. PairingScreen measures the space it has, then either places the
 * introduction and the code side by side or stacks them in one scrolling column. Both layouts pass
 * the same state to PairingIntroduction and PairingCode. PairingCode shows at most one of three
 * things: a QR and typed code, a waiting message, or an approve/cancel prompt for a pending
 * family. The only state kept here is transient UI state, such as the debug endpoint text and the
 * sync checkbox.
 */
package com.jallador.frame

import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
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
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.jallador.core.SkyzooLogo
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter

@Composable
fun PairingScreen(state: FrameState, model: FrameModel, activity: MainActivity) {
    BoxWithConstraints(Modifier.fillMaxSize().padding(16.dp)) {
        // Side-by-side layout only on wide, landscape-like screens.
        val wide = maxWidth >= 500.dp && maxWidth > maxHeight * 1.2f
        // The side-by-side QR takes the smallest of 48% of the height, 36% of the width and 280dp,
        // then is raised to at least 96dp. For 800x480 that is min(230.4, 288, 280), which gives
        // 230.4dp.
        val qrSize = minOf(maxHeight * 0.48f, maxWidth * 0.36f, 280.dp).coerceAtLeast(96.dp)
        // The stacked QR has only a width-based size with a 280dp cap. A 360dp-wide column gives
        // 252dp.
        val stackedQrSize = minOf(maxWidth * 0.7f, 280.dp)
        if (wide) {
            // Capping the row at 1100dp and centring it keeps the two halves from drifting apart
            // on very wide displays.
            Row(
                Modifier.widthIn(max = 1100.dp).fillMaxWidth().fillMaxHeight().align(Alignment.Center),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                // Each half has equal weight and its own scroll state, so scrolling one side
                // leaves the other still. Center arrangement only takes effect when the content
                // fits.
                Column(
                    Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) { PairingIntroduction(state, model, activity) }
                Column(
                    Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) { PairingCode(state, model, qrSize) }
            }
        } else {
            // One scroll state covers both sections here. The 560dp cap keeps the column readable
            // on tall tablets.
            Column(
                Modifier.widthIn(max = 560.dp).fillMaxWidth().fillMaxHeight()
                    .align(Alignment.Center)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                PairingIntroduction(state, model, activity)
                Spacer(Modifier.height(16.dp))
                PairingCode(state, model, stackedQrSize)
            }
        }
    }
}

@Composable
private fun PairingIntroduction(state: FrameState, model: FrameModel, activity: MainActivity) {
    // The focus manager is read during composition so the save click below can clear focus.
    val focus = LocalFocusManager.current
    SkyzooLogo(Modifier.width(200.dp).height(67.dp))
    Text("Connect your family", style = MaterialTheme.typography.headlineMedium)
    Text(
        "Connect Wi-Fi, then scan this code in the phone app.",
        Modifier.padding(vertical = 16.dp),
    )
    OutlinedButton(
        onClick = { model.hardware.configureWifi(activity) },
        modifier = Modifier.heightIn(min = 52.dp),
    ) { Text(stringResource(R.string.connect_wifi), softWrap = false) }
    if (BuildConfig.DEBUG) {
        Spacer(Modifier.height(12.dp))
        // remember seeds the field from the base URL only once. Later changes to it do not
        // overwrite what is typed while this stays composed.
        val endpoint = remember { mutableStateOf(model.api.getBaseUrl()) }
        OutlinedTextField(
            endpoint.value,
            { endpoint.value = it },
            label = { Text("API") },
            singleLine = true,
            modifier = Modifier.widthIn(max = 420.dp),
        )
        // Focus is cleared and the keyboard hidden before saving, so the IME does not stay over
        // the screen. The trimmed text goes through model.action.
        TextButton(onClick = {
            focus.clearFocus()
            WindowCompat.getInsetsController(
                activity.window,
                activity.window.decorView,
            ).hide(WindowInsetsCompat.Type.ime())
            model.action { model.reconnect(endpoint.value.trim()) }
        }) { Text("Save endpoint") }
    }
    // The error appears under the introduction in both layouts.
    state.error?.let {
        Text(
            it,
            color = MaterialTheme.colorScheme.error,
        )
    }
}

@Composable
private fun PairingCode(state: FrameState, model: FrameModel, size: Dp) {
    // The code is hidden while a family is waiting for confirmation.
    state.pairing.takeIf { state.pending == null }?.let { pairing ->
        val bitmap = remember(pairing.pairingCode, model.api.getBaseUrl()) {
            val matrix = MultiFormatWriter().encode(
                "${model.api.getBaseUrl()}/app?code=${pairing.pairingCode}",
                BarcodeFormat.QR_CODE,
                512,
                512,
            )
            // Each matrix cell is copied to one pixel: set cells become black, the rest white.
            Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888).also { bitmap ->
                for (x in 0 until 512) for (y in 0 until 512) {
                    bitmap.setPixel(x, y, if (matrix[x, y]) AndroidColor.BLACK else AndroidColor.WHITE)
                }
            }
        }
        Image(
            bitmap.asImageBitmap(),
            contentDescription = "Scan to pair",
            Modifier.size(size).background(Color.White, RoundedCornerShape(12.dp)).padding(8.dp),
        )
        // Grouping in fours turns "ABCD1234EF" into "ABCD 1234 EF". The font drops to 32sp when
        // the QR is under 160dp, so the text stays in scale with the smaller code.
        Text(
            pairing.pairingCode.chunked(4).joinToString(" "),
            Modifier
                .background(
                    MaterialTheme.colorScheme.primaryContainer,
                    RoundedCornerShape(12.dp),
                )
                .padding(horizontal = 16.dp, vertical = 8.dp),
            fontSize = if (size < 160.dp) 32.sp else 44.sp,
        )
        Text(
            "One-time code \u00b7 expires after 10 minutes",
            style = MaterialTheme.typography.bodyMedium,
        )
        TextButton({ model.action { model.renew() } }) { Text(stringResource(R.string.new_code)) }
    }
    // When an error is set, this message is left out and the error text from PairingIntroduction
    // is shown instead.
    if (state.pairing == null && state.pending == null && state.error == null) {
        Text("Getting a pairing code\u2026", style = MaterialTheme.typography.bodyMedium)
    }
    state.pending?.let { pending ->
        val sync = remember(pending.id) { mutableStateOf(true) }
        Text("Is this your family?", style = MaterialTheme.typography.headlineSmall)
        Text(pending.email, Modifier.padding(vertical = 12.dp))
        // The whole row is toggleable with a checkbox role, so tapping the label also flips it.
        // The Checkbox gets a null callback so the row handles the clicks.
        Row(
            Modifier
                .heightIn(min = 48.dp)
                .toggleable(sync.value, role = Role.Checkbox, onValueChange = { sync.value = it }),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(sync.value, null)
            Spacer(Modifier.width(8.dp))
            Text("Sync existing memories")
        }
        // Approval passes true and the current sync choice.
        Button(
            onClick = { model.action { model.confirm(true, sync.value) } },
            modifier = Modifier.heightIn(min = 52.dp),
        ) { Icon(Icons.Rounded.Check, null); Text(stringResource(R.string.approve)) }
        // Cancelling passes only false, leaving the second argument to confirm's own default.
        TextButton(
            onClick = { model.action { model.confirm(false) } },
        ) { Text(stringResource(R.string.cancel)) }
    }
}
