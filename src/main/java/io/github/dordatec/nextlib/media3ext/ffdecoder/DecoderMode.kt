package io.github.dordatec.nextlib.media3ext.ffdecoder

/** Which decoders the renderers of a [NextRenderersFactory] may use. */
enum class DecoderMode {
    /** FFmpeg and the device's MediaCodec decoders alike. */
    AUTO,

    /** FFmpeg decoders only. */
    FFMPEG,

    /** The device's MediaCodec decoders only. */
    MEDIACODEC,
}
