package app.browse

import android.support.v4.media.MediaBrowserCompat
import app.list.ListItem

/**
 * A podcast row: a show (title and image) in the shows list, or an episode (title, show, image
 * and the media item it plays) in the recent episodes panel.
 */
class PodcastItem(
    val title: String,
    val show: String,
    val imageUrl: String,
    val mediaItem: MediaBrowserCompat.MediaItem?
) : ListItem {
    constructor(title: String, imageUrl: String) : this(title, "", imageUrl, null)

    fun title(): String = title

    fun show(): String = show

    fun imageUrl(): String = imageUrl

    fun mediaItem(): MediaBrowserCompat.MediaItem? = mediaItem

    override fun isHeader(): Boolean = false

    override fun isSeparator(): Boolean = false
}
