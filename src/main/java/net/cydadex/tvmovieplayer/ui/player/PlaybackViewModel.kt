/*
 * Runs one playback session. It builds a player from the stored settings and loads this file's
 * saved record: position, tracks, aspect mode and subtitle offset. It prepares the media together
 * with any subtitle files found beside it, and mirrors player events into one immutable UI state
 * flow. A Player.Listener and a half-second ticker keep that state current. User actions go
 * through PlayerManager and then write a fresh record to the history store. Separate delayed jobs
 * hide the overlay, seek OSD and mini OSD, and onCleared stops them, saves progress and releases
 * the player.
 */
package net.cydadex.tvmovieplayer.ui.player

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import java.io.File
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import net.cydadex.tvmovieplayer.data.model.AspectMode
import net.cydadex.tvmovieplayer.data.model.PlaybackRecord
import net.cydadex.tvmovieplayer.data.model.PlayerSettings
import net.cydadex.tvmovieplayer.data.model.SubtitleFile
import net.cydadex.tvmovieplayer.data.model.buildFileKey
import net.cydadex.tvmovieplayer.data.preferences.PlaybackHistoryStore
import net.cydadex.tvmovieplayer.data.storage.FileScanner
import net.cydadex.tvmovieplayer.player.AudioTrackOption
import net.cydadex.tvmovieplayer.player.PlayerManager
import net.cydadex.tvmovieplayer.player.ProgressiveSeekController
import net.cydadex.tvmovieplayer.player.SubtitleTrackOption

/**
 * Holds the state of playing one file. The path and sizeBytes together select the saved record.
 * Constructing it blocks the calling thread until the settings store emits its first value.
 */
