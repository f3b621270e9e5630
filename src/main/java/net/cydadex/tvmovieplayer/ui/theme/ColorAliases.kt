package net.cydadex.tvmovieplayer.ui.theme

// The same colours as Color.kt under the lower-case names that the player and drives screens
// import. A file of their own: each pair differs only in case and would clash on the JVM.
val tvBackground = TvBackground
val tvSurface = TvSurface
val tvSurfaceElevated = TvSurfaceElevated
val tvSurfaceVariant = TvSurfaceVariant
val tvOutline = TvOutline
val tvOnSurface = TvOnSurface
val tvOnSurfaceVariant = TvOnSurfaceVariant
val tvGreenPrimary = TvGreenPrimary
val tvGreenOnPrimary = TvGreenOnPrimary
val tvError = TvError
val tvErrorContainer = TvErrorContainer
