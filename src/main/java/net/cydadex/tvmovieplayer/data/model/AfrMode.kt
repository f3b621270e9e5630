package net.cydadex.tvmovieplayer.data.model

/**
 * Поведение Auto Frame Rate.
 */
enum class AfrMode(val label: String) {
    /**
     * Declaration order fixes ordinal(), so reordering constants changes ordinal values.
     */
    ONLY_IF_SEAMLESS("Авто (Seamless)"),
    OFF("Выкл"),
}
