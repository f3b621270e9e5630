/*
 * Shows one saved playback for resuming. It is built from the browser's card frame and watched
 * bar, so it looks and focuses like a browser card. The whole card is one click target.
 */
package net.cydadex.tvmovieplayer.ui.drives

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import net.cydadex.tvmovieplayer.data.model.PlaybackRecord
import net.cydadex.tvmovieplayer.data.model.formatDuration
import net.cydadex.tvmovieplayer.ui.browser.EntryCard
import net.cydadex.tvmovieplayer.ui.browser.WatchedProgress
import net.cydadex.tvmovieplayer.ui.components.CodecBadge
import net.cydadex.tvmovieplayer.ui.theme.TvOnSurface
import net.cydadex.tvmovieplayer.ui.theme.TvOnSurfaceVariant

/** A "continue watching" entry: title, format, position of duration and a progress bar. */
@Composable
fun ContinueWatchingCard(
    record: PlaybackRecord,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    EntryCard(onClick = onClick, modifier = modifier) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The title is cut to one line here, where the browser allows two.
            Text(record.title, color = TvOnSurface, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            CodecBadge(record.formatBadge)
            // Reads as position over total, both formatted through formatDuration.
            Text(
                "${formatDuration(record.positionMs)} / ${formatDuration(record.durationMs)}",
                color = TvOnSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Unlike in the browser, the bar is drawn without a check, so a record at position 0
            // shows an empty bar.
            WatchedProgress(record.positionMs, record.durationMs)
        }
    }
}
