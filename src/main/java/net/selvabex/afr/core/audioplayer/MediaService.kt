package net.selvabex.afr.core.audioplayer

import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.app.UiModeManager
import android.content.Intent
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.core.content.ContextCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import app.media.MediaLibrary
import net.selvabex.afr.R
import media.notification.MediaNotificationManager
import app.playback.MediaServiceTag
import app.playback.CastPlayback
import app.playback.FocusAwarePlayer
import app.playback.PlaybackController
import app.playback.QueueManager
import app.device.CarDetector
import app.device.PackageValidator
import app.device.TagLogger
import app.device.ThemeColorResolver
import app.device.TvModeDetector
import app.device.WearDetector

/**
 *
 * This class provides media playback of audio file.
 */
class MediaService : MediaBrowserServiceCompat(), PlaybackController.ServiceCallback {
    private lateinit var sessionExtras: Bundle
    private lateinit var mediaRouter: MediaRouter
    private lateinit var packageValidator: PackageValidator
    private var sessionManager: SessionManager? = null
    private var sessionManagerListener: SessionManagerListener<CastSession>? = null
    private lateinit var queueManager: QueueManager
    private lateinit var mediaProvider: MediaLibrary
    private lateinit var playbackController: PlaybackController
    private lateinit var session: MediaSessionCompat
    private lateinit var mediaNotificationManager: MediaNotificationManager
    private val delayedStopHandler = StopHandler(this)

    init {
        TagLogger.debug(MediaServiceTag.getTag(), "MediaService INIT")
    }

    /**
     * // Callback methods for PlaybackController.ServiceCallback
     */
    override fun onPlaybackActive() {
        mediaNotificationManager.showNotification()
    }

    override fun onPlaybackIdle() {
        mediaNotificationManager.hideNotification()
    }

