/*
 * Describes one immutable snapshot of the browser screen: its location, breadcrumb trail, listed
 * entries, view and sort settings, loading flag and an optional entry to focus.
 */
package net.cydadex.tvmovieplayer.ui.browser

import net.cydadex.tvmovieplayer.data.model.BrowserEntry
import net.cydadex.tvmovieplayer.data.model.SortMode
import net.cydadex.tvmovieplayer.data.model.ViewMode
import net.cydadex.tvmovieplayer.ui.components.BreadcrumbSegment

/**
 * Defaults describe an empty screen that is still loading, shown in grid view and sorted by name
 * ascending.
 */
data class BrowserUiState(
    val driveName: String = "",
    val rootPath: String = "",
    val currentPath: String = "",
    val isMediaStoreMode: Boolean = false,
    val breadcrumbs: List<BreadcrumbSegment> = emptyList(),
    val entries: List<BrowserEntry> = emptyList(),
    val viewMode: ViewMode = ViewMode.GRID,
    val sortMode: SortMode = SortMode.NAME_ASC,
    val isLoading: Boolean = true,
    /** Path of the entry to focus on this screen, if any. */
    val focusTargetPath: String? = null,
)
