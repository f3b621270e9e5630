/*
 * Builds one ExoPlayer and its MediaSession from the initial settings. Renderers come from
 * NextRenderersFactory, and each text renderer is wrapped so it reads the live subtitleOffsetUs.
 * Callers load a file with prepareMedia and may call applySettings again at any time. Track lists
 * and badges are read from Tracks snapshots. Manual track choices go through the player's
 * TrackSelectionParameters, while channel, offload and tunneling limits go through the shared
 * DefaultTrackSelector. After a decoder error, tryDolbyVisionFallback can retry once per item on a
 * non-Dolby Vision video track, and release frees the session and then the player.
 */
package net.cydadex.tvmovieplayer.player

import android.content.Context
import android.net.Uri
import android.os.Handler
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.metadata.MetadataOutput
import androidx.media3.exoplayer.text.TextOutput
import androidx.media3.exoplayer.text.TextRenderer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.video.VideoRendererEventListener
import androidx.media3.session.MediaSession
import io.github.dordatec.nextlib.media3ext.ffdecoder.NextRenderersFactory
import java.io.File
import java.util.Locale
import net.cydadex.tvmovieplayer.data.model.AfrMode
import net.cydadex.tvmovieplayer.data.model.AudioOutputMode
import net.cydadex.tvmovieplayer.data.model.PlayerSettings
import net.cydadex.tvmovieplayer.data.model.SubtitleFile

