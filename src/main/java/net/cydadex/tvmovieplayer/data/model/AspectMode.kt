/*
 * Picture scaling modes with display labels; next() cycles FIT, FILL, ZOOM, then FIT again.
 */
package net.cydadex.tvmovieplayer.data.model

enum class AspectMode(val label: String) {
    FIT("По размеру"),
    FILL("Заполнить"),
    ZOOM("Увеличить");

    fun next(): AspectMode = when (this) {
        FIT -> FILL
        FILL -> ZOOM
        ZOOM -> FIT
    }
}
