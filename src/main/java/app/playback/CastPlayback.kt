/*
 * Implements Playback by driving the receiver of the cast session that is current at construction.
 * playQueueItem builds a MediaInfo from the library's metadata and loads it, and RemoteCallback
 * turns the receiver's status updates into PlaybackStateCompat states for the PlaybackCallback.
 * The fields mediaId, state, position, speed and pendingSeek hold the receiver's values between
 * updates. pendingSeek also holds a seek made before the receiver has a media session. start()
 * registers the callback, and stop() or release() removes it.
 */
package app.playback

import android.content.Context
import android.net.Uri
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import app.media.MediaLibrary
import app.util.IdCodec
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.images.WebImage
import org.json.JSONObject

/**
 * Playback on the cast device of the current cast session, through its RemoteMediaClient. The
 * receiver loads the item's MEDIA_URI itself; the item's media id travels as custom data.
 */
class CastPlayback(context: Context) : Playback {
    /**
     * Read once. When no session exists at construction it stays null, so commands do nothing and
     * playQueueItem reports that there is no session.
     */
    private val remoteMediaClient: RemoteMediaClient? =
        CastContext.getSharedInstance(context.applicationContext).sessionManager.currentCastSession?.remoteMediaClient
    private val remoteCallback = RemoteCallback()
    private var callback: Playback.PlaybackCallback? = null
    private var mediaId = ""
    private var state = PlaybackStateCompat.STATE_NONE
    private var position = 0L
    private var speed = 1f
    /**
     * A value of -1 means no seek is waiting; RemoteCallback applies and clears any other value.
     */
    private var pendingSeek = -1L

    override fun start() {
        remoteMediaClient?.registerCallback(remoteCallback)
    }

    override fun stop(notifyCallback: Boolean) {
        remoteMediaClient?.unregisterCallback(remoteCallback)
        // The receiver is stopped only when it has a media session; the local state becomes
        // STOPPED either way.
        if (remoteMediaClient?.hasMediaSession() == true) remoteMediaClient.stop()
        state = PlaybackStateCompat.STATE_STOPPED
        if (notifyCallback) callback?.onStateChanged(state)
    }

    /** The session is ending: keep the last position for the local player that takes over. */
    override fun release() {
        // Taken from the receiver while it still has a media session, otherwise the last stored
        // position.
        position = getCurrentPosition()
        remoteMediaClient?.unregisterCallback(remoteCallback)
    }

    override fun getState(): Int = state

    override fun canPause(): Boolean = remoteMediaClient?.isPlaying == true

    /**
     * True whenever the receiver holds a media session, whether paused or playing.
     */
    override fun isPlaying(): Boolean = remoteMediaClient?.hasMediaSession() == true

    override fun getDuration(): Long = remoteMediaClient?.streamDuration ?: 0

    /**
     * Without a session, this returns the position kept by seekTo, by release or by the last
     * status update.
     */
    override fun getCurrentPosition(): Long =
        if (remoteMediaClient?.hasMediaSession() == true) remoteMediaClient.approximateStreamPosition else position

    override fun hasPosition(): Boolean = true

    override fun pause() {
        if (remoteMediaClient?.hasMediaSession() == true) remoteMediaClient.pause()
    }

    /** Without a media session yet (an item still loading), the seek waits for the receiver. */
    override fun seekTo(position: Long) {
        this.position = position
        if (remoteMediaClient?.hasMediaSession() == true) remoteMediaClient.seek(position) else pendingSeek = position
    }

    override fun getPlaybackSpeed(): Float = speed

    override fun setPlaybackSpeed(speed: Float) {
        this.speed = speed
        // Without a session the speed is only stored, and it goes into the next load request.
        if (remoteMediaClient?.hasMediaSession() == true) remoteMediaClient.setPlaybackRate(speed.toDouble())
    }

    /**
     * State comes from the receiver's status updates, so setting it here has no effect.
     */
    override fun setState(state: Int) = Unit

    override fun setCallback(callback: Playback.PlaybackCallback) {
        this.callback = callback
    }

    override fun setMediaId(mediaId: String) {
        this.mediaId = mediaId
    }

    override fun getCurrentMediaId(): String = mediaId

