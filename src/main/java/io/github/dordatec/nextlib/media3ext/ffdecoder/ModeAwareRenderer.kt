/*
 * Wraps one renderer so that the factory's current decoder mode can hide it from track selection.
 * Every other call passes straight through to the wrapped renderer by delegation.
 */
package io.github.dordatec.nextlib.media3ext.ffdecoder

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.RendererCapabilities

/**
 * Wraps an audio or video renderer of a [NextRenderersFactory]. Its capabilities report every
 * format unsupported while the factory's [DecoderMode] does not enable this kind of renderer.
 */
@UnstableApi
class ModeAwareRenderer(
    private val delegate: Renderer,
    /** Whether [delegate] decodes through FFmpeg rather than MediaCodec. */
    val isFfmpeg: Boolean,
    private val factory: NextRenderersFactory,
) : Renderer by delegate {

    private val modeAwareCapabilities = ModeAwareCapabilities(delegate, this)

    /**
     * Asked anew on each call, so a change to the factory's mode takes effect without rebuilding
     * any renderer.
     */
    fun isEnabled(): Boolean = factory.decoderMode.enables(isFfmpeg)

    override fun getCapabilities(): RendererCapabilities = modeAwareCapabilities
}
