/*
 * Builds the frame settings page: a full-size column inside the window insets, with an optional
 * conflict notice and error text above an editor that fills the remaining height. The editor reads
 * and writes the caller's draft, reports validity through shared mutable state, and saves through
 * the model. Extra sections are passed in as an insertion-ordered map of titled composables, and
 * the current reset counter value goes to the editor as its reset key.
 */
package com.jallador.frame

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jallador.core.FrameSettings
import com.jallador.core.FrameSettingsEditor

@Composable
internal fun FrameSettingsPageContent(
    insets: PaddingValues,
    state: FrameState,
    model: FrameModel,
    error: MutableState<String?>,
    current: FrameSettings,
    library: () -> Unit,
    draft: MutableState<FrameSettings>,
    valid: MutableState<Boolean>,
    activity: MainActivity,
    reset: MutableState<Boolean>,
    resetKey: MutableIntState
) {
    Column(Modifier.fillMaxSize().padding(insets)) {
        HorizontalDivider()
        // The notice only warns: the editor below is still shown and editable while the conflict
        // flag is set.
        if (state.settingsConflict) {
            Surface(
                color = MaterialTheme.colorScheme.primaryContainer,
                contentColor = MaterialTheme.colorScheme.onPrimaryContainer
            ) {
                Text(
                    "Frame settings exist on both the local Android device and the Windows controller. Choose before editing to avoid overwriting a newer side."
                )
            }
        }
        // Reading error.value subscribes this scope, so the message appears or disappears as soon
        // as the state is set or cleared to null.
        error.value?.let { message ->
            Text(
                message,
                Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.error
            )
        }
        // weight(1f) gives the box whatever height is left after the divider, notice and error,
        // and the constraints expose maxWidth and maxHeight for the layout choice below.
        BoxWithConstraints(Modifier.fillMaxWidth().weight(1.0f)) {
            // A linked map keeps insertion order, so the sections iterate in exactly the order
            // listed here.
            val sections = linkedMapOf<String, @Composable () -> Unit>(
                "Photo library" to @Composable {
                    // The photo library section writes into the same draft and validity states as
                    // the editor, so both update one shared draft.
                    PhotoLibrarySection(current, library, { draft.value = it }, { valid.value = it }, error)
                },
                "Network & storage" to @Composable {
                    NetworkStorageSection(state, model, activity)
                },
                "Software update" to @Composable {
                    SoftwareUpdateSection(activity)
                },
                "Device & maintenance" to @Composable {
                    DeviceMaintenanceSection(activity, model, reset)
                }
            )
            // Reading draft.value here makes every draft write recompose the editor with the new
            // settings.
            val settings = draft.value
            // remember keeps the same lambda instances across recompositions, so the editor is not
            // handed new callbacks on each pass.
            val onDraftChange = remember { { it: FrameSettings -> draft.value = it } }
            val onValidChange = remember { { it: Boolean -> valid.value = it } }
            val onSave = remember(model) { model::saveSettings }
            // For example, a 900×600 dp area gets the wide layout, while 600×900 or 620×400 does
            // not.
            FrameSettingsEditor(
                settings,
                onDraftChange,
                onValidChange,
                onSave,
                state.weather?.reason,
                // Side-by-side layout only on wide landscape screens
                wideLayout = maxWidth >= 640.dp && maxWidth > maxHeight,
                sections = sections,
                resetKey = resetKey.intValue
            )
        }
    }
}
