/*
 * Helpers that build a file key and turn byte counts and milliseconds into display text, formatted
 * with Locale.US.
 */
package net.cydadex.tvmovieplayer.data.model

import java.util.Locale

fun buildFileKey(path: String, sizeBytes: Long): String = "$path|$sizeBytes"

/**
 * Uses 1024 steps and the largest unit reaching 1: 1536 bytes gives "2 КБ", and zero or negative
 * gives "0 Б".
 */
fun formatFileSize(bytes: Long): String {
    if (bytes <= 0L) return "0 Б"
    val kb = bytes / 1024.0
    val mb = kb / 1024.0
    val gb = mb / 1024.0
    return when {
        gb >= 1.0 -> String.format(Locale.US, "%.1f ГБ", gb)
        mb >= 1.0 -> String.format(Locale.US, "%.0f МБ", mb)
        else -> String.format(Locale.US, "%.0f КБ", kb)
    }
}

/**
 * Omits hours under one hour and truncates leftover milliseconds: 3,725,000 ms gives "1:02:05",
 * and 65,000 ms gives "01:05".
 */
fun formatDuration(durationMs: Long): String {
    if (durationMs <= 0L) return "00:00"
    val totalSeconds = durationMs / 1000L
    val hours = totalSeconds / 3600L
    val minutes = (totalSeconds % 3600L) / 60L
    val seconds = totalSeconds % 60L
    return if (hours > 0L) {
        String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format(Locale.US, "%02d:%02d", minutes, seconds)
    }
}
