/*
 * Holds navigation route patterns and the builders that fill them; each builder URI-encodes its
 * text arguments so characters such as '&', '?' or '/' in names and paths cannot break the query
 * string.
 */
package net.cydadex.tvmovieplayer

import android.net.Uri

internal object Routes {
    const val SPLASH = "splash"
    const val DRIVES = "drives"
    const val PERMISSION = "permission"
    const val BROWSER = "browser?name={name}&root={root}"
    const val PLAYER = "player?title={title}&path={path}&uri={uri}&format={format}&size={size}"

    fun browser(name: String, rootPath: String): String =
        "browser?name=${Uri.encode(name)}&root=${Uri.encode(rootPath)}"

    fun player(
        title: String,
        path: String,
        contentUri: String?,
        formatBadge: String,
        sizeBytes: Long,
    ): String =
        "player?title=${Uri.encode(title)}&path=${Uri.encode(path)}" +
            "&uri=${Uri.encode(contentUri.orEmpty())}" +
            "&format=${Uri.encode(formatBadge)}&size=$sizeBytes"
}
