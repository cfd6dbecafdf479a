/*
 * Renders the frame's memory library: a filterable grid of manifest items, a multi-select mode,
 * and a confirm dialog that removes the chosen items. An item counts as downloaded when a playlist
 * entry has its id, and the filter chips, counts and empty messages all come from that match.
 * Selection, dialog and error state live in local Compose state and are handed down as setter
 * lambdas, so the top bar, grid, back handler and dialog all change the same values. A back press
 * first leaves selection mode and only then navigates away.
 */
package com.jallador.frame

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import com.jallador.core.ManifestItem
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun FrameLibrary(
    model: FrameModel,
    state: FrameState,
    activity: MainActivity,
    back: () -> Unit,
    play: (String) -> Unit,
) {
    // Selection mode and the filter survive configuration changes through rememberSaveable, but
    // the selected ids, dialog, removing flag and error use plain remember and reset then.
    val selection = rememberSaveable { mutableStateOf(false) }
    var selecting by selection
    val chosen = remember { mutableStateOf(emptySet<String>()) }
    var selected by chosen
    var filter by rememberSaveable { mutableIntStateOf(0) }
    var confirm by remember { mutableStateOf(false) }
    var removing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val items = state.manifest?.items.orEmpty()
    // Maps item id to its playlist entry; if two entries share an id, the last one wins.
    val ready = state.playlist.associateBy { it.item.id }
    // Filter 0 shows everything, 1 only downloaded items, otherwise items still downloading.
    val visible = items.filter { item ->
        when (filter) {
            0 -> true
            1 -> item.id in ready
            else -> item.downloadable && item.id !in ready
        }
    }
    val ids = items.map { it.id }
    // Whenever the manifest ids change, selected ids that no longer exist are dropped, e.g.
    // selected {a, b} with items [a, c] becomes {a}, so the dialog count and removal cover only
    // current items.
    LaunchedEffect(ids) { selected = selected intersect ids.toSet() }
    // Keyed on activity, so the image source is fetched once per activity instance rather than on
    // every recomposition.
    val images = remember(activity) {
        (activity.application as FrameApplication).libraryImages()
    }
    BackHandler { leave(back, selecting, { selecting = it }, { selected = it }) }
    Scaffold(
        topBar = { TopAppBar(
            title = { TopBarTitle(selecting, selected) },
            navigationIcon = { TopBarNavigation(selecting, back, { selecting = it })
                { selected = it }
            },
            actions = { TopBarActions(selecting, selected, removing, { selecting = it }) { confirm = it }
            },
        ) },
    ) { inner ->
        Column(Modifier.fillMaxSize().padding(inner).padding(horizontal = 16.dp)) {
            // Both counts use the whole manifest, not the filtered view, so it still reads "3 of
            // 5" while the Downloaded chip is active.
            Text(
                "${ready.size} of ${items.size} memories downloaded",
                Modifier.padding(vertical = 8.dp),
            )
            Row(
                Modifier,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Chip indexes match the filter values tested above: 0 All, 1 Downloaded, 2
                // Downloading.
                listOf("All", "Downloaded", "Downloading").forEachIndexed { i, label ->
                    FilterChip(
                        selected = filter == i,
                        onClick = { filter = i },
                        label = { ChipLabel(label) },
                    )
                }
                // Disabled while state.libraryBusy is set, so a retry cannot start while the
                // library is already busy.
                OutlinedButton(
                    onClick = { model.action { model.retryDownloads() } },
                    modifier = Modifier.testTag("frame.library.retry"),
                    enabled = !state.libraryBusy,
                ) { RetryLabel() }
            }
            (error ?: state.error)?.let { Text(it, Modifier.padding(vertical = 8.dp), color = MaterialTheme.colorScheme.error) }
            // An empty manifest takes priority; the filtered-empty message appears only when items
            // exist but none pass the filter.
            if (items.isEmpty()) {
                Text("No memories yet. Send photos from your phone to this frame.",
                    Modifier.padding(vertical = 24.dp))
            } else if (visible.isEmpty()) {
                Text(
                    if (filter == 2) "All available memories are downloaded."
                    else "No memories in this view.",
                    Modifier.padding(vertical = 24.dp),
                )
            }
            // weight(1f) gives the grid whatever height is left under the header rows.
            BoxWithConstraints(Modifier.weight(1f)) {
                LibraryGrid(visible, ready, state, selection, play, model,
                    activity, images, chosen)
            }
        }
    }
    // While removing is true both buttons are disabled and dismissal is ignored, so a running
    // removal can neither be cancelled nor started twice.
    if (confirm) {
        AlertDialog(
            onDismissRequest = { if (!removing) confirm = false },
            confirmButton = { Button(
                onClick = {
                    removing = true
                    error = null
                    scope.launch {
                        // The coroutine runs in the composable's scope and reports back only
                        // through these setters for selection, dialog, error and the removing
                        // flag.
                        removeSelected(model, selected, { selecting = it },
                            { selected = it }, { confirm = it }, { error = it }) {
                            removing = it
                        }
                    }
                },
                modifier = Modifier.testTag("frame.library.confirm-remove"),
                enabled = !removing,
            ) { ConfirmRemoveLabel(removing) } },
            dismissButton = { OutlinedButton(
                onClick = { confirm = false },
                enabled = !removing,
            ) { CancelLabel() } },
            title = { Text("Remove ${selected.size} memories from this frame?") },
            text = { RemoveDialogText() },
        )
    }
}

