/*
 * Draws one folder of a file browser for a TV remote: a header row of navigation and display
 * buttons, and below it a body that shows a scanning message, an empty-folder notice, or the
 * entries as a grid or a list. All data comes in through uiState, and every user action is passed
 * back up through the callbacks. Back navigation first tries onNavigateUp and falls back to
 * onNavigateBackToDrives only when that returns false. A map of focus requesters keyed by path is
 * shared between the LaunchedEffect and each BrowserEntryItem, so the effect can scroll to an
 * entry and then move focus onto it.
 */
package net.cydadex.tvmovieplayer.ui.browser

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Sort
import androidx.compose.material.icons.automirrored.rounded.ViewList
import androidx.compose.material.icons.rounded.FolderOff
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.OutlinedButton
import androidx.tv.material3.Text
import net.cydadex.tvmovieplayer.data.model.BrowserEntry
import net.cydadex.tvmovieplayer.data.model.ViewMode
import net.cydadex.tvmovieplayer.ui.components.BreadcrumbSegment
import net.cydadex.tvmovieplayer.ui.components.Breadcrumbs
import net.cydadex.tvmovieplayer.ui.theme.TvBackground
import net.cydadex.tvmovieplayer.ui.theme.TvDimensions
import net.cydadex.tvmovieplayer.ui.theme.TvGreenOnPrimary
import net.cydadex.tvmovieplayer.ui.theme.TvGreenPrimary
import net.cydadex.tvmovieplayer.ui.theme.TvOnSurface
import net.cydadex.tvmovieplayer.ui.theme.TvOnSurfaceVariant
import net.cydadex.tvmovieplayer.ui.theme.TvSurfaceVariant

