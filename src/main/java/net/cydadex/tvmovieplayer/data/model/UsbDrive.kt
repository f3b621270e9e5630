package net.cydadex.tvmovieplayer.data.model

/**
 * Представляет том USB-накопителя.
 *
 * @property id           Идентификатор тома.
 * @property name         Отображаемое имя тома.
 * @property rootPath     Абсолютный путь к корню накопителя.
 * @property totalBytes   Общая ёмкость в байтах
 * @property freeBytes    Доступное пространство в байтах
 * @property isMediaStoreFallback  true, если том получен через запасной путь MediaStore.
 */
data class UsbDrive(
    val id: String,
    val name: String,
    val rootPath: String,
    val totalBytes: Long,
    val freeBytes: Long,
    val isMediaStoreFallback: Boolean = false
)
