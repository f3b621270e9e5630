package io.github.dordatec.nextlib.media3ext.ffdecoder

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo

/**
 * Whether this mode enables renderers of the given kind (FFmpeg or not).
 *
 * [DecoderMode.AUTO] enables both kinds.
 */
internal fun DecoderMode.enables(ffmpeg: Boolean): Boolean =
    this == DecoderMode.AUTO ||
        (this == DecoderMode.FFMPEG) == ffmpeg

/**
 * Decoder priority: hardware-accelerated (0), software-only (1), others (2).
 */
internal fun MediaCodecInfo.decoderPriority(): Int = when {
    // Hardware acceleration is checked first, so a codec flagged as both hardware-accelerated and
    // software-only still ranks 0.
    hardwareAccelerated -> 0
    softwareOnly -> 1
    else -> 2
}
