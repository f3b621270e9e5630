/*
 * Builds the player's renderers: the stock MediaCodec audio and video ones plus one FFmpeg
 * renderer of each kind. Each is wrapped so that the factory's mutable decoder mode can switch a
 * kind on or off later. The MediaCodec selector is replaced once, at construction. Each build
 * override lets the base class fill the list, then inserts the FFmpeg renderer and wraps only the
 * new range, so renderers from other builders stay untouched.
 */
package io.github.dordatec.nextlib.media3ext.ffdecoder

import android.content.Context
import android.os.Handler
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.VideoRendererEventListener
import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.FfmpegAudioRenderer
import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.FfmpegVideoRenderer

/**
 * Adds the FFmpeg audio and video renderers to the MediaCodec ones: after them with
 * EXTENSION_RENDERER_MODE_ON, before them with EXTENSION_RENDERER_MODE_PREFER. Audio and video
 * renderers are wrapped in [ModeAwareRenderer], so [decoderMode] decides which kind may be
 * selected. MediaCodec decoders are tried hardware first ([decoderPriority]).
 */
@UnstableApi
class NextRenderersFactory(context: Context) : DefaultRenderersFactory(context) {

    /** Read at every track selection, so a change applies to the next one. */
    @Volatile
    var decoderMode: DecoderMode = DecoderMode.AUTO

    init {
        // Keeps the default decoder list but reorders it; sortedBy is stable, so decoders of equal
        // priority keep their default order.
        setMediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
            MediaCodecSelector.DEFAULT
                .getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
                .sortedBy { it.decoderPriority() }
        }
    }

    override fun buildVideoRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        eventHandler: Handler,
        eventListener: VideoRendererEventListener,
        allowedVideoJoiningTimeMs: Long,
        out: ArrayList<Renderer>,
    ) {
        // Taken before the base class appends, so only this call's renderers get wrapped and none
        // that other builders already put in the list.
        val start = out.size
        super.buildVideoRenderers(
            context, extensionRendererMode, mediaCodecSelector, enableDecoderFallback,
            eventHandler, eventListener, allowedVideoJoiningTimeMs, out,
        )
        addFfmpeg(
            extensionRendererMode, start, out,
        ) { FfmpegVideoRenderer(allowedVideoJoiningTimeMs, eventHandler, eventListener, MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY) }
    }

    override fun buildAudioRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        audioSink: AudioSink,
        eventHandler: Handler,
        eventListener: AudioRendererEventListener,
        out: ArrayList<Renderer>,
    ) {
        val start = out.size
        super.buildAudioRenderers(
            context, extensionRendererMode, mediaCodecSelector, enableDecoderFallback,
            audioSink, eventHandler, eventListener, out,
        )
        addFfmpeg(extensionRendererMode, start, out) { FfmpegAudioRenderer(eventHandler, eventListener, audioSink) }
    }

    /** Places [ffmpeg] by the extension mode, then wraps every renderer added from [start] on. */
    private fun addFfmpeg(extensionRendererMode: Int, start: Int, out: ArrayList<Renderer>, ffmpeg: () -> Renderer) {
        // Any other mode, such as extensions off, adds no FFmpeg renderer but still wraps the
        // MediaCodec ones.
        when (extensionRendererMode) {
            EXTENSION_RENDERER_MODE_ON -> out.add(ffmpeg())
            // Inserting at start puts FFmpeg ahead of this call's MediaCodec renderers: with start
            // 2 and one MediaCodec renderer at 2, FFmpeg takes index 2 and MediaCodec moves to 3.
            EXTENSION_RENDERER_MODE_PREFER -> out.add(start, ffmpeg())
        }
        for (i in start until out.size) {
            val renderer = out[i]
            // The kind is read from the unwrapped renderer, which is why wrapping runs after
            // insertion; a renderer wrapped twice would count as MediaCodec.
            out[i] = ModeAwareRenderer(
                renderer,
                renderer is FfmpegAudioRenderer || renderer is FfmpegVideoRenderer,
                this,
            )
        }
    }
}