class PlaybackViewModel(
    appContext: Context,
    private val title: String,
    val path: String,
    private val contentUri: String?,
    private val formatBadge: String,
    private val sizeBytes: Long,
    private val historyStore: PlaybackHistoryStore,
) : ViewModel() {

    /**
     * runBlocking waits for the first emitted settings so the player is created with them rather
     * than defaults; later changes arrive through the collector in init.
     */
    val playerManager = PlayerManager(appContext, runBlocking { historyStore.settingsFlow.first() })
    val player: Player get() = playerManager.player

    /**
     * Key for this file's history record, built from both path and size, so the same path with a
     * different size maps to another key.
     */
    private val fileKey = buildFileKey(path, sizeBytes)

    /**
     * Only title and badge are known at construction; every other field keeps its PlaybackUiState
     * default until init or the listener fills it.
     */
    private val _uiState = MutableStateFlow(PlaybackUiState(title, formatBadge))
    val uiState: StateFlow<PlaybackUiState> = _uiState.asStateFlow()

    private val progressiveSeekController = ProgressiveSeekController()
    private var externalSubtitles: List<SubtitleFile> = emptyList()
    /**
     * Names of the external subtitle files, handed to extractTrackOptions on each track change;
     * empty until the scan in init completes.
     */
    private var externalSubtitleNames: Set<String> = emptySet()
    /**
     * Stays null until getRecord returns, and while null the saved track preferences are not
     * applied.
     */
    private var savedRecord: PlaybackRecord? = null
    private var positionTickerJob: Job? = null
    private var overlayHideJob: Job? = null
    private var seekOsdHideJob: Job? = null
    private var miniOsdHideJob: Job? = null
    /**
     * One-shot guards so saved audio and subtitle choices are applied only on the first suitable
     * track change, not again after the user picks other tracks.
     */
    private var pendingPreferredAudioApplied = false
    private var pendingPreferredSubtitleApplied = false

    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            _uiState.update { it.copy(isPlaying = isPlaying) }
            // Any stop of playback, including pause, buffering stalls and errors, writes the
            // current progress.
            if (!isPlaying) saveCurrentProgress()
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            _uiState.update {
                it.copy(
                    isBuffering = playbackState == Player.STATE_BUFFERING,
                    currentPositionMs = player.currentPosition.coerceAtLeast(0L),
                    durationMs = player.duration.takeIf { d -> d > 0L } ?: it.durationMs,
                )
            }
            if (playbackState == Player.STATE_ENDED) saveCurrentProgress()
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            if (videoSize.width > 0 && videoSize.height > 0) {
                // Display aspect is width times pixel aspect over height: 1440×1080 with a pixel
                // ratio of 1.333 gives about 1.78.
                val ratio = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
                // Ratios of 0.1 or less are ignored and the last good value is kept.
                if (ratio > 0.1f) _uiState.update { it.copy(videoAspectRatio = ratio) }
            }
        }

        override fun onTracksChanged(tracks: Tracks) {
            val (audio, subtitles) = playerManager.extractTrackOptions(tracks, externalSubtitleNames)
            _uiState.update {
                it.copy(
                    audioTracks = audio,
                    subtitleTracks = subtitles,
                    subtitlesDisabled = player.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT),
                    activeVideoBadge = playerManager.activeVideoBadge(tracks),
                    activeAudioBadge = playerManager.activeAudioBadge(tracks),
                )
            }
            // Runs on every track change; the pending flags make the saved preferences take effect
            // at most once.
            applySavedTrackPreferencesIfNeeded(audio, subtitles)
        }

        override fun onCues(cueGroup: CueGroup) {
            _uiState.update { it.copy(cues = cueGroup.cues) }
        }

        override fun onPlayerError(error: PlaybackException) {
            // Try a Dolby Vision compatible fallback before reporting the error.
            if (playerManager.tryDolbyVisionFallback(error)) {
                _uiState.update {
                    it.copy(
                        errorBanner = null,
                        miniOsdMessage = "Профиль Dolby Vision не поддерживается — включён совместимый видеопоток",
                    )
                }
                scheduleMiniOsdHide()
                return
            }
            _uiState.update {
                it.copy(
                    errorBanner = "Не удалось воспроизвести файл: ${error.localizedMessage ?: "неподдерживаемый кодек или профиль"}",
                    isBuffering = false,
                )
            }
        }
    }

    init {
        // The listener is attached before prepareMedia is called in the coroutine below, so early
        // state and track events reach the UI state.
        player.addListener(playerListener)
        viewModelScope.launch {
            // Collects for the lifetime of viewModelScope; each emission, including the first one
            // already used at construction, updates the state and is applied to the player again.
            historyStore.settingsFlow.collect { settings ->
                _uiState.update { it.copy(settings = settings) }
                playerManager.applySettings(settings)
            }
        }
        viewModelScope.launch {
            val record = historyStore.getRecord(fileKey)
            savedRecord = record
            val subtitles = withContext(Dispatchers.IO) {
                // Content URIs are not file paths, so no sibling subtitles are searched for them.
                if (path.startsWith("content://")) emptyList() else FileScanner.findExternalSubtitles(File(path))
            }
            externalSubtitles = subtitles
            externalSubtitleNames = subtitles.map { it.fileName }.toSet()
            // A missing record or a stored name that matches no AspectMode entry falls back to
            // FIT.
            val aspect = record?.aspectMode?.let { AspectMode.entries.find { a -> a.name == it } } ?: AspectMode.FIT
            val subOffset = record?.subtitleOffsetMs ?: 0L
            // Stored offset is in milliseconds and the manager takes microseconds: 250 ms becomes
            // 250000 µs.
            playerManager.subtitleOffsetUs = subOffset * 1_000L
            // Offers a resume prompt only when the saved position is at least the minimum resume
            // position and below the maximum-progress fraction of a known duration; otherwise
            // playback starts from zero.
            val shouldPrompt = record != null &&
                record.positionMs >= PlaybackHistoryStore.RESUME_MIN_POSITION_MS &&
                record.durationMs > 0L &&
                record.positionMs < (record.durationMs * PlaybackHistoryStore.RESUME_MAX_PROGRESS_RATIO).toLong()
            _uiState.update {
                it.copy(
                    resumePromptPositionMs = if (shouldPrompt) record.positionMs else null,
                    aspectMode = aspect,
                    subtitleOffsetMs = subOffset,
                    durationMs = record?.durationMs ?: 0L,
                )
            }
            // Prepares at the saved position when prompting. The last flag is false in that case;
            // confirmResumeFromSaved and restartFromBeginning both call play() to begin after the
            // prompt.
            playerManager.prepareMedia(
                title, path, contentUri,
                subtitles,
                if (shouldPrompt) record.positionMs else 0L,
                !shouldPrompt,
            )
            // The ticker starts only after the media is prepared.
            startPositionTicker()
        }
    }

    private fun applySavedTrackPreferencesIfNeeded(
        audioOpts: List<AudioTrackOption>,
        subtitleOpts: List<SubtitleTrackOption>,
    ) {
        val saved = savedRecord ?: return
        // Audio is considered only when the record holds a language or a label; the first option
        // matching either wins, in list order.
        if (!pendingPreferredAudioApplied && (saved.audioLanguage != null || saved.audioLabel != null)) {
            pendingPreferredAudioApplied = true
            val match = audioOpts.firstOrNull {
                (saved.audioLabel != null && it.label == saved.audioLabel) ||
                (saved.audioLanguage != null && it.language == saved.audioLanguage)
            }
            if (match != null && !match.isSelected) playerManager.selectAudioTrack(match)
        }
        // The flag is set even when the record holds no subtitle preference, so later track
        // changes never reapply it.
        if (!pendingPreferredSubtitleApplied) {
            pendingPreferredSubtitleApplied = true
            when {
                saved.subtitlesDisabled -> playerManager.disableSubtitles()
                saved.subtitleTrackId != null -> {
                    // The saved id may hold either a track label or an id, matching how
                    // saveCurrentProgress stores it.
                    val match = subtitleOpts.firstOrNull { it.label == saved.subtitleTrackId || it.id == saved.subtitleTrackId }
                    if (match != null && !match.isSelected) playerManager.selectSubtitleTrack(match)
                }
            }
        }
    }

    private fun startPositionTicker() {
        positionTickerJob?.cancel()
        positionTickerJob = viewModelScope.launch {
            var tickCount = 0
            // Loops until the job is cancelled by onCleared or with viewModelScope.
            while (true) {
                delay(500L)
                _uiState.update {
                    it.copy(
                        currentPositionMs = player.currentPosition.coerceAtLeast(0L),
                        durationMs = player.duration.takeIf { d -> d > 0L } ?: it.durationMs,
                    )
                }
                // 20 ticks of 500 ms make a periodic save about every 10 seconds, only while
                // playing.
                if (++tickCount >= 20) {
                    tickCount = 0
                    if (player.isPlaying) saveCurrentProgress()
                }
            }
        }
    }

    fun confirmResumeFromSaved() {
        _uiState.update { it.copy(resumePromptPositionMs = null) }
        player.play()
    }

    fun restartFromBeginning() {
        _uiState.update { it.copy(resumePromptPositionMs = null) }
        player.seekTo(0L)
        player.play()
    }

    /** Toggles play/pause and briefly shows the mini OSD. */
    fun togglePlayPauseWithMiniOsd() {
        if (player.isPlaying) {
            player.pause()
            showMiniOsd("Пауза")
        } else {
            player.play()
            showMiniOsd("Воспроизведение")
        }
    }

    fun handleProgressiveSeek(direction: Int) {
        // The controller turns the key direction and the press time into a step size and its
        // label.
        val result = progressiveSeekController.onSeekKey(direction, System.currentTimeMillis())
        val duration = player.duration.takeIf { it > 0L } ?: _uiState.value.durationMs
        // Clamps to the known duration: at 5000 ms a step of -10000 lands on 0. With the duration
        // unknown, only the lower bound applies.
        val target = if (duration > 0L) {
            (player.currentPosition + result.stepDeltaMs).coerceIn(0L, duration)
        } else {
            (player.currentPosition + result.stepDeltaMs).coerceAtLeast(0L)
        }
        player.seekTo(target)
        // Position is written at once so the UI shows the target before the next tick.
        _uiState.update { it.copy(currentPositionMs = target, seekOsdLabel = result.stepLabel) }
        // Repeated presses restart the 1.4 s timer, so the label stays visible while seeking
        // continues.
        seekOsdHideJob?.cancel()
        seekOsdHideJob = viewModelScope.launch {
            delay(1_400L)
            _uiState.update { it.copy(seekOsdLabel = null) }
        }
    }

    fun seekToPosition(positionMs: Long) {
        val duration = player.duration.takeIf { it > 0L } ?: _uiState.value.durationMs
        val target = if (duration > 0L) positionMs.coerceIn(0L, duration) else positionMs.coerceAtLeast(0L)
        player.seekTo(target)
        _uiState.update { it.copy(currentPositionMs = target) }
        resetOverlayAutoHide()
    }

    fun showOverlay() {
        // Showing the overlay also closes any open sheet.
        _uiState.update { it.copy(isOverlayVisible = true, activeSheet = ActivePlayerSheet.NONE) }
        resetOverlayAutoHide()
    }

    fun hideOverlay() {
        overlayHideJob?.cancel()
        _uiState.update { it.copy(isOverlayVisible = false, activeSheet = ActivePlayerSheet.NONE) }
    }

    fun openTrackSheet() {
        // Opening a sheet cancels auto-hide; the sheet stays until closeActiveSheet or another
        // sheet call.
        overlayHideJob?.cancel()
        _uiState.update { it.copy(isOverlayVisible = false, activeSheet = ActivePlayerSheet.TRACKS) }
    }

    fun openSettingsSheet() {
        overlayHideJob?.cancel()
        _uiState.update { it.copy(isOverlayVisible = false, activeSheet = ActivePlayerSheet.SETTINGS) }
    }

    fun closeActiveSheet() {
        // Closing a sheet leaves the overlay hidden.
        _uiState.update { it.copy(activeSheet = ActivePlayerSheet.NONE) }
    }

    fun resetOverlayAutoHide() {
        // Arms auto-hide only for a visible overlay with no sheet; in every other case an existing
        // hide job is left untouched.
        if (_uiState.value.isOverlayVisible && _uiState.value.activeSheet == ActivePlayerSheet.NONE) {
            overlayHideJob?.cancel()
            overlayHideJob = viewModelScope.launch {
                delay(4_500L)
                _uiState.update { it.copy(isOverlayVisible = false) }
            }
        }
    }

    fun selectAudioTrack(option: AudioTrackOption) {
        playerManager.selectAudioTrack(option)
        // Passes the chosen language and label, because the UI state still lists the old selection
        // until onTracksChanged runs.
        saveCurrentProgress(overrideAudioLang = option.language, overrideAudioLabel = option.label)
    }

    fun selectSubtitleTrack(option: SubtitleTrackOption) {
        playerManager.selectSubtitleTrack(option)
        // Set immediately; the next onTracksChanged recomputes it from the player.
        _uiState.update { it.copy(subtitlesDisabled = false) }
        saveCurrentProgress(
            overrideSubtitleId = option.label ?: option.id,
            overrideSubtitlesDisabled = false,
        )
    }

    fun disableSubtitles() {
        playerManager.disableSubtitles()
        // Clearing cues removes the last caption from screen right away.
        _uiState.update { it.copy(subtitlesDisabled = true, cues = emptyList()) }
        saveCurrentProgress(overrideSubtitlesDisabled = true)
    }

    fun cycleAspectMode() {
        val next = _uiState.value.aspectMode.next()
        _uiState.update { it.copy(aspectMode = next) }
        showMiniOsd("Масштаб: ${next.label}")
        saveCurrentProgress(overrideAspect = next)
        resetOverlayAutoHide()
    }

    fun setPlaybackSpeed(speed: Float) {
        playerManager.setPlaybackSpeed(speed)
        // The speed is kept in the UI state only and is not part of the saved record.
        _uiState.update { it.copy(playbackSpeed = speed) }
        resetOverlayAutoHide()
    }

    fun adjustSubtitleOffset(deltaMs: Long, resetToZero: Boolean = false) {
        // With resetToZero the delta is ignored.
        val newOffset = if (resetToZero) 0L else _uiState.value.subtitleOffsetMs + deltaMs
        playerManager.subtitleOffsetUs = newOffset * 1_000L
        _uiState.update { it.copy(subtitleOffsetMs = newOffset) }
        saveCurrentProgress(overrideSubOffset = newOffset)
    }

    fun updateSettings(transform: (PlayerSettings) -> PlayerSettings) {
        // No direct state change here; the new settings come back through the settingsFlow
        // collector in init.
        viewModelScope.launch { historyStore.updateSettings(transform) }
    }

    private fun showMiniOsd(message: String) {
        _uiState.update { it.copy(miniOsdMessage = message) }
        scheduleMiniOsdHide()
    }

    /**
     * Shared by showMiniOsd and the Dolby Vision fallback; a new message restarts the 2 s timer.
     */
    private fun scheduleMiniOsdHide() {
        miniOsdHideJob?.cancel()
        miniOsdHideJob = viewModelScope.launch {
            delay(2_000L)
            _uiState.update { it.copy(miniOsdMessage = null) }
        }
    }

    /**
     * The override parameters carry values the UI state does not reflect yet; any left null fall
     * back to the current state.
     */
    fun saveCurrentProgress(
        overrideAudioLang: String? = null,
        overrideAudioLabel: String? = null,
        overrideSubtitleId: String? = null,
        overrideSubtitlesDisabled: Boolean? = null,
        overrideSubOffset: Long? = null,
        overrideAspect: AspectMode? = null,
    ) {
        val pos = player.currentPosition.coerceAtLeast(0L)
        val dur = player.duration.takeIf { it > 0L } ?: _uiState.value.durationMs
        // Nothing is saved when neither a duration nor a position is known.
        if (dur <= 0L && pos <= 0L) return
        val current = _uiState.value
        val activeAudio = current.audioTracks.firstOrNull { it.isSelected }
        val activeSub = current.subtitleTracks.firstOrNull { it.isSelected }
        val record = PlaybackRecord(
            fileKey = fileKey, path = path, contentUri = contentUri, title = title,
            formatBadge = formatBadge, sizeBytes = sizeBytes, positionMs = pos, durationMs = dur,
            updatedAtMs = System.currentTimeMillis(),
            audioLanguage = overrideAudioLang ?: activeAudio?.language,
            audioLabel = if (overrideAudioLang != null) overrideAudioLabel else activeAudio?.label,
            subtitleTrackId = when {
                // Disabling subtitles takes precedence over any track id, so no track is stored.
                overrideSubtitlesDisabled == true -> null
                overrideSubtitleId != null -> overrideSubtitleId
                else -> activeSub?.label ?: activeSub?.id
            },
            subtitlesDisabled = overrideSubtitlesDisabled ?: current.subtitlesDisabled,
            subtitleOffsetMs = overrideSubOffset ?: current.subtitleOffsetMs,
            aspectMode = (overrideAspect ?: current.aspectMode).name,
        )
        // Not in viewModelScope: a save made on leaving (back, onCleared) must outlive the ViewModel.
        @OptIn(DelicateCoroutinesApi::class)
        GlobalScope.launch(Dispatchers.Main.immediate) { historyStore.saveRecord(record) }
    }

    override fun onCleared() {
        // Jobs are cancelled first so the ticker and hide timers cannot touch the player after
        // release.
        positionTickerJob?.cancel(); overlayHideJob?.cancel()
        seekOsdHideJob?.cancel(); miniOsdHideJob?.cancel()
        // Saved before removing the listener and releasing, since it reads the player's position
        // and duration.
        saveCurrentProgress()
        player.removeListener(playerListener)
        playerManager.release()
        super.onCleared()
    }

    /**
     * Captures the constructor arguments; create ignores modelClass and casts the new
     * PlaybackViewModel to the requested type without checking it.
     */
    class Factory(
        private val appContext: Context,
        private val title: String,
        private val path: String,
        private val contentUri: String?,
        private val formatBadge: String,
        private val sizeBytes: Long,
        private val historyStore: PlaybackHistoryStore,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            PlaybackViewModel(appContext, title, path, contentUri, formatBadge, sizeBytes, historyStore) as T
    }
}
