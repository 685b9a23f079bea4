package app.util

/**
 * Media ids of the browse tree: categories joined by "$/", then "$|" and the id of a playable
 * item, if any. Examples: "Podcasts$/News" (a show's folder) and "Radio$/Christian$|afrtalkstream"
 * (a stream in the radio folder).
 */
object IdCodec {
    private const val CATEGORY_SEPARATOR = "$/"
    private const val LEAF_SEPARATOR = "$|"

    /** ("42", "Podcasts", "News") -> "Podcasts$/News$|42"; (null, "AFR", "Radio") -> "AFR$/Radio". */
    fun encode(musicId: String?, vararg categories: String): String {
        val id = categories.joinToString(CATEGORY_SEPARATOR)
        return if (musicId == null) id else id + LEAF_SEPARATOR + musicId
    }

    /**
     * What an id names: its item id, or else its last category.
     * "Podcasts$/News$|42" -> "42", "Podcasts$/News" -> "News", "Downloaded Podcasts" -> itself.
     */
    fun decode(mediaId: String): String {
        return extractMusicId(mediaId).ifEmpty { categories(mediaId).last() }
    }

    /** The categories of an id, before its item id: "Podcasts$/News$|42" -> ["Podcasts", "News"]. */
    fun categories(mediaId: String): Array<String> {
        return mediaId.substringBefore(LEAF_SEPARATOR).split(CATEGORY_SEPARATOR).toTypedArray()
    }

    /** The item id after "$|", or "" for a folder id. */
    fun extractMusicId(mediaId: String): String {
        val pos = mediaId.indexOf(LEAF_SEPARATOR)
        return if (pos < 0) "" else mediaId.substring(pos + LEAF_SEPARATOR.length)
    }
}
