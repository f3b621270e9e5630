/*
 * Two audio output choices, each paired with a Russian display label.
 */
package net.cydadex.tvmovieplayer.data.model

enum class AudioOutputMode(val label: String) {
    AUTO_PASSTHROUGH("Авто (Passthrough / Offload)"),
    FORCE_PCM_STEREO("Принудительно PCM (Stereo)"),
}
