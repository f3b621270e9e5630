package net.cydadex.tvmovieplayer.data.model

/**
 * Дескриптор внешнего файла субтитров.
 *
 * @property path         Путь к файлу субтитров.
 * @property fileName     Отображаемое имя файла.
 * @property language     Язык субтитров, если известен.
 * @property mimeType     MIME-тип файла субтитров.
 * @property formatLabel  Короткая читаемая метка формата, например "SRT".
 */
data class SubtitleFile(
    val path: String,
    val fileName: String,
    val language: String?,
    val mimeType: String,
    val formatLabel: String
)
