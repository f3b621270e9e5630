/*
 * Opaque ARGB colors (every value has FF alpha) for the dark TV look. NbknTvTheme maps most of
 * them into its color scheme; TvSurfaceElevated, TvDolbyBadgeBg and TvHdrGold are not mapped
 * there, so they are reached only through these constants.
 */
package net.cydadex.tvmovieplayer.ui.theme

import androidx.compose.ui.graphics.Color

// Dark green palette. Light text on dark surfaces; the green accent carries focus.
val TvBackground = Color(0xFF0B0F0D)
val TvSurface = Color(0xFF141A17)
val TvSurfaceElevated = Color(0xFF1D2622)
val TvSurfaceVariant = Color(0xFF222C27)
val TvOutline = Color(0xFF3A4A42)
val TvOnSurface = Color(0xFFE8F0EB)
val TvOnSurfaceVariant = Color(0xFFA8B8AF)
val TvGreenPrimary = Color(0xFF3DDC84)
val TvGreenOnPrimary = Color(0xFF00210F)
val TvGreenContainer = Color(0xFF0F3D24)
val TvBrandBlue = Color(0xFF4F46E5)
val TvDolbyBadgeBg = Color(0xFF10261A)
val TvHdrGold = Color(0xFFF5C542)
val TvError = Color(0xFFFF6B6B)
val TvErrorContainer = Color(0xFF3B1214)