    override fun onPlaybackPaused() {
        session.setActive(false)
        // Clearing first leaves exactly one pending stop, 30000 ms = 30 s after the pause.
        delayedStopHandler.removeCallbacksAndMessages(null)
        // Set a delayedStop for automatically shutting down the player after the timeout elapse
        // if is not playing anything.
        delayedStopHandler.sendEmptyMessageDelayed(0, 30000L)
        // The int overload exists from N. Both branches remove the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(Service.STOP_FOREGROUND_REMOVE)
        } else {
            stopForeground(true)
        }
    }

    override fun onPlaybackStateUpdated(state: PlaybackStateCompat) {
        session.setPlaybackState(state)
    }

    override fun onPlayRequested() {
        session.setActive(true)
        // Cancels any delayed stop queued by an earlier pause or start command, so playback is not
        // cut off 30 s later.
        delayedStopHandler.removeCallbacksAndMessages(null)

        // This must stay in step with the builder in onStartCommand. Both post under id 488433, so
        // they replace one notification.
        val notificationBuilder =
            NotificationCompat.Builder(this, "Audio_Notification")
                .setStyle(MediaStyle().setMediaSession(sessionToken))
                .setColor(
                    ThemeColorResolver.resolveColor(
                        this,
                        R.attr.colorPrimary, Color.DKGRAY
                    )
                )
                .setSmallIcon(R.drawable.ic_notification)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true).setChannelId("AFR_Audio_Channel")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
        val notification = notificationBuilder
            .setContentIntent(mediaNotificationManager.contentIntent)
            .build()

        ContextCompat.startForegroundService(
            applicationContext,
            Intent(applicationContext, MediaService::class.java)
        )
        // From Q a foreground type is passed. It must be one the service declares in its manifest,
        // or startForeground throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.startForeground(
                488433, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            )
        } else {
            this.startForeground(
                488433, notification
            )
        }
        onPlaybackActive()
    }

    /////////////////////////////////////////////////////////////////////
    // App entry points
    /////////////////////////////////////////////////////////////////////
    /**
     * (non-Javadoc)
     *
     *
     * Controls access to the service.
     * The MediaBrowserCompat class, will use this information to verify that we allow the connection.
     */
    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?
    ): MediaBrowserServiceCompat.BrowserRoot {
        // To ensure you are not allowing any arbitrary app to browse your app's contents, you
        // need to check the origin.
        TagLogger.debug(
            MediaServiceTag.getTag(),
            "OnGetRoot: clientPackageName=" +
                    clientPackageName +
                    "; clientUid=" + clientUid + " ; rootHints=" + rootHints
        )
        // Validation runs before the Auto check, so Android Auto clients must also pass
        // isKnownCaller.
        if (!packageValidator.isKnownCaller(clientPackageName, clientUid)) {
            // If the request comes from an untrusted package, return an empty browser root.
            // If you return null, then the media browser will not be able to connect and
            // no further calls will be made to other media browsing methods.
            TagLogger.debug(
                MediaServiceTag.getTag(),
                "OnGetRoot: Browsing NOT ALLOWED for unknown caller. "
                        + "Returning empty browser root so all apps can use MediaController. "
                        + clientPackageName
            )
            return MediaBrowserServiceCompat.BrowserRoot("__EMPTY_ROOT__", null)
        }
        if (CarDetector.isAndroidAuto(clientPackageName)) {
            return MediaBrowserServiceCompat.BrowserRoot("AFR_CAR", null)
        }
        // Wear clients are only logged and get the same "AFR" root as other known callers.
        if (WearDetector.isWearDevice(clientPackageName)) {
            TagLogger.debug(MediaServiceTag.getTag(), "Wear device: not doing anything")
        }
        return MediaBrowserServiceCompat.BrowserRoot("AFR", null)
    }

    /***
     * (non-Javadoc)
     * @see MediaBrowserServiceCompat.onLoadChildren
     */
    override fun onLoadChildren(
        parentMediaId: String,
        result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>
    ) {
        TagLogger.debug(MediaServiceTag.getTag(), "OnLoadChildren: parentMediaId=$parentMediaId")
        // The empty root id must match the one returned in onGetRoot. Its result is sent right
        // away as an empty list.
        if ("__EMPTY_ROOT__" == parentMediaId) {
            result.sendResult(ArrayList())
            return
        }
        // The media provider sends the result later
        result.detach()
        mediaProvider.getChildren(parentMediaId, result, this)
    }

    /*
     * Called when the Service is first created. Do not call this method directly.
     */
    override fun onCreate() {
        super.onCreate()
        TagLogger.debug(MediaServiceTag.getTag(), "onCreate")

        mediaProvider = MediaLibrary.Companion.getInstance()
        mediaProvider.init(this)
        packageValidator = PackageValidator(this, R.xml.allowed_callers)
        // The listener reads session and playbackController, which are assigned further down. A
        // callback arriving before then would throw UninitializedPropertyAccessException.
        queueManager = QueueManager.Companion.create(
            getResources(),
            object : QueueManager.Listener {
                override fun onMetadataUpdated(metadata: MediaMetadataCompat) {
                    session.setMetadata(metadata)
                }

                override fun onMetadataNotFound() {
                    playbackController.updatePlaybackState(getString(R.string.error_generic_error))
                }

                override fun onSkip(requestCode: Int) {
                    // With an empty queue there is nothing to skip to, so playback is restarted
                    // instead.
                    if (queueManager.isQueueEmpty()) {
                        playbackController.startPlayback()
                    } else {
                        queueManager.skip(true)
                    }
                }

                override fun onQueueReady(title: String, newQueue: List<MediaSessionCompat.QueueItem>) {
                    // An empty queue clears the session queue but leaves the previous title set.
                    if (!newQueue.isEmpty()) {
                        session.setQueue(newQueue)
                        session.setQueueTitle(title)
                    } else {
                        session.setQueue(ArrayList())
                    }
                }
            })
        val focusAwarePlayer = FocusAwarePlayer(applicationContext, mediaProvider)
        playbackController = PlaybackController(this, queueManager, focusAwarePlayer, this)

        // Create a new MediaSession.
        val uiModeManager = getSystemService(UI_MODE_SERVICE) as UiModeManager
        var intent: Intent? = null
        // Class.forName throws ClassNotFoundException if the TV activity is not in the build. That
        // lookup is reached only in television mode.
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            // Only for android TV
            intent = Intent(applicationContext, Class.forName("net.selvabex.afr.tv.ui.TvPlaybackActivity"))
        } else {
            // Not for android TV
            intent = Intent().setClassName(applicationContext, "net.selvabex.afr.NowPlayingActivity")
        }
        // FLAG_UPDATE_CURRENT with request code 99 makes a later PendingIntent for the same intent
        // replace the extras of this one. FLAG_IMMUTABLE is required when targeting S and above.
        val pi = PendingIntent.getActivity(
            applicationContext,
            99 /*request code*/,
            intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        this.session = MediaSessionCompat(baseContext, "MediaService")
        session.setSessionActivity(pi)
        session.setActive(true)

        // Sets up the media session
        setSessionToken(session.sessionToken)
        session.setCallback(playbackController.sessionCallback)
        sessionExtras = Bundle()
        // CarDetector returns the bundle, so its result is reassigned. The bundle is published
        // once below, and later edits need another setExtras, as the cast listener does.
        sessionExtras = CarDetector.applyExtras(sessionExtras, true, false, false)
        WearDetector.applyExtras(sessionExtras, false, false)
        WearDetector.setUseThemeBackground(sessionExtras, true)
        session.setExtras(sessionExtras)
        playbackController.updatePlaybackState(null)

        mediaNotificationManager = MediaNotificationManager(this)
        // mediaNotificationManager must be assigned before this call, because onPlaybackActive
        // shows the notification through it.
        onPlaybackActive()
        val availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
        // On TV, or when availability is not SUCCESS, sessionManager and the listener stay null.
        // onDestroy tolerates that with safe calls.
        if (!TvModeDetector.isTvMode(this) && availability == ConnectionResult.SUCCESS) {
            // Don't setup for Android TV
            sessionManager = CastContext.getSharedInstance(this).sessionManager
            sessionManagerListener = CastSessionListener()
            sessionManager!!.addSessionManagerListener(
                sessionManagerListener!!,
                CastSession::class.java
            )
        }
        this.mediaRouter = MediaRouter.getInstance(applicationContext)
    }

    /**
     * Called by Android when the service is exited. This is our chance to free up resources/unbind
     * from said resources, so that when this Service is destroyed, as little memory is retained as
     * possible.
     */
    override fun onDestroy() {
        super.onDestroy()
        TagLogger.debug(MediaServiceTag.getTag(), "onDestroy")
        // Service is being killed, so make sure we release our resources
        playbackController.stopPlayback(null)
        playbackController.release()
        mediaNotificationManager.hideNotification()
        QueueManager.Companion.release()
        sessionManagerListener?.let { sessionManager?.removeSessionManagerListener(it, CastSession::class.java) }
        // Always release the MediaSession to clean up resources.
        delayedStopHandler.removeCallbacksAndMessages(null)
        session.release()
    }

    /**
     * startForeground comes first on every start. A service launched with startForegroundService
     * must call it within a few seconds.
     */
    override fun onStartCommand(startIntent: Intent?, flags: Int, startId: Int): Int {
        val notificationBuilder =
            NotificationCompat.Builder(this, "Audio_Notification")
                .setStyle(MediaStyle().setMediaSession(sessionToken))
                .setColor(
                    ThemeColorResolver.resolveColor(
                        this,
                        R.attr.colorPrimary, Color.DKGRAY
                    )
                )
                .setSmallIcon(R.drawable.ic_notification)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true).setChannelId("AFR_Audio_Channel")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
        val notification = notificationBuilder
            .setContentIntent(mediaNotificationManager.contentIntent)
            .build()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.startForeground(488433, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            this.startForeground(488433, notification)
        }
        // The plain notification has replaced the media one under the same id; it is put back.
        onPlaybackActive()
        // The intent is null when the system restarts this sticky service. Then only the
        // notification and the stop timer are applied.
        if (startIntent != null) {
            val action = startIntent.getAction()
            val command = startIntent.getStringExtra("CMD_NAME")
            // The speed defaults to 1.0f when the extra is absent. It is read for every command
            // but used only by CMD_PLAYBACK_SPEED.
            val playbackSpeed = startIntent.getFloatExtra(
                "EXTRA_PLAYBACK_SPEED", 1.0f
            )
            if ("net.selvabex.afr.ACTION_CMD" == action) {
                // Unknown or missing command names are ignored.
                when (command) {
                    "CMD_PLAYBACK_SPEED" -> playbackController.setPlaybackSpeed(playbackSpeed)
                    "CMD_FORWARD_30" -> playbackController.seekForward30()
                    "CMD_BACK_30" -> playbackController.seekBack30()
                    "CMD_STOP_CASTING" -> CastContext.getSharedInstance(this)
                        .sessionManager.endCurrentSession(true)
                }
            } else {
                // Every action other than ACTION_CMD is passed to MediaButtonReceiver.
                MediaButtonReceiver.handleIntent(session, startIntent)
            }
        }
        // Reset the delay handler to enqueue a message to stop the service if
        // nothing is playing.
        delayedStopHandler.removeCallbacksAndMessages(null)
        delayedStopHandler.sendEmptyMessageDelayed(0, 30000L)
        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent.
        return Service.START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        // Removing the task from recents stops the service even while audio is playing.
        stopSelf()
    }

    /**
     * A simple handler that stops the service if playback is not active (playing)
     */
    private class StopHandler(private val mService: MediaService) :
        Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // A player that can pause is treated as in use. The stop is then dropped and not
            // rescheduled; the next pause or start command schedules a new one.
            if (mService.playbackController.playback.canPause()) {
                TagLogger.debug(
                    MediaServiceTag.getTag(),
                    "Ignoring delayed stop since the media player is in use."
                )
                return
            }
            TagLogger.debug(MediaServiceTag.getTag(), "Stopping service with delay handler.")
            mService.stopSelf()
        }
    }

    inner class CastSessionListener : SessionManagerListener<CastSession> {
        override fun onSessionResumeFailed(castSession: CastSession, error: Int) {}

        // Cast session gone: switch back to local playback
        override fun onSessionEnded(castSession: CastSession, error: Int) {
            TagLogger.debug(MediaServiceTag.getTag(), "onSessionEnded")
            // Clients detect local playback by the absence of CAST_NAME. The bundle is republished
            // because a local edit is not seen until setExtras.
            sessionExtras.remove("net.selvabex.afr.CAST_NAME")
            session.setExtras(sessionExtras)
            val playback = FocusAwarePlayer(applicationContext, mediaProvider)
            mediaRouter.setMediaSessionCompat(null)
            playbackController.switchPlayback(playback, true /* resumePlaying */)
        }

        override fun onSessionEnding(castSession: CastSession) {
            // This releases whichever playback is current when the callback arrives.
            playbackController.playback.release()
        }

        override fun onSessionStarting(castSession: CastSession) {}

        override fun onSessionResuming(castSession: CastSession, error: String) {}

        override fun onSessionResumed(castSession: CastSession, wasSuspended: Boolean) {}

        override fun onSessionStartFailed(castSession: CastSession, error: Int) {}

        // Cast session up: switch playback to the cast device
        override fun onSessionStarted(castSession: CastSession, error: String) {
            val castDevice = castSession.castDevice
            // If castSession.castDevice is null, a null name is stored under CAST_NAME.
            sessionExtras.putString("net.selvabex.afr.CAST_NAME", castDevice?.friendlyName)
            session.setExtras(sessionExtras)
            // In case we are casting, send the device name as an extra on MediaSession metadata.
            val castPlayback = CastPlayback(applicationContext)
            mediaRouter.setMediaSessionCompat(session)
            playbackController.switchPlayback(castPlayback, true /* resumePlaying */)
        }

        override fun onSessionSuspended(castSession: CastSession, error: Int) {}
    }
}
