package app.playback

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import app.media.MediaLibrary
import app.media.PodcastLibrary
import app.util.IdCodec

/**
 * The play queue that MediaService's session shows: the items of the group the chosen item was
 * browsed in (a show's episodes, the recent or downloaded ones, or the one station), and which
 * of them is current. One instance per process, shared by the service and the screens.
 */
class QueueManager private constructor() {
    interface Listener {
        fun onMetadataUpdated(metadata: MediaMetadataCompat)
        /** The current item's metadata cannot be found. */
        fun onMetadataNotFound()
        fun onSkip(requestCode: Int)
        fun onQueueReady(title: String, newQueue: List<MediaSessionCompat.QueueItem>)
    }

    private var listener: Listener? = null
    private var queue: List<MediaSessionCompat.QueueItem> = emptyList()
    private var index = -1
    private var autoPlay = true

    fun isQueueEmpty(): Boolean = queue.isEmpty()

    fun getCurrentItem(): MediaSessionCompat.QueueItem? = queue.getOrNull(index)

    /** Moves by amount; false, with nothing changed, when that leaves the queue. */
    fun skipQueuePosition(amount: Int): Boolean {
        if (index + amount !in queue.indices) return false
        index += amount
        return true
    }

    fun skip(forward: Boolean) {
        skipQueuePosition(if (forward) 1 else -1)
    }

    fun setCurrentQueueItem(queueId: Long) {
        val position = queue.indexOfFirst { it.queueId == queueId }
        if (position >= 0) index = position
    }

    /** Queues the item's group with the item current, e.g. "Podcasts$/News$|42" and its show. */
    fun setQueueFromMediaId(mediaId: String, context: Context) {
        val musicId = IdCodec.extractMusicId(mediaId)
        val categories = IdCodec.categories(mediaId)
        val library = MediaLibrary.Companion.getInstance()
        val group = PodcastLibrary.Companion.getInstance().getPodcastsByShow(categories.last())?.toList().orEmpty()
        val items = if (group.any { it.description.mediaId == musicId }) group else listOfNotNull(library.getMetadata(musicId))
        setQueue(items.map { it to categories }, items.indexOfFirst { it.description.mediaId == musicId })
        updateMetadata(null, context)
    }

    /** Queues what MediaLibrary.search finds; false when it finds nothing. */
    fun setQueueFromSearch(query: String, extras: Bundle): Boolean {
        val items = MediaLibrary.Companion.getInstance().search(query).filterIsInstance<MediaMetadataCompat>()
        if (items.isEmpty()) return false
        setQueue(items.map { it to arrayOf("Radio", it.getString(MediaMetadataCompat.METADATA_KEY_GENRE) ?: "") }, 0)
        return true
    }

    /**
     * Tells the listener the current item's metadata; a title (the show on air, or the song on the
     * music station) becomes its subtitle, in the library too, and the queue's title.
     */
    fun updateMetadata(title: String?, context: Context) {
        val musicId = getCurrentItem()?.description?.mediaId?.let { IdCodec.extractMusicId(it) }
        val library = MediaLibrary.Companion.getInstance()
        var metadata = musicId?.let { library.getMetadata(it) }
        if (musicId == null || metadata == null) {
            listener?.onMetadataNotFound()
            return
        }
        if (title != null) {
            metadata = MediaMetadataCompat.Builder(metadata)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, title).build()
            library.updateMetadata(musicId, metadata)
            listener?.onQueueReady(title, queue)
        }
        listener?.onMetadataUpdated(metadata)
    }

    fun setAutoPlay(autoPlay: Boolean) {
        this.autoPlay = autoPlay
    }

    /** Makes the station current; with auto-play on, the activity's session then plays it. */
    fun playStation(station: String, activity: Activity) {
        setQueueFromMediaId(station, activity)
        if (autoPlay) MediaControllerCompat.getMediaController(activity)?.transportControls?.play()
    }

    private fun setQueue(items: List<Pair<MediaMetadataCompat, Array<String>>>, current: Int) {
        queue = items.mapIndexed { i, (metadata, categories) ->
            val description = metadata.description
            MediaSessionCompat.QueueItem(
                MediaDescriptionCompat.Builder()
                    .setMediaId(IdCodec.encode(description.mediaId, *categories))
                    .setTitle(description.title).setSubtitle(description.subtitle)
                    .setIconUri(description.iconUri).setExtras(description.extras)
                    .build(),
                i.toLong()
            )
        }
        index = current
        listener?.onQueueReady(getCurrentItem()?.description?.title?.toString() ?: "", queue)
    }

    companion object {
        private var instance: QueueManager? = null

        /** The process's queue; a non-null listener (the service's) replaces the one it had. */
        fun create(resources: Resources, listener: Listener?): QueueManager {
            val manager = instance ?: QueueManager().also { instance = it }
            if (listener != null) manager.listener = listener
            return manager
        }

        fun release() {
            instance = null
        }
    }
}