    override fun playQueueItem(queueItem: MediaSessionCompat.QueueItem) {
        val id = queueItem.description.mediaId ?: return
        val client = remoteMediaClient
        if (client == null) {
            callback?.onError("No cast session")
            return
        }
        // The same item with a live media session is resumed rather than reloaded.
        if (id == mediaId && client.hasMediaSession()) {
            client.play()
            return
        }
        // A new item starts at 0. Reloading the same item resumes at the kept position, for
        // example at 90000 ms if that was stored.
        if (id != mediaId) position = 0
        mediaId = id
        // Removing the callback before adding it keeps it registered for this load's status
        // updates, even when start() was not called.
        client.unregisterCallback(remoteCallback)
        client.registerCallback(remoteCallback)
        val musicId = IdCodec.extractMusicId(id)
        val metadata = MediaLibrary.Companion.getInstance().getMetadata(musicId)
        if (metadata == null) {
            callback?.onError("Unknown media $musicId")
            return
        }
        client.load(
            MediaLoadRequestData.Builder().setMediaInfo(mediaInfo(metadata, id, musicId))
                .setAutoplay(true).setCurrentTime(position).setPlaybackRate(speed.toDouble()).build()
        )
        // BUFFERING is reported at once; later states come from RemoteCallback.
        state = PlaybackStateCompat.STATE_BUFFERING
        callback?.onStateChanged(state)
    }

    private fun mediaInfo(metadata: MediaMetadataCompat, id: String, musicId: String): MediaInfo {
        val castMetadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK)
        castMetadata.putString(MediaMetadata.KEY_TITLE, metadata.description.title?.toString() ?: "")
        castMetadata.putString(MediaMetadata.KEY_SUBTITLE, metadata.description.subtitle?.toString() ?: "")
        metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI)?.let {
            castMetadata.addImage(WebImage(Uri.parse(it)))
        }
        // Only these two ids are sent as live streams; every other item is sent as buffered.
        val live = musicId == "afrtalkstream" || musicId == "afrmusicstream"
        // itemId carries the full queue media id, not the music id, so onMetadataUpdated can
        // compare it with mediaId.
        return MediaInfo.Builder(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))
            .setStreamType(if (live) MediaInfo.STREAM_TYPE_LIVE else MediaInfo.STREAM_TYPE_BUFFERED)
            .setContentType("audio/mpeg")
            .setMetadata(castMetadata)
            .setCustomData(JSONObject().put("itemId", id))
            .build()
    }

    private inner class RemoteCallback : RemoteMediaClient.Callback() {
        override fun onStatusUpdated() {
            val client = remoteMediaClient ?: return
            // A seek made before the session existed is sent with the first status that has a
            // session.
            if (pendingSeek >= 0 && client.hasMediaSession()) {
                client.seek(pendingSeek)
                pendingSeek = -1
            }
            // Any player state not mapped below returns without touching state or position.
            when (client.playerState) {
                MediaStatus.PLAYER_STATE_PLAYING -> state = PlaybackStateCompat.STATE_PLAYING
                MediaStatus.PLAYER_STATE_PAUSED -> state = PlaybackStateCompat.STATE_PAUSED
                MediaStatus.PLAYER_STATE_BUFFERING, MediaStatus.PLAYER_STATE_LOADING ->
                    state = PlaybackStateCompat.STATE_BUFFERING
                MediaStatus.PLAYER_STATE_IDLE -> when (client.idleReason) {
                    // Completion and errors go to their own callbacks and return early, so no
                    // state change or position is reported for them.
                    MediaStatus.IDLE_REASON_FINISHED -> return callback?.onCompletion() ?: Unit
                    MediaStatus.IDLE_REASON_ERROR -> return callback?.onError("Cast playback error") ?: Unit
                    else -> state = PlaybackStateCompat.STATE_STOPPED
                }
                else -> return
            }
            // The position is stored on each mapped update, so getCurrentPosition has a recent
            // value once the session is gone.
            position = client.approximateStreamPosition
            callback?.onStateChanged(state)
        }

        /** The receiver moved to another item: follow its media id. */
        override fun onMetadataUpdated() {
            val id = remoteMediaClient?.mediaInfo?.customData?.optString("itemId")
            // An empty or missing itemId, or the id that is already current, changes nothing.
            if (!id.isNullOrEmpty() && id != mediaId) {
                mediaId = id
                callback?.onMediaIdChanged(id)
            }
        }
    }

    /**
     * Play services are checked first, so CastContext is not requested where they are missing.
     */
    companion object {
        /** A cast device is connected; false without Play services, where no session can exist. */
        fun isCastSessionActive(context: Context): Boolean =
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS &&
                CastContext.getSharedInstance(context).sessionManager.currentCastSession?.isConnected == true
    }
}
