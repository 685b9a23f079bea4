package app.playback

import androidx.media3.exoplayer.ExoPlayer
import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.TextUtils
import android.util.Log
import app.util.IdCodec
import app.device.TagLogger
import app.media.MediaLibrary
import app.media.StreamCatalog
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.FileDataSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.extractor.DefaultExtractorsFactory

@Suppress("PrivatePropertyName")
class FocusAwarePlayer(
    private val context: Context,
    private val mediaProvider: MediaLibrary,
) : Playback {

    private val listener = PlayerListener()
    /**
     * FULL_HIGH_PERF is deprecated from API 29, so low-latency mode is used there instead.
     */
    private val wifiLock =
        (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
            .createWifiLock(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                } else {
                    @Suppress("DEPRECATION")
                    WifiManager.WIFI_MODE_FULL_HIGH_PERF
                },
                "afr_lock"
            )

    private val focusChangeListener =
        AudioManager.OnAudioFocusChangeListener { focusChange -> onAudioFocusChange(focusChange) }
    private var callback: Playback.PlaybackCallback? = null
    private var player: ExoPlayer? = null
    private var playerReleased = false
    private var prepared = false

    // -- audio focus state, tells the volume we should play at
    private var audioFocus: Int = AUDIO_NO_FOCUS_NO_DUCK
    private var resumeOnAudioFocusGain = false
    private val audioManager: AudioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // -- playback speed that is applied when a new item is prepared
    private var speed = 1.0f
    private var mediaId = ""
    // Partial wake lock held while an item is being played; released on pause and stop
    private var wakeLock: PowerManager.WakeLock? = null

    private var focusRequest: AudioFocusRequest? = null

    /**
     * The wake lock has no timeout. It is released only by pause, stop or releaseResources(true).
     */
    @SuppressLint("WakelockTimeout")
    private fun acquireWakeLock() {
        if (wakeLock == null) {
            createWakeLock()
        }
        // Wake locks are reference counted by default. Skipping acquire when already held keeps a
        // single release in releaseWakeLock sufficient.
        if (wakeLock?.isHeld == false) {
            wakeLock?.acquire()
            Log.d("WakeLock", "Wake Lock acquired")
        }
    }

    private fun configurePlayerState() {
        TagLogger.debug(
            FocusAwarePlayerTag.getTag(),
            "configurePlayerState. mCurrentAudioFocusState=$audioFocus"
        )

        player?.let {
            // Returning here skips the resume check, so resumeOnAudioFocusGain survives until
            // focus comes back.
            if (audioFocus == AUDIO_NO_FOCUS_NO_DUCK) {
                // We don't have audio focus and can't play. Playback stopped by a transient loss
                // keeps the focus listener (and the locks), so the gain can resume it.
                if (resumeOnAudioFocusGain && it.playWhenReady) it.playWhenReady = false else pause()
                return
            }

            if (audioFocus == AUDIO_NO_FOCUS_CAN_DUCK) {
                // We're permitted to play, but only if we 'duck', i.e. lower down the volume
                it.volume = VOLUME_DUCK
            } else {
                it.volume = VOLUME_NORMAL
            }
            // If we were playing when we lost focus, we need to resume playing
            if (resumeOnAudioFocusGain) {
                it.playWhenReady = true
                resumeOnAudioFocusGain = false
            }
        }
    }

    private fun createWakeLock() {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock =
            powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::AudioPlaybackWakeLock")
    }


    private fun giveUpAudioFocus() {
        TagLogger.debug(FocusAwarePlayerTag.getTag(), "giveUpAudioFocus")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest?.let {
                audioManager.abandonAudioFocusRequest(it)
            }
        } else {
            @Suppress("DEPRECATION")
            if (audioManager.abandonAudioFocus(focusChangeListener) ==
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            ) {
                // Only this path resets audioFocus. On API 26+ it keeps its last value after
                // abandoning.
                audioFocus = AUDIO_NO_FOCUS_NO_DUCK
            }
        }
    }

    private fun onAudioFocusChange(focusChange: Int) {
        TagLogger.debug(FocusAwarePlayerTag.getTag(), "onAudioFocusChange. focusChange=$focusChange")
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> audioFocus = AUDIO_FOCUSED
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                audioFocus = AUDIO_NO_FOCUS_NO_DUCK
                // The flag is read before configurePlayerState pauses playback, so it records the
                // state from before the loss.
                resumeOnAudioFocusGain = player?.playWhenReady == true
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> audioFocus =
                AUDIO_NO_FOCUS_CAN_DUCK
            AudioManager.AUDIOFOCUS_LOSS -> audioFocus = AUDIO_NO_FOCUS_NO_DUCK
        }
        player?.let {
            configurePlayerState()
        }
    }

    private fun onAudioFocusRequestChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS -> {
                // Lost audio focus permanently. Pause playback
                player?.pause()
                resumeOnAudioFocusGain = false
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                // resume the player only if we had paused it prev
                if (resumeOnAudioFocusGain) {
                    player?.play()
                    // Set volume to normal for ducked audio focus
                    player?.volume = VOLUME_NORMAL
                }
            }

            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                // Transient loss of focus. Pause playback
                resumeOnAudioFocusGain = player?.playWhenReady == true
                player?.pause()
            }

            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                // Transient loss of audio focus. Duck the audio
                player?.volume = VOLUME_DUCK
                resumeOnAudioFocusGain = player?.playWhenReady == true
            }
        }
    }

    private fun releaseResources(releasePlayer: Boolean) {
        TagLogger.debug(FocusAwarePlayerTag.getTag(), "releaseResources. releasePlayer=$releasePlayer")

        if (releasePlayer) {
            // playerReleased is set so getState reports STATE_STOPPED rather than STATE_NONE once
            // the player is gone.
            player?.let {
                it.release()
                it.removeListener(listener)
                player = null
                playerReleased = true
                resumeOnAudioFocusGain = false

                giveUpAudioFocus()
                releaseWakeLock()
            }
        }

        if (wifiLock.isHeld) {
            wifiLock.release()
        }
    }

    private fun releaseWakeLock() {
        wakeLock?.let {
            if (it.isHeld) {
                it.release()
                Log.d("WakeLock", "Wake Lock released")
            }
        }
    }

    private fun requestAudioFocus() {
        TagLogger.debug(FocusAwarePlayerTag.getTag(), "tryToGetAudioFocus")
        // focusRequest is overwritten below, so the previous request has to be abandoned first
        // while it is still reachable.
        giveUpAudioFocus() // release any existing focus request prior to getting a new one

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26+ focus changes go to onAudioFocusRequestChange. focusChangeListener only serves
            // the older requestAudioFocus path.
            focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setOnAudioFocusChangeListener { focusChange -> onAudioFocusRequestChange(focusChange) }
                .build()

            focusRequest?.let {
                // The result is an AUDIOFOCUS_REQUEST_* code, never one of the focus-change
                // constants below: granted gives focus, any other result leaves none.
                when (audioManager.requestAudioFocus(it)) {
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                        audioFocus = AUDIO_NO_FOCUS_CAN_DUCK
                    }
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                        audioFocus = AUDIO_NO_FOCUS_NO_DUCK
                    }
                    AudioManager.AUDIOFOCUS_LOSS -> {
                        audioFocus = AUDIO_NO_FOCUS_NO_DUCK
                        resumeOnAudioFocusGain = false
                    }
                    AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> {
                        audioFocus = AUDIO_FOCUSED
                    }
                    else -> audioFocus = AUDIO_NO_FOCUS_NO_DUCK
                }
            }
        } else {
            @Suppress("DEPRECATION")
            val audioFocusRequestResult = audioManager.requestAudioFocus(
                focusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )
            audioFocus =
                if (audioFocusRequestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    AUDIO_FOCUSED
                } else {
                    AUDIO_NO_FOCUS_NO_DUCK
                }
        }
    }

    /**
     * This reports true while a resume is pending, so playback waiting for focus can still be
     * paused.
     */
    override fun canPause(): Boolean = if (resumeOnAudioFocusGain) {
        true
    } else {
        player?.playWhenReady == true
    }

    override fun getCurrentMediaId(): String = mediaId

    /**
     * Returns 0 when there is no player.
     */
    override fun getCurrentPosition(): Long = player?.currentPosition ?: 0

    /**
     * Returns 0 when there is no player.
     */
    override fun getDuration(): Long = player?.getDuration() ?: 0

    /**
     * This returns the field that storeSpeed writes, which setPlaybackSpeed fills with the speed.
     */
    override fun getPlaybackSpeed(): Float = speed

    override fun isPlaying(): Boolean =
        prepared

    override fun getState(): Int {
        val player = player
        return if (player == null) {
            // STATE_NONE means no player has been released yet. STATE_STOPPED means one was
            // released by releaseResources(true).
            if (playerReleased) PlaybackStateCompat.STATE_STOPPED
            else PlaybackStateCompat.STATE_NONE
        } else when (player.playbackState) {
            Player.STATE_IDLE -> PlaybackStateCompat.STATE_PAUSED
            Player.STATE_BUFFERING -> PlaybackStateCompat.STATE_BUFFERING
            Player.STATE_READY ->
                if (player.playWhenReady) PlaybackStateCompat.STATE_PLAYING
                else PlaybackStateCompat.STATE_PAUSED

            Player.STATE_ENDED -> PlaybackStateCompat.STATE_PAUSED

            else -> PlaybackStateCompat.STATE_NONE
        }
    }

    override fun hasPosition(): Boolean = true
    override fun pause() {
        player?.playWhenReady = false
        giveUpAudioFocus()
        releaseWakeLock()
        // The false argument keeps the player so the same item can resume. Only the Wi-Fi lock is
        // dropped.
        releaseResources(false)
    }

    override fun playQueueItem(queueItem: MediaSessionCompat.QueueItem) {
        // If we already have audio focus, play immediately
        resumeOnAudioFocusGain = true
        requestAudioFocus()
        acquireWakeLock()

        val mediaId = queueItem.description.mediaId
        if (mediaId != null) {
            // When the id is unchanged and a player exists, nothing is re-prepared. Only the
            // Wi-Fi lock is taken back and configurePlayerState runs, which resumes via
            // resumeOnAudioFocusGain.
            val isMediaChanged = !TextUtils.equals(mediaId, getCurrentMediaId())
            if (isMediaChanged) setMediaId(mediaId)
            // if we are not playing the same music
            // if we are paused on the same music. don't prepare
            if (isMediaChanged || player == null) {
                setMediaId(mediaId)
                // With no player this keeps the stored value, so the rate chosen earlier still
                // applies when the new item is prepared below.
                storeSpeed(player?.playbackParameters?.speed ?: getPlaybackSpeed())
                // The player is kept here and only the Wi-Fi lock is released. This keeps the lock
                // count at one before it is acquired again below.
                releaseResources(false)

                val metadata = mediaProvider.getMetadata(
                    IdCodec.decode(mediaId)
                )
                if (metadata != null) {
                    var metadataUrl: String = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)

                    // Downloaded items are played from the app's external files directory
                    if (metadata.getLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS) == MediaDescriptionCompat.STATUS_DOWNLOADED.toLong()) {
                        val path = context.getExternalFilesDir(null)
                        val file = metadata.getString("__file_name__")
                        metadataUrl = path.toString() + "/" + file
                    }

                    // Only spaces are encoded, e.g. "/files/My Song.mp3" becomes
                    // "/files/My%20Song.mp3". Other characters pass through unchanged.
                    val source = Regex(" ").replace(metadataUrl, "%20")

                    if (player == null) {
                        val newPlayer = ExoPlayer.Builder(context).build()
                        player = newPlayer
                        newPlayer.addListener(listener)
                    }
                    player?.let {
                        if (StreamCatalog.Companion.isLiveStream(queueItem.description.title)) {
                            // We do this to remove any speed
                            it.setPlaybackSpeed(1F)
                        } else {
                            it.playbackParameters = PlaybackParameters(getPlaybackSpeed())
                        }

                        val audioAttributes = AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_SPEECH).setUsage(C.USAGE_MEDIA).build()
                        it.setAudioAttributes(audioAttributes, false)

                        var dataSourceFactory: DataSource.Factory =
                            DefaultDataSource.Factory(context, DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true))

                        // This repeats the DOWNLOAD_STATUS check above. Both must agree so that
                        // the path built there is read through the file data source.
                        if (metadata.getLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS) == MediaDescriptionCompat.STATUS_DOWNLOADED.toLong()) {
                            val dataSpec = DataSpec(Uri.parse(source))
                            val fileDataSource = FileDataSource()
                            try {
                                // An open failure is only logged. Preparation continues with the
                                // same data source object, closed again so that the player's own
                                // open does not leak this file handle.
                                fileDataSource.open(dataSpec)
                                fileDataSource.close()
                            } catch (fileDataSourceException: FileDataSource.FileDataSourceException) {
                                TagLogger.error(
                                    FocusAwarePlayerTag.getTag(),
                                    "File Data source Error: ${fileDataSourceException.message}"
                                )
                            }
                            // The factory hands back the one data source checked above on every
                            // call.
                            dataSourceFactory = DataSource.Factory { fileDataSource }
                        }

                        val mediaSourceFactory = ProgressiveMediaSource.Factory(dataSourceFactory, DefaultExtractorsFactory())

                        val mediaItem = MediaItem.fromUri(source)
                        val createdMediaSource = mediaSourceFactory.createMediaSource(mediaItem)

                        it.setMediaSource(createdMediaSource)
                        it.prepare()
                        wifiLock.acquire()
                    }
                }
            } else if (!wifiLock.isHeld) {
                // pause released it
                wifiLock.acquire()
            }
        }

        configurePlayerState()
    }

    override fun release() = Unit

    override fun seekTo(position: Long) {
        TagLogger.debug(FocusAwarePlayerTag.getTag(), "seekTo called with $position")
        player?.seekTo(position)
    }

    override fun setCallback(callback: Playback.PlaybackCallback) {
        this.callback = callback
    }

    override fun setMediaId(mediaId: String) {
        this.mediaId = mediaId
    }

    override fun setState(state: Int) = Unit

    override fun setPlaybackSpeed(speed: Float) {
        player?.let {
            it.playbackParameters = PlaybackParameters(speed)
        }
        storeSpeed(speed)
    }

    override fun start() = Unit

    override fun stop(releasePlayer: Boolean) {
        giveUpAudioFocus()
        releaseWakeLock()
        releaseResources(releasePlayer)
    }

    fun storeSpeed(speed: Float) {
        this.speed = speed
    }

    private inner class PlayerListener : Player.Listener {
        /**
         * States 1 to 3 report a freshly computed getState(), also when only play-when-ready
         * changed. Completion (4) is reported by onPlaybackStateChanged alone, once per ending.
         */
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            when (playbackState) {
                Player.STATE_IDLE -> {
                    callback?.onStateChanged(getState())
                }
                Player.STATE_BUFFERING -> {
                    callback?.onStateChanged(getState())
                }
                Player.STATE_READY -> {
                    callback?.onStateChanged(getState())
                }
            }
        }

        @SuppressLint("UnsafeOptInUsageError")
        override fun onPlayerError(error: PlaybackException) {
            val what = when (error.errorCode) {
                // Codes in the listed ranges log only the error message, e.g. errorCode=2005. Any other
                // code, e.g. 5003, logs the whole error object after "Unknown Error:".
                5001, 5002, in 1000..1004, in 2000..2008, in 3001..3004, in 4001..4005, in 6000..6008 -> "${error.message}"

                else -> "Unknown Error: $error"
            }

            TagLogger.error(FocusAwarePlayerTag.getTag(), "ExoPlayer error: what=$what")
            callback?.onError("ExoPlayer error $what")
        }

        /**
         * States 1 to 3 use the same mapping as onPlayerStateChanged, so callback may be notified
         * twice for one state change. Completion is reported only here.
         */
        override fun onPlaybackStateChanged(state: Int) {
            when (state) {
                Player.STATE_IDLE -> {
                    callback?.onStateChanged(getState())
                }
                Player.STATE_BUFFERING -> {
                    callback?.onStateChanged(getState())
                }
                Player.STATE_READY -> {
                    callback?.onStateChanged(getState())
                }
                Player.STATE_ENDED -> {
                    callback?.onCompletion()
                }
            }
        }
    }

    companion object {
        // The volume we set the media player to when we lose audio focus, but are allowed to reduce
        // the volume instead of stopping playback.
        const val VOLUME_DUCK = 0.2f

        // The volume we set the media player when we have audio focus.
        const val VOLUME_NORMAL = 1.0f

        // Audio focus states
        private const val AUDIO_NO_FOCUS_NO_DUCK = 0
        /**
         * These are internal states, not AudioManager constants. Only their equality is compared.
         */
        private const val AUDIO_NO_FOCUS_CAN_DUCK = 1
        private const val AUDIO_FOCUSED = 2
    }
}
