package net.cydadex.tvmovieplayer.ui.browser

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import net.cydadex.tvmovieplayer.data.metadata.VideoMetadataCache
import net.cydadex.tvmovieplayer.data.model.BrowserEntry
import net.cydadex.tvmovieplayer.data.model.PlaybackRecord
import net.cydadex.tvmovieplayer.data.preferences.PlaybackHistoryStore
import net.cydadex.tvmovieplayer.data.storage.FileScanner
import net.cydadex.tvmovieplayer.data.storage.UsbStorageRepository
import net.cydadex.tvmovieplayer.ui.components.BreadcrumbSegment
import net.cydadex.tvmovieplayer.ui.components.buildBreadcrumbs

/**
 * Drives the browser screen: loads directories, manages view mode and sort
 * order, tracks focus restoration, and triggers lazy duration extraction.
 *
 * @param driveName Human-readable drive label shown in the breadcrumb trail.
 * @param rootPath Absolute root path for the drive, or `__mediastore__` for MediaStore.
 */
class BrowserViewModel(
    private val driveName: String,
    private val rootPath: String,
    private val storageRepository: UsbStorageRepository,
    private val metadataCache: VideoMetadataCache,
    private val historyStore: PlaybackHistoryStore,
) : ViewModel() {

    private val isMediaStoreMode = rootPath == "__mediastore__"

    private var loadJob: Job? = null
    private var metadataJob: Job? = null

    private val _uiState = MutableStateFlow(
        BrowserUiState(
            driveName = driveName,
            rootPath = rootPath,
            currentPath = rootPath,
            isMediaStoreMode = isMediaStoreMode,
            breadcrumbs = listOf(BreadcrumbSegment(label = driveName, path = rootPath))
        )
    )
    val uiState: StateFlow<BrowserUiState> = _uiState.asStateFlow()

    /**
     * Per-directory focus memory: maps directory path → last-focused entry path.
     * Restored automatically when a directory is revisited.
     */
    private val focusMemory = mutableMapOf<String, String>()

    init {
        viewModelScope.launch {
            // Saved settings are read once before the first load, so the initial listing already
            // uses the stored sort mode.
            val settings = historyStore.settingsFlow.first()
            _uiState.update {
                it.copy(
                    viewMode = settings.resolvedViewMode(),
                    sortMode = settings.resolvedSortMode()
                )
            }
            loadDirectory(rootPath)
        }

        // Reactively apply history overlays whenever playback history changes.
        viewModelScope.launch {
            // The history overlay is re-applied to the current entries on each emission. Entries
            // with no record keep whatever position they already had.
            historyStore.historyMapFlow.collect { historyMap ->
                _uiState.update { state ->
                    state.copy(entries = state.entries.applyHistory(historyMap))
                }
            }
        }
    }

    /** Opens a folder, remembering the entry it was opened from in the current directory. */
    fun openFolder(folderPath: String, focusedFromPath: String) {
        // Focus is keyed by the directory being left, so returning to it restores the entry it was
        // opened from.
        focusMemory[_uiState.value.currentPath] = focusedFromPath
        loadDirectory(folderPath)
    }

    /** Remembers the clicked video as the focused entry of the current directory. */
    fun onVideoClicked(videoPath: String) {
        focusMemory[_uiState.value.currentPath] = videoPath
    }

    /** Navigate directly to a breadcrumb segment. */
    fun navigateToBreadcrumb(segment: BreadcrumbSegment) {
        // Selecting the current directory does not trigger a reload.
        if (segment.path == _uiState.value.currentPath) return
        loadDirectory(segment.path)
    }

    /**
     * Navigate up one level.
     * Returns true if navigation happened, false if already at root or in MediaStore mode.
     */
    fun navigateUp(): Boolean {
        val current = _uiState.value.currentPath
        // MediaStore mode is a flat list with no parent to go up to.
        if (isMediaStoreMode || current == rootPath) return false
        val parent = File(current).parentFile?.absolutePath ?: return false
        // Don't allow navigating above the drive root by path length guard.
        val effectiveParent = if (parent.length >= rootPath.length) parent else rootPath
        loadDirectory(effectiveParent)
        return true
    }

    fun toggleViewMode() {
        val next = _uiState.value.viewMode.toggled()
        // The UI changes immediately; the setting is persisted asynchronously.
        _uiState.update { it.copy(viewMode = next) }
        viewModelScope.launch {
            historyStore.updateSettings { it.copy(defaultViewMode = next.name) }
        }
    }

    fun cycleSortMode() {
        val next = _uiState.value.sortMode.next()
        _uiState.update { it.copy(sortMode = next) }
        viewModelScope.launch {
            historyStore.updateSettings { it.copy(defaultSortMode = next.name) }
        }
        // Sort order is applied when listing, so the directory must be reloaded to show it.
        loadDirectory(_uiState.value.currentPath)
    }

    fun reloadCurrentDirectory() {
        loadDirectory(_uiState.value.currentPath)
    }

    /**
     * Core directory loading logic.
     *
     * Populates [BrowserUiState.entries] with the listed entries, then applies
     * playback history (position, duration) and cached durations, and launches a
     * background [metadataJob] to fill in any missing durations.
     */
    private fun loadDirectory(path: String) {
        // Both jobs are cancelled because the extraction job is launched in viewModelScope, not as
        // a child of loadJob, so cancelling loadJob alone would let a previous directory's
        // durations keep arriving.
        loadJob?.cancel()
        metadataJob?.cancel()
        loadJob = viewModelScope.launch {
            _uiState.update {
                it.copy(
                    currentPath = path,
                    breadcrumbs = buildBreadcrumbs(driveName, rootPath, path),
                    isLoading = true,
                    focusTargetPath = focusMemory[path]
                )
            }

            val sort = _uiState.value.sortMode
            val rawEntries = if (isMediaStoreMode) {
                storageRepository.queryMediaStoreVideos(sort)
            } else {
                FileScanner.listDirectory(File(path), sort)
            }

            // Take current history snapshot.
            val historyMap = historyStore.historyMapFlow.first()
            // History is applied first; the cache is consulted only for videos whose duration is
            // still 0 after that.
            val entriesWithCache = rawEntries
                .applyHistory(historyMap)
                .map { entry ->
                    if (entry is BrowserEntry.VideoFileEntry && entry.durationMs == 0L) {
                        // A cache miss leaves 0, which marks the entry for background extraction.
                        val cached = metadataCache.getCachedDuration(entry.fileKey) ?: 0L
                        entry.copy(durationMs = cached)
                    } else entry
                }

            _uiState.update {
                it.copy(
                    entries = entriesWithCache,
                    isLoading = false,
                    focusTargetPath = focusMemory[path] ?: entriesWithCache.firstOrNull()?.path
                )
            }

            // Extract missing durations in background; update items as they arrive.
            extractMissingDurations(entriesWithCache)
        }
    }

    private fun extractMissingDurations(entries: List<BrowserEntry>) {
        val toExtract = entries.filterIsInstance<BrowserEntry.VideoFileEntry>()
            .filter { it.durationMs == 0L }
        if (toExtract.isEmpty()) return

        // Durations are written into whatever list the state holds at that moment, so entries that
        // were replaced in the meantime are updated rather than overwritten by the older list.
        metadataJob = viewModelScope.launch {
            for (video in toExtract) {
                val duration = metadataCache.getOrExtractDuration(
                    video.fileKey,
                    video.path,
                    video.contentUri
                )
                if (duration > 0L) {
                    _uiState.update { state ->
                        state.copy(
                            entries = state.entries.map { entry ->
                                if (entry is BrowserEntry.VideoFileEntry && entry.fileKey == video.fileKey) {
                                    entry.copy(durationMs = duration)
                                } else entry
                            }
                        )
                    }
                }
            }
        }
    }

    private fun List<BrowserEntry>.applyHistory(
        historyMap: Map<String, PlaybackRecord>
    ): List<BrowserEntry> = map { entry ->
        if (entry is BrowserEntry.VideoFileEntry) {
            val record = historyMap[entry.fileKey]
            if (record != null) {
                entry.copy(
                    positionMs = record.positionMs,
                    durationMs = if (entry.durationMs > 0) entry.durationMs else record.durationMs
                )
            } else entry
        } else entry
    }

    class Factory(
        private val driveName: String,
        private val rootPath: String,
        private val storageRepository: UsbStorageRepository,
        private val metadataCache: VideoMetadataCache,
        private val historyStore: PlaybackHistoryStore,
    ) : ViewModelProvider.Factory {
        /**
         * Always builds a BrowserViewModel, whatever modelClass is requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            BrowserViewModel(driveName, rootPath, storageRepository, metadataCache, historyStore) as T
    }

}