@Composable
fun BrowserScreen(
    uiState: BrowserUiState,
    onNavigateBackToDrives: () -> Unit,
    onNavigateUp: () -> Boolean,
    onBreadcrumbClick: (BreadcrumbSegment) -> Unit,
    onToggleViewMode: () -> Unit,
    onCycleSortMode: () -> Unit,
    onOpenFolder: (BrowserEntry.FolderEntry) -> Unit,
    onPlayVideo: (BrowserEntry.VideoFileEntry) -> Unit,
) {
    // The system back key first tries to go up one level, and leaves for the drive list only when
    // onNavigateUp reports false.
    BackHandler {
        if (!onNavigateUp()) {
            onNavigateBackToDrives()
        }
    }

    // Both scroll states are remembered on every composition, whichever mode is showing, so
    // switching between grid and list never loses either state object, and the effect can scroll
    // whichever one is on screen.
    val gridState = rememberLazyGridState()
    val listState = rememberLazyListState()
    // The map is rebuilt only when the folder or its set of paths changes. A re-sort of the same
    // folder keeps the same requesters, which still match because they are keyed by path.
    // Duplicate paths would collapse to a single requester.
    val focusRequesters = remember(uiState.currentPath, uiState.entries.map { it.path }.toSet()) {
        // Gives each entry path its own FocusRequester, which is passed to every BrowserEntryItem
        // in both layouts.
        uiState.entries.associate { it.path to FocusRequester() }
    }

    // Once the listing is ready, scroll to the target entry (or the first one) and focus it.
    LaunchedEffect(uiState.currentPath, uiState.isLoading, uiState.focusTargetPath, uiState.viewMode) {
        if (!uiState.isLoading && uiState.entries.isNotEmpty()) {
            val focusPath = uiState.focusTargetPath ?: uiState.entries.first().path
            // If the target path is not among the entries, indexOfFirst returns -1, which is
            // clamped to 0, so the view scrolls to the top. The lookup below then finds no
            // requester for that path, so focus is not moved.
            val targetIndex = uiState.entries.indexOfFirst { it.path == focusPath }.coerceAtLeast(0)
            if (uiState.viewMode == ViewMode.GRID) {
                // Scrolling comes before the focus request so that the target item is composed and
                // its requester can be attached.
                gridState.scrollToItem(targetIndex)
            } else {
                listState.scrollToItem(targetIndex)
            }
            // requestFocus can throw when the requester is not attached to a composed node.
            // runCatching swallows that, so a missed focus does not crash the screen.
            runCatching { focusRequesters[focusPath]?.requestFocus() }
        }
    }

    // Overscan padding keeps content inside the safe area of TV displays that crop the edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TvBackground)
            .padding(horizontal = TvDimensions.overscanHorizontal, vertical = TvDimensions.overscanVertical),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Applies the same up-then-drives fallback as BackHandler, so the on-screen button and
            // the remote's back key behave the same.
            OutlinedButton(
                onClick = {
                    if (!onNavigateUp()) onNavigateBackToDrives()
                },
                colors = ButtonDefaults.colors(
                    containerColor = TvSurfaceVariant,
                    contentColor = TvOnSurface,
                    focusedContainerColor = TvGreenPrimary,
                    focusedContentColor = TvGreenOnPrimary,
                ),
            ) {
                Icon(imageVector = Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text("Назад")
            }
            // weight(1f) lets the breadcrumbs take whatever width the three buttons leave, keeping
            // the sort and view buttons at the right edge.
            Breadcrumbs(
                segments = uiState.breadcrumbs,
                onClick = onBreadcrumbClick,
                modifier = Modifier.weight(1f),
            )
            OutlinedButton(
                onClick = onCycleSortMode,
                colors = ButtonDefaults.colors(
                    containerColor = TvSurfaceVariant,
                    contentColor = TvOnSurface,
                    focusedContainerColor = TvGreenPrimary,
                    focusedContentColor = TvGreenOnPrimary,
                ),
            ) {
                Icon(imageVector = Icons.AutoMirrored.Rounded.Sort, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                // Shows the current sort mode. Each press calls onCycleSortMode, and the new label
                // appears once uiState changes.
                Text(uiState.sortMode.label)
            }
            OutlinedButton(
                onClick = onToggleViewMode,
                colors = ButtonDefaults.colors(
                    containerColor = TvSurfaceVariant,
                    contentColor = TvOnSurface,
                    focusedContainerColor = TvGreenPrimary,
                    focusedContentColor = TvGreenOnPrimary,
                ),
            ) {
                // Icon and label describe the mode a press switches to, not the current one. In
                // GRID the button shows the list icon and the label of viewMode.toggled().
                Icon(imageVector = if (uiState.viewMode == ViewMode.GRID) Icons.AutoMirrored.Rounded.ViewList else Icons.Rounded.GridView, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text(uiState.viewMode.toggled().label)
            }
        }

        when {
            // Loading is checked before emptiness, so a folder whose entries are still empty
            // during a scan shows the scanning text instead of the empty notice.
            uiState.isLoading -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = "Сканирование папки...", color = TvOnSurfaceVariant, style = MaterialTheme.typography.titleLarge)
                }
            }

            uiState.entries.isEmpty() -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(
                            imageVector = Icons.Rounded.FolderOff,
                            contentDescription = null,
                            modifier = Modifier.size(56.dp),
                            tint = TvGreenPrimary,
                        )
                        // This message only names extensions. It does not filter anything.
                        Text(
                            text = "Нет папок или видеофайлов (.mp4, .mkv, .avi, .mpv)",
                            color = TvOnSurfaceVariant,
                            style = MaterialTheme.typography.titleLarge,
                        )
                    }
                }
            }

            uiState.viewMode == ViewMode.GRID -> {
                // Adaptive fits as many columns as the width allows at 220dp or more each. For
                // example, 1000dp of width with 16dp spacing gives (1000+16)/(220+16) ≈ 4.3, so 4
                // columns, each stretched to share the space.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 220.dp),
                    modifier = Modifier.fillMaxSize(),
                    state = gridState,
                    contentPadding = PaddingValues(vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // Keying items by path keeps each item's identity and state when a re-sort
                    // reorders the entries. Lazy layouts require these keys to be unique, so two
                    // entries with the same path would fail here.
                    items(uiState.entries, key = { it.path }) { entry ->
                        BrowserEntryItem(
                            entry = entry,
                            focusRequesters = focusRequesters,
                            onOpenFolder = onOpenFolder,
                            onPlayVideo = onPlayVideo,
                        )
                    }
                }
            }

            else -> {
                // The list layout uses its own listState and tighter spacing, and it receives the
                // same focus requester map as the grid.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    items(uiState.entries, key = { it.path }) { entry ->
                        BrowserEntryItem(
                            entry = entry,
                            focusRequesters = focusRequesters,
                            onOpenFolder = onOpenFolder,
                            onPlayVideo = onPlayVideo,
                        )
                    }
                }
            }
        }
    }
}
