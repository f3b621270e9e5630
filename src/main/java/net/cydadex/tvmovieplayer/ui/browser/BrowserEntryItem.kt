/*
 * Draws the file browser's cards: a folder as an icon row, and a video as a thumbnail with name,
 * format badge, size, duration and a watched bar. The card frame and the progress bar are internal
 * so the continue-watching row can reuse them. A click goes to one of two callbacks by entry kind.
 * Focus requesters are looked up by the entry's path, so the screen can move focus to a given
 * entry.
 */
package net.cydadex.tvmovieplayer.ui.browser

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import net.cydadex.tvmovieplayer.data.metadata.VideoThumbnailRequest
import net.cydadex.tvmovieplayer.data.model.BrowserEntry
import net.cydadex.tvmovieplayer.data.model.formatDuration
import net.cydadex.tvmovieplayer.data.model.formatFileSize
import net.cydadex.tvmovieplayer.ui.components.CodecBadge
import net.cydadex.tvmovieplayer.ui.theme.TvDimensions
import net.cydadex.tvmovieplayer.ui.theme.TvGreenPrimary
import net.cydadex.tvmovieplayer.ui.theme.TvOnSurface
import net.cydadex.tvmovieplayer.ui.theme.TvOnSurfaceVariant
import net.cydadex.tvmovieplayer.ui.theme.TvOutline
import net.cydadex.tvmovieplayer.ui.theme.TvSurface
import net.cydadex.tvmovieplayer.ui.theme.TvSurfaceElevated
import net.cydadex.tvmovieplayer.ui.theme.TvSurfaceVariant

/** One folder or video of the browser, in the grid and the list alike. */
@Composable
fun BrowserEntryItem(
    entry: BrowserEntry,
    focusRequesters: Map<String, FocusRequester>,
    onOpenFolder: (BrowserEntry.FolderEntry) -> Unit,
    onPlayVideo: (BrowserEntry.VideoFileEntry) -> Unit,
) {
    // An entry with no requester in the map can't be focused through it, but the card still takes
    // focus by navigation.
    val requester = focusRequesters[entry.path]
    // The requester goes on the card itself, so requesting it focuses the clickable card rather
    // than its content.
    EntryCard(
        onClick = {
            when (entry) {
                is BrowserEntry.FolderEntry -> onOpenFolder(entry)
                is BrowserEntry.VideoFileEntry -> onPlayVideo(entry)
            }
        },
        modifier = (if (requester != null) Modifier.focusRequester(requester) else Modifier).fillMaxWidth(),
    ) {
        when (entry) {
            is BrowserEntry.FolderEntry -> Row(
                modifier = Modifier.padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Rounded.Folder, contentDescription = null, modifier = Modifier.size(32.dp), tint = TvGreenPrimary)
                Text(entry.name, color = TvOnSurface, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }

            // A list row is wide: the thumbnail then sits beside the text instead of above it.
            is BrowserEntry.VideoFileEntry -> BoxWithConstraints {
                // The width the card gets decides the layout. In a 300 dp grid cell the thumbnail
                // fills the width above the text; in a 900 dp list row it is 192 dp wide beside
                // it.
                if (maxWidth >= 480.dp) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A fixed 192 dp keeps the thumbnail 108 dp tall at 16:9, however wide the
                        // row is.
                        VideoThumbnail(entry, Modifier.width(192.dp))
                        VideoInfo(entry)
                    }
                } else {
                    Column {
                        // Full width at 16:9, so a 320 dp card gets a 180 dp tall thumbnail.
                        VideoThumbnail(entry, Modifier.fillMaxWidth())
                        VideoInfo(entry)
                    }
                }
            }
        }
    }
}

@Composable
private fun VideoThumbnail(entry: BrowserEntry.VideoFileEntry, modifier: Modifier) {
    Column(modifier = modifier) {
        // The box holds its 16:9 shape and placeholder colour before any image arrives, so cards
        // keep their size while loading.
        Box(
            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(TvSurfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            // The movie icon is drawn first and the image over it, so the icon shows until a
            // thumbnail loads and stays if none does.
            Icon(Icons.Rounded.Movie, contentDescription = null, modifier = Modifier.size(36.dp), tint = TvOnSurfaceVariant)
            // Goes through the VideoThumbnailFetcher that TvPlayerApplication registers.
            AsyncImage(
                model = VideoThumbnailRequest(entry.path, entry.contentUri, entry.sizeBytes, entry.lastModified),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
                contentScale = ContentScale.Crop,
            )
        }
        // A zero position means not started, and a zero duration leaves no share to compute, so
        // the bar shows only when both are known.
        if (entry.positionMs > 0L && entry.durationMs > 0L) {
            WatchedProgress(entry.positionMs, entry.durationMs)
        }
    }
}

@Composable
private fun VideoInfo(entry: BrowserEntry.VideoFileEntry) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(entry.displayName, color = TvOnSurface, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            CodecBadge(entry.format.badge)
            Text(formatFileSize(entry.sizeBytes), color = TvOnSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            // A zero duration counts as unknown, so the text is left out rather than showing a
            // zero length.
            if (entry.durationMs > 0L) {
                Text(formatDuration(entry.durationMs), color = TvOnSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** A card of the browser and the "continue watching" row: green border and a lift on focus. */
@Composable
internal fun EntryCard(onClick: () -> Unit, modifier: Modifier, content: @Composable ColumnScope.() -> Unit) {
    // One shape serves the card and both borders, so the outline follows the rounded corners
    // whether focused or not.
    val shape = RoundedCornerShape(TvDimensions.cardRadius)
    // A focused scale of 1.04 makes a 300 dp card about 312 dp wide.
    Card(
        onClick = onClick,
        modifier = modifier,
        shape = CardDefaults.shape(shape = shape),
        colors = CardDefaults.colors(containerColor = TvSurface, focusedContainerColor = TvSurfaceElevated),
        scale = CardDefaults.scale(focusedScale = 1.04f),
        border = CardDefaults.border(
            border = Border(BorderStroke(1.dp, TvOutline), shape),
            focusedBorder = Border(BorderStroke(TvDimensions.focusBorderWidth, TvGreenPrimary), shape),
        ),
        content = content,
    )
}

/** The watched share of a video, as in the browser and the "continue watching" row. */
@Composable
internal fun WatchedProgress(positionMs: Long, durationMs: Long, modifier: Modifier = Modifier) {
    // The share is clamped to 0..1, so 45 min of 90 gives 0.5 and 100 of 90 gives a full bar. A
    // gap size of 0 and an empty stop indicator draw a plain two-colour track.
    LinearProgressIndicator(
        progress = { (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) },
        modifier = modifier.fillMaxWidth().height(4.dp),
        color = TvGreenPrimary,
        trackColor = TvOutline,
        gapSize = 0.dp,
        drawStopIndicator = {},
    )
}
