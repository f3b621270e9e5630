/*
 * Reports a wrapped renderer's capabilities, but gates format support on the owning
 * ModeAwareRenderer: name, track type and adaptation support come from the delegate's capabilities
 * read once at construction, while supportsFormat consults isEnabled() on every call.
 */
package io.github.dordatec.nextlib.media3ext.ffdecoder

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.RendererCapabilities

/**
 * Wraps a real renderer's capabilities. When the owning [ModeAwareRenderer] is disabled,
 * [supportsFormat] returns `FORMAT_UNSUPPORTED_TYPE` so ExoPlayer never
 * selects this renderer.
 */
@UnstableApi
class ModeAwareCapabilities(
    private val delegate: Renderer,
    private val modeAwareRenderer: ModeAwareRenderer,
) : RendererCapabilities {

    private val delegateCapabilities: RendererCapabilities = delegate.capabilities

    override fun getName(): String = delegateCapabilities.name

    override fun getTrackType(): Int = delegateCapabilities.trackType

    override fun supportsFormat(format: Format): Int {
        // Checked per call, so a change in enabled state takes effect on the next format query
        // without rebuilding this object.
        if (!modeAwareRenderer.isEnabled()) {
            return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE)
        }
        return delegate.capabilities.supportsFormat(format)
    }

    @Suppress("DEPRECATION")
    override fun supportsMixedMimeTypeAdaptation(): Int =
        delegateCapabilities.supportsMixedMimeTypeAdaptation()
}
