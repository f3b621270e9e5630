/*
 * Turns a folder path under a drive root into a row of clickable segments, one per level, for
 * jumping back up. buildBreadcrumbs does the path work, and the composable only draws what it is
 * given.
 */
package net.cydadex.tvmovieplayer.ui.components

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.OutlinedButton
import androidx.tv.material3.Text
import net.cydadex.tvmovieplayer.ui.theme.TvGreenContainer
import net.cydadex.tvmovieplayer.ui.theme.TvGreenOnPrimary
import net.cydadex.tvmovieplayer.ui.theme.TvGreenPrimary
import net.cydadex.tvmovieplayer.ui.theme.TvOnSurface
import net.cydadex.tvmovieplayer.ui.theme.TvOnSurfaceVariant
import net.cydadex.tvmovieplayer.ui.theme.TvSurfaceVariant

/**
 * The drive's root labelled with [driveName], then one segment per folder from the root down to
 * [currentPath].
 */
fun buildBreadcrumbs(driveName: String, rootPath: String, currentPath: String): List<BreadcrumbSegment> {
    val segments = mutableListOf(BreadcrumbSegment(label = driveName, path = rootPath))
    if (!currentPath.startsWith(rootPath)) return segments
    var path = rootPath.trimEnd('/')
    // With root /mnt/usb/ and current /mnt/usb/Films/Old, this gives the root, then Films at
    // /mnt/usb/Films and Old at /mnt/usb/Films/Old. Trimming the root's slash avoids a double
    // slash, and empty pieces from leading or doubled slashes are dropped.
    currentPath.removePrefix(rootPath).split('/').filter { it.isNotEmpty() }.forEach { folder ->
        path = "$path/$folder"
        segments += BreadcrumbSegment(label = folder, path = path)
    }
    return segments
}

/** Focusable segments; the last one is the current folder and is marked in green. */
@Composable
fun Breadcrumbs(
    segments: List<BreadcrumbSegment>,
    onClick: (BreadcrumbSegment) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Long paths scroll sideways instead of being cut off.
    Row(
        modifier = modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        segments.forEachIndexed { index, segment ->
            val isCurrent = index == segments.lastIndex
            if (index > 0) Text("›", color = TvOnSurfaceVariant)
            // Unfocused, the current segment is green on a green container and the others are
            // neutral; focus turns any segment solid green.
            OutlinedButton(
                onClick = { onClick(segment) },
                colors = ButtonDefaults.colors(
                    containerColor = if (isCurrent) TvGreenContainer else TvSurfaceVariant,
                    contentColor = if (isCurrent) TvGreenPrimary else TvOnSurface,
                    focusedContainerColor = TvGreenPrimary,
                    focusedContentColor = TvGreenOnPrimary,
                ),
            ) {
                Text(segment.label, maxLines = 1)
            }
        }
    }
}
