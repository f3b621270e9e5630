/*
 * Two choices for center-key handling, each with a Russian display label.
 */
package net.cydadex.tvmovieplayer.data.model

enum class CenterKeyBehavior(val label: String) {
    TOGGLE_PAUSE_MINI_OSD("Пауза + мини-индикатор"),
    SHOW_FULL_OVERLAY("Открыть полный оверлей"),
}
