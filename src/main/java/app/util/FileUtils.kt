package app.util

object FileUtils {
    /**
     * The local file name of a download: the name without its URL query, as the downloader writes
     * it ("ep1.mp3?dl=1" -> "ep1.mp3").
     */
    fun sanitizeFileName(fileName: String): String = fileName.split("?")[0]
}