private fun leave(
    back: () -> Unit,
    selecting: Boolean,
    setSelecting: (Boolean) -> Unit,
    setSelected: (Set<String>) -> Unit,
) {
    // In selection mode, back exits selection and clears the chosen ids instead of navigating;
    // only a later back press calls back().
    if (selecting) {
        setSelecting(false)
        setSelected(emptySet())
    } else back()
}

// The cards share the selection holders; a tap on a card plays it unless selection mode is on.
@Composable
private fun LibraryGrid(
    visible: List<ManifestItem>,
    ready: Map<String, Playback>,
    state: FrameState,
    selecting: MutableState<Boolean>,
    play: (String) -> Unit,
    model: FrameModel,
    activity: MainActivity,
    images: ImageLoader,
    selected: MutableState<Set<String>>,
) {
    LazyVerticalGrid(GridCells.Adaptive(160.dp), Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(visible, key = { it.id }) { item ->
            Card(onClick = { if (!selecting.value) play(item.id) }) {
                FrameItemCardContent(item, ready[item.id], state.transfers[item.id], model, activity, images, selecting, selected)
            }
        }
    }
}

@Composable
private fun TopBarTitle(selecting: Boolean, selected: Set<String>) {
    Text(if (selecting) "${selected.size} selected" else "Library")
}

@Composable
private fun TopBarNavigation(
    selecting: Boolean,
    back: () -> Unit,
    setSelecting: (Boolean) -> Unit,
    setSelected: (Set<String>) -> Unit,
) {
    IconButton({ leave(back, selecting, setSelecting, setSelected) }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
}

// Select enters selection mode; Remove asks for confirmation once something is selected.
@Composable
private fun TopBarActions(
    selecting: Boolean,
    selected: Set<String>,
    removing: Boolean,
    setSelecting: (Boolean) -> Unit,
    setConfirm: (Boolean) -> Unit,
) {
    if (selecting) {
        TextButton({ setConfirm(true) }, enabled = selected.isNotEmpty() && !removing) { Text("Remove") }
    } else {
        TextButton({ setSelecting(true) }) { Text("Select") }
    }
}

@Composable
private fun ChipLabel(label: String) = Text(label)

@Composable
private fun RetryLabel() = Text("Retry")

@Composable
private fun ConfirmRemoveLabel(removing: Boolean) {
    if (removing) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text("Remove")
}

@Composable
private fun CancelLabel() = Text("Cancel")

@Composable
private fun RemoveDialogText() = Text("The selected memories are removed from this frame.")

// A failed removal keeps the selection and the dialog open and shows the error.
private suspend fun removeSelected(
    model: FrameModel,
    selected: Set<String>,
    setSelecting: (Boolean) -> Unit,
    setSelected: (Set<String>) -> Unit,
    setConfirm: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setRemoving: (Boolean) -> Unit,
) {
    try {
        model.removeMemories(selected.toList())
        setSelected(emptySet())
        setSelecting(false)
        setConfirm(false)
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        setError(exception.message ?: "Couldn't remove memories. Try again.")
    } finally {
        setRemoving(false)
    }
}