class PlayerManager(
    context: Context,
    initialSettings: PlayerSettings,
) {

    private val appContext = context.applicationContext
    /**
     * Overwritten by every applySettings call; only the forced-PCM check inside applySettings
     * reads it.
     */
    private var currentAudioOutputMode: AudioOutputMode = initialSettings.resolvedAudioOutputMode()
    /**
     * Limits tryDolbyVisionFallback to one retry per media item; prepareMedia clears it.
     */
    private var dolbyVisionFallbackAttempted: Boolean = false

    /**
     * Shared by the builder and applySettings, which edits its parameters directly rather than
     * through the player.
     */
    private val trackSelector = DefaultTrackSelector(appContext)

    /**
     * ExoPlayer calls createRenderers while the player is being built; the factory delegates to
     * NextRenderersFactory and only swaps out the text renderers.
     */
    private val customRenderersFactory = object : RenderersFactory {
        override fun createRenderers(
            eventHandler: Handler,
            videoRendererEventListener: VideoRendererEventListener,
            audioRendererEventListener: AudioRendererEventListener,
            textRendererOutput: TextOutput,
            metadataRendererOutput: MetadataOutput,
        ): Array<Renderer> {
            // A fresh base factory is made on each call, with extension renderers enabled.
            val baseFactory =
                NextRenderersFactory(appContext)
                    .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
            val renderers = baseFactory.createRenderers(
                eventHandler,
                videoRendererEventListener,
                audioRendererEventListener,
                textRendererOutput,
                metadataRendererOutput,
            )
            // Text renderers are wrapped so the user-adjustable subtitle offset is applied.
            return renderers.map { renderer ->
                if (renderer is TextRenderer) OffsetTextRenderer(renderer) { subtitleOffsetUs }
                else renderer
            }.toTypedArray()
        }
    }

    /**
     * Properties initialize in declaration order, so trackSelector and customRenderersFactory must
     * stay above this line, because buildExoPlayer uses both.
     */
    val player: ExoPlayer = buildExoPlayer(initialSettings)

    /**
     * The session wraps the same player instance, so transport commands from the session act on
     * this player.
     */
    val mediaSession: MediaSession = MediaSession.Builder(appContext, player).build()

    private fun buildExoPlayer(settings: PlayerSettings): ExoPlayer {
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build()

        // The true flag lets ExoPlayer manage audio focus with these attributes. Noisy-audio
        // handling pauses playback when output becomes noisy, for example when headphones are
        // unplugged. seekBack and seekForward move by 10 s.
        val player = ExoPlayer.Builder(appContext, customRenderersFactory)
            .setTrackSelector(trackSelector)
            .setAudioAttributes(audioAttributes, true)
            .setHandleAudioBecomingNoisy(true)
            .setSeekBackIncrementMs(10_000L)
            .setSeekForwardIncrementMs(10_000L)
            .build()

        // Settings are applied before any media is loaded; this also records
        // currentAudioOutputMode.
        applySettings(player, settings)
        return player
    }

    fun applySettings(settings: PlayerSettings) {
        applySettings(player, settings)
    }

    /**
     * Takes the player as a parameter because buildExoPlayer calls it before the player property
     * has been assigned.
     */
    private fun applySettings(exo: ExoPlayer, settings: PlayerSettings) {
        currentAudioOutputMode = settings.resolvedAudioOutputMode()
        // As an expression, this when must cover every AfrMode; each mode maps to the matching
        // frame-rate strategy.
        val strategy = when (settings.resolvedAfrMode()) {
            AfrMode.OFF -> C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF
            AfrMode.ONLY_IF_SEAMLESS -> C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_ONLY_IF_SEAMLESS
        }
        exo.videoChangeFrameRateStrategy = strategy

        // buildUponParameters starts from the selector's current values, so anything not set here
        // keeps its earlier value.
        val paramsBuilder = trackSelector.buildUponParameters()
            .setTunnelingEnabled(settings.tunnelingEnabled)

        // Forced stereo PCM caps selection at two channels and turns audio offload off.
        if (currentAudioOutputMode == AudioOutputMode.FORCE_PCM_STEREO) {
            paramsBuilder
                .setMaxAudioChannelCount(2)
                .setAudioOffloadPreferences(
                    TrackSelectionParameters.AudioOffloadPreferences.Builder()
                        .setAudioOffloadMode(TrackSelectionParameters.AudioOffloadPreferences.AUDIO_OFFLOAD_MODE_DISABLED)
                        .build(),
                )
        } else {
            // This branch must reset both values; otherwise a cap left by an earlier forced-PCM
            // call would stay in the selector.
            paramsBuilder
                .setMaxAudioChannelCount(Int.MAX_VALUE)
                .setAudioOffloadPreferences(
                    TrackSelectionParameters.AudioOffloadPreferences.Builder()
                        .setAudioOffloadMode(TrackSelectionParameters.AudioOffloadPreferences.AUDIO_OFFLOAD_MODE_ENABLED)
                        .build(),
                )
        }
        // The selector re-evaluates tracks for the current item with the new parameters.
        trackSelector.setParameters(paramsBuilder)
    }

    @Volatile
    var subtitleOffsetUs: Long = 0L

    fun prepareMedia(
        title: String,
        path: String,
        contentUri: String?,
        externalSubtitles: List<SubtitleFile>,
        startPositionMs: Long,
        playWhenReady: Boolean,
    ) {
        // Each new item gets its own Dolby Vision retry.
        dolbyVisionFallbackAttempted = false
        // A content URI string wins; path is used only when contentUri is null.
        val uri = contentUri?.let(Uri::parse) ?: Uri.fromFile(File(path))
        // Each label is set to the subtitle's file name, which extractTrackOptions later matches
        // to flag the track as external.
        val subtitleConfigs = externalSubtitles.map { subtitle ->
            MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(File(subtitle.path)))
                .setMimeType(subtitle.mimeType)
                .setLanguage(subtitle.language)
                .setLabel(subtitle.fileName)
                .build()
        }

        // A negative start position is clamped to 0. setMediaItem replaces whatever item was
        // loaded before.
        player.setMediaItem(
            MediaItem.Builder()
                .setUri(uri)
                .setMediaMetadata(MediaMetadata.Builder().setTitle(title).build())
                .setSubtitleConfigurations(subtitleConfigs)
                .build(),
            startPositionMs.coerceAtLeast(0L),
        )
        // playWhenReady is set before prepare, so playback starts as soon as the item is ready.
        player.playWhenReady = playWhenReady
        player.prepare()
    }

    /**
     * Returns true only after starting a retry. That needs all of these: no earlier attempt on
     * this item, a decoder init, decoding or unsupported-format error, a selected Dolby Vision
     * video track, and another supported video track to switch to.
     */
    fun tryDolbyVisionFallback(error: PlaybackException): Boolean {
        if (dolbyVisionFallbackAttempted) return false
        val isDecoderFailure =
            error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ||
                error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED ||
                error.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED
        if (!isDecoderFailure) return false

        val videoGroups = player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }
        // Only a selected track with the Dolby Vision MIME type counts; an unselected Dolby Vision
        // track does not trigger the fallback.
        val hasDolbyVisionSelected = videoGroups.any { group ->
            (0 until group.length).any { idx ->
                group.isTrackSelected(idx) &&
                    group.getTrackFormat(idx).sampleMimeType == MimeTypes.VIDEO_DOLBY_VISION
            }
        }
        if (!hasDolbyVisionSelected) return false

        // Takes the first supported non-Dolby Vision track, in group order.
        for (group in videoGroups) {
            for (idx in 0 until group.length) {
                val fmt = group.getTrackFormat(idx)
                if (fmt.sampleMimeType == MimeTypes.VIDEO_DOLBY_VISION || !group.isTrackSupported(idx)) {
                    continue
                }
                // The flag is set before retrying, so a second decoder error on this item returns
                // false instead of looping.
                dolbyVisionFallbackAttempted = true
                val resumePos = player.currentPosition.coerceAtLeast(0L)
                // setOverrideForType replaces any existing video override and pins this exact
                // track.
                player.trackSelectionParameters = player.trackSelectionParameters
                    .buildUpon()
                    .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, idx))
                    .build()
                // After an error the player is idle, so it seeks back to the saved position and
                // prepares again. Playback then resumes, because playWhenReady is set to true.
                player.seekTo(resumePos)
                player.prepare()
                player.playWhenReady = true
                return true
            }
        }
        // Reached when every other video track is Dolby Vision or unsupported; the flag stays
        // false.
        return false
    }

    /**
     * Re-enables audio in case it was disabled, then pins the chosen track. With one override per
     * type, this replaces any earlier audio choice.
     */
    fun selectAudioTrack(option: AudioTrackOption) {
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
            .setOverrideForType(TrackSelectionOverride(option.group, option.trackIndex))
            .build()
    }

    /**
     * Clears the disabled state that disableSubtitles sets; while the text type is disabled, no
     * text track is selected whatever the override says.
     */
    fun selectSubtitleTrack(option: SubtitleTrackOption) {
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            .setOverrideForType(TrackSelectionOverride(option.group, option.trackIndex))
            .build()
    }

    /**
     * The override is cleared first, so a later selectSubtitleTrack starts from a clean state.
     */
    fun disableSubtitles() {
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            .build()
    }

    /**
     * Lists every audio and text track, supported or not, in group order; other track types are
     * skipped. A subtitle counts as external when its label equals one of the given file names,
     * which matches the labels prepareMedia sets.
     */
    fun extractTrackOptions(
        tracks: Tracks,
        externalSubtitleFileNames: Set<String>,
    ): Pair<List<AudioTrackOption>, List<SubtitleTrackOption>> {
        val audioOptions = mutableListOf<AudioTrackOption>()
        val subtitleOptions = mutableListOf<SubtitleTrackOption>()

        tracks.groups.forEach { group: Tracks.Group ->
            when (group.type) {
                C.TRACK_TYPE_AUDIO -> {
                    repeat(group.length) { idx ->
                        val format = group.getTrackFormat(idx)
                        // Codes are upper-cased with Locale.ROOT, and a missing or undetermined
                        // code becomes UND: "en" gives "EN", and null or "und" gives "UND".
                        val lang = format.language?.uppercase(Locale.ROOT)?.takeIf { it != "UND" } ?: "UND"
                        audioOptions += AudioTrackOption(
                            group = group.mediaTrackGroup,
                            trackIndex = idx,
                            id = format.id,
                            language = lang,
                            label = format.label,
                            codecBadge = CodecLabelFormatter.formatAudioFormatBadge(format),
                            bitrateLabel = CodecLabelFormatter.formatBitrate(format.bitrate),
                            isSelected = group.isTrackSelected(idx),
                            isSupported = group.isTrackSupported(idx),
                        )
                    }
                }

                C.TRACK_TYPE_TEXT -> {
                    repeat(group.length) { idx ->
                        val format = group.getTrackFormat(idx)
                        val lang = format.language?.uppercase(Locale.ROOT)?.takeIf { it != "UND" } ?: "UND"
                        // A null label never counts as external.
                        val isExternal = format.label != null && format.label in externalSubtitleFileNames
                        subtitleOptions += SubtitleTrackOption(
                            group = group.mediaTrackGroup,
                            trackIndex = idx,
                            id = format.id,
                            language = lang,
                            label = format.label,
                            formatBadge = CodecLabelFormatter.formatSubtitleType(format.sampleMimeType, format.codecs),
                            isExternal = isExternal,
                            isSelected = group.isTrackSelected(idx),
                        )
                    }
                }
            }
        }

        return audioOptions to subtitleOptions
    }

    /**
     * Returns the badge of the first selected video track, leaving through a non-local return from
     * the inline forEach and repeat. Returns null when there is no video track or none is
     * selected.
     */
    fun activeVideoBadge(tracks: Tracks): String? {
        tracks.groups.forEach { group: Tracks.Group ->
            if (group.type == C.TRACK_TYPE_VIDEO) {
                repeat(group.length) { idx ->
                    if (group.isTrackSelected(idx)) {
                        val format = group.getTrackFormat(idx)
                        return CodecLabelFormatter.formatVideoFormatBadge(format)
                    }
                }
            }
        }
        return null
    }

    /**
     * Same search as activeVideoBadge, but for audio tracks.
     */
    fun activeAudioBadge(tracks: Tracks): String? {
        tracks.groups.forEach { group: Tracks.Group ->
            if (group.type == C.TRACK_TYPE_AUDIO) {
                repeat(group.length) { idx ->
                    if (group.isTrackSelected(idx)) {
                        val format = group.getTrackFormat(idx)
                        return CodecLabelFormatter.formatAudioFormatBadge(format)
                    }
                }
            }
        }
        return null
    }

    fun setPlaybackSpeed(speed: Float) {
        // Speeds outside 0.5x to 2x are clamped: 3.0 becomes 2.0, and 0.25 becomes 0.5.
        player.setPlaybackSpeed(speed.coerceIn(0.5f, 2f))
    }

    /**
     * The session is released first, while the player it wraps is still alive.
     */
    fun release() {
        mediaSession.release()
        player.release()
    }
}
