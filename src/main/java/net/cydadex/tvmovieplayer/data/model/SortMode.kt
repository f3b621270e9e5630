/*
 * Library sort orders, each with a display label.
 */
package net.cydadex.tvmovieplayer.data.model

enum class SortMode(val label: String) {
    NAME_ASC("По имени"),
    DATE_DESC("По дате"),
    SIZE_DESC("По размеру");

    /**
     * Cycles through the three orders, wrapping from SIZE_DESC back to NAME_ASC.
     */
    fun next(): SortMode = when (this) {
        NAME_ASC -> DATE_DESC
        DATE_DESC -> SIZE_DESC
        SIZE_DESC -> NAME_ASC
    }
}
