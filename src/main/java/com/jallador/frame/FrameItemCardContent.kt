/*
 * Draws one square grid card for a manifest item, with the caption and download progress below it.
 * The image area shows either the downloaded file or the remote preview through Coil, and falls
 * back to a kind label when neither exists. When selection mode is on, a checkbox adds or removes
 * the item's id in the selection set. The caller owns that set and the mode flag as MutableState,
 * so every card shares them. The details overlay and the progress bar read the same optional
 * Playback and FrameTransfer values.
 */
package com.jallador.frame

import android.text.format.Formatter
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.jallador.core.ManifestItem

@Composable
internal fun ColumnScope.FrameItemCardContent(
    item: ManifestItem,
    downloaded: Playback?,
    transfer: FrameTransfer?,
    model: FrameModel,
    activity: MainActivity,
    loader: ImageLoader,
    selecting: MutableState<Boolean>,
    selected: MutableState<Set<String>>,
) {
    // Setting the aspect ratio to 1 makes the box a square as wide as the card, and its children
    // place themselves with align.
    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .background(MaterialTheme.colorScheme.surfaceContainerHighest),
        contentAlignment = Alignment.TopStart,
    ) {
        // Prefer the downloaded local file, otherwise fall back to the remote preview.
        val preview = downloaded?.file ?: item.url?.let { model.api.mediaUrl(it) }
        // The disk key uses the id and checksum, so a new checksum gets a new cache entry. The
        // memory key also adds whether the file is downloaded, so the local and remote images are
        // cached apart; for example, id "a" with checksum "c", once downloaded, gives
        // "frame:a:c:true".
        if (preview != null) AsyncImage(
            model = ImageRequest.Builder(activity).data(preview).diskCacheKey("frame:${item.id}:${item.checksum}").memoryCacheKey("frame:${item.id}:${item.checksum}:${downloaded != null}").build(),
            contentDescription = "Memory preview",
            imageLoader = loader,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        ) else Text(if (item.kind == "video") "Video" else "Photo", Modifier.align(Alignment.Center))
        // The checkbox is shown only while selection mode is on.
        if (selecting.value) {
            val checked = item.id in selected.value
            // The lambda is remembered per item and reads selected.value when it is called, so it
            // always toggles against the latest set. Each toggle assigns a new set, which triggers
            // recomposition, and adding an id that is already there changes nothing.
            val onToggle: (Boolean) -> Unit = remember(item) {
                { isChecked ->
                    selected.value = if (isChecked) selected.value + item.id else selected.value - item.id
                }
            }
            Checkbox(
                checked = checked,
                onCheckedChange = onToggle,
                modifier = Modifier.align(Alignment.TopEnd).background(MaterialTheme.colorScheme.surface.copy(alpha = 0.9f)),
            )
        }
        Surface(Modifier.align(Alignment.BottomStart).padding(6.dp), shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.surface.copy(alpha = 0.95f)) {
            FrameDetailsOverlay(downloaded, transfer, item)
        }
    }
    Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        // A blank caption falls back to the same kind label used when there is no preview.
        Text(
            item.caption.ifBlank { if (item.kind == "video") "Video" else "Photo" },
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Byte counts and progress are shown only for items that can be downloaded but are not on
        // the device yet.
        if (downloaded == null && item.downloadable) {
            // With no transfer running, the count shows as 0 bytes.
            val transferred = transfer?.bytes ?: 0L
            Text("${Formatter.formatShortFileSize(activity, transferred)} / ${Formatter.formatShortFileSize(activity, item.bytes ?: 0L)}", style = MaterialTheme.typography.labelSmall)
            // The fraction is transferred bytes over item.bytes: 512 of 2048 gives 0.25. An
            // unknown or zero total gives 0 and avoids a division by zero.
            val progress: () -> Float = remember(item, transferred) {
                {
                    val total = item.bytes ?: 0L
                    if (total > 0L) transferred.toFloat() / total else 0f
                }
            }
            LinearProgressIndicator(progress = progress, modifier = Modifier.fillMaxWidth())
            // The error line appears only when the transfer reports one.
            transfer?.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall) }
        }
    }
}

// The card's status chip: downloaded, failed, downloading or not offered for download.
@Composable
private fun FrameDetailsOverlay(downloaded: Playback?, transfer: FrameTransfer?, item: ManifestItem) {
    Text(
        when {
            downloaded != null -> "Downloaded"
            transfer?.error != null -> "Failed"
            item.downloadable -> "Downloading"
            else -> "Not downloaded"
        },
        Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        style = MaterialTheme.typography.labelSmall,
    )
}
