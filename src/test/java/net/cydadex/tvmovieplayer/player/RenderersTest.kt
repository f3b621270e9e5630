/*
 * Checks the renderer list PlayerManager's player is built with and what NextRenderersFactory
 * produces under each extension mode. It then checks that the factory's decoderMode switch changes
 * what an already-built MediaCodec renderer reports it can play. Renderers are told apart by
 * ModeAwareRenderer.isFfmpeg, and their order is asserted because the extension mode decides which
 * kind comes first.
 */
package net.cydadex.tvmovieplayer.player

import android.os.Handler
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.RendererCapabilities
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.video.VideoRendererEventListener
import io.github.dordatec.nextlib.media3ext.ffdecoder.DecoderMode
import io.github.dordatec.nextlib.media3ext.ffdecoder.ModeAwareRenderer
import io.github.dordatec.nextlib.media3ext.ffdecoder.NextRenderersFactory
import net.cydadex.tvmovieplayer.app
import net.cydadex.tvmovieplayer.data.model.PlayerSettings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The renderers that PlayerManager plays through (job 6). */
@RunWith(RobolectricTestRunner::class)
class RenderersTest {
    /**
     * 16-bit stereo PCM at 44.1 kHz, which the MediaCodec audio renderer reports as handled while
     * nothing disables it.
     */
    private val pcm = Format.Builder()
        .setSampleMimeType(MimeTypes.AUDIO_RAW).setPcmEncoding(C.ENCODING_PCM_16BIT)
        .setChannelCount(2).setSampleRate(44_100).build()

    /**
     * Lists isFfmpeg for one track type's renderers in list order; the cast throws for any
     * matching renderer that is not a ModeAwareRenderer, so only audio and video are asked.
     */
    private fun kinds(renderers: List<Renderer>, trackType: Int) =
        renderers.filter { it.trackType == trackType }.map { (it as ModeAwareRenderer).isFfmpeg }

    /**
     * The listener and output arguments do nothing; only the created renderers are inspected.
     */
    private fun build(factory: NextRenderersFactory): List<Renderer> = factory.createRenderers(
        Handler(Looper.getMainLooper()),
        object : VideoRendererEventListener {},
        object : AudioRendererEventListener {},
        { },
        { },
    ).toList()

    @Test
    fun playerHoldsMediaCodecThenFfmpegRenderersOfBothKinds() {
        val manager = PlayerManager(app, PlayerSettings())
        val renderers = (0 until manager.player.rendererCount).map { manager.player.getRenderer(it) }
        // [false, true] means MediaCodec first and FFmpeg second.
        assertEquals(listOf(false, true), kinds(renderers, C.TRACK_TYPE_AUDIO))
        assertEquals(listOf(false, true), kinds(renderers, C.TRACK_TYPE_VIDEO))
        assertEquals(1, renderers.count { it is OffsetTextRenderer })
        manager.release()

        // The cast is needed because setExtensionRendererMode is declared on
        // DefaultRenderersFactory and returns that type.
        val prefer = NextRenderersFactory(app).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
        assertEquals(listOf(true, false), kinds(build(prefer as NextRenderersFactory), C.TRACK_TYPE_AUDIO))
        val off = NextRenderersFactory(app)
        // A factory left in its default mode builds only the MediaCodec video renderer.
        assertEquals(listOf(false), kinds(build(off), C.TRACK_TYPE_VIDEO))
    }

    @Test
    fun decoderModeDisablesTheOtherKindAtTheNextSelection() {
        val factory = NextRenderersFactory(app)
        // Mode ON makes both kinds exist, so a MediaCodec audio renderer can be picked.
        factory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
        val mediaCodecAudio = build(factory).first { it.trackType == C.TRACK_TYPE_AUDIO && !(it as ModeAwareRenderer).isFfmpeg }
        // A lambda, so each call asks the same renderer again after decoderMode changes without
        // building new renderers.
        val support = { RendererCapabilities.getFormatSupport(mediaCodecAudio.capabilities.supportsFormat(pcm)) }
        assertEquals(C.FORMAT_HANDLED, support())
        factory.decoderMode = DecoderMode.FFMPEG
        // Under FFMPEG the MediaCodec renderer reports the type unsupported; switching back to
        // MEDIACODEC restores handled.
        assertEquals(C.FORMAT_UNSUPPORTED_TYPE, support())
        factory.decoderMode = DecoderMode.MEDIACODEC
        assertEquals(C.FORMAT_HANDLED, support())
    }
}
