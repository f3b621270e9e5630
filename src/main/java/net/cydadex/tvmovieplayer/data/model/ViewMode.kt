/*
 * Two display modes with labels; toggled switches between GRID and LIST.
 */
package net.cydadex.tvmovieplayer.data.model

/**
 * Режим отображения списка видео.
 */
enum class ViewMode(val label: String) {
    GRID("Сетка"),
    LIST("Список");

    fun toggled(): ViewMode = if (this == GRID) LIST else GRID
}
