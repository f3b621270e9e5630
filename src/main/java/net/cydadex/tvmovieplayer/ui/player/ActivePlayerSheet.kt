/*
 * Lists which player sheet is open, with NONE meaning no sheet is shown.
 */
package net.cydadex.tvmovieplayer.ui.player

enum class ActivePlayerSheet {
    NONE,
    TRACKS,
    SETTINGS,
}
