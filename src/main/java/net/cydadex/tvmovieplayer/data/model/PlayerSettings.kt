/*
 * Holds player and library preferences as serializable strings and booleans, with resolver methods
 * that map each string to its enum or fall back to a fixed default. Because the names are stored
 * as plain strings, any unrecognized name still loads, and the enum is only chosen when a resolver
 * is called.
 */
package net.cydadex.tvmovieplayer.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PlayerSettings(
    val audioOutputMode: String = "AUTO_PASSTHROUGH",
    val afrMode: String = "ONLY_IF_SEAMLESS",
    val tunnelingEnabled: Boolean = false,
    val subtitleSize: String = "MEDIUM",
    val subtitleBackgroundEnabled: Boolean = true,
    val centerKeyBehavior: String = "TOGGLE_PAUSE_MINI_OSD",
    val defaultViewMode: String = "GRID",
    val defaultSortMode: String = "NAME_ASC",
    val useMediaStoreFallback: Boolean = false
) {
    /**
     * valueOf throws on any unmatched name, even a case mismatch such as "auto_passthrough";
     * runCatching returns the default instead, which matches the property's own default.
     */
    fun resolvedAudioOutputMode(): AudioOutputMode =
        runCatching { AudioOutputMode.valueOf(audioOutputMode) }.getOrDefault(AudioOutputMode.AUTO_PASSTHROUGH)

    fun resolvedAfrMode(): AfrMode =
        runCatching { AfrMode.valueOf(afrMode) }.getOrDefault(AfrMode.ONLY_IF_SEAMLESS)

    fun resolvedSubtitleSize(): SubtitleSize =
        runCatching { SubtitleSize.valueOf(subtitleSize) }.getOrDefault(SubtitleSize.MEDIUM)

    fun resolvedCenterKeyBehavior(): CenterKeyBehavior =
        runCatching { CenterKeyBehavior.valueOf(centerKeyBehavior) }.getOrDefault(CenterKeyBehavior.TOGGLE_PAUSE_MINI_OSD)

    fun resolvedViewMode(): ViewMode =
        runCatching { ViewMode.valueOf(defaultViewMode) }.getOrDefault(ViewMode.GRID)

    fun resolvedSortMode(): SortMode =
        runCatching { SortMode.valueOf(defaultSortMode) }.getOrDefault(SortMode.NAME_ASC)
}
