/*
 * Pairs the label a breadcrumb displays with the path it stands for.
 */
package net.cydadex.tvmovieplayer.ui.components

data class BreadcrumbSegment(val label: String, val path: String)
