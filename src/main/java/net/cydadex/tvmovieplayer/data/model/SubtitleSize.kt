/*
 * Three subtitle text sizes, each with an sp value and a label.
 */
package net.cydadex.tvmovieplayer.data.model

/**
 * Размер текста субтитров.
 */
enum class SubtitleSize(val sp: Float, val label: String) {
    SMALL(18f, "Малый"),
    MEDIUM(24f, "Средний"),
    LARGE(32f, "Крупный")
}
