package media.notification

import android.app.PendingIntent
import android.content.Intent
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver
import net.selvabex.afr.R
import net.selvabex.afr.core.audioplayer.MediaService

/**
 * The media notification of MediaService, drawn from its session: what plays, play/pause, the
 * 30-second skips for items that have them and "stop casting" while a cast device plays. It is
 * posted under the service's foreground notification id, so it replaces the plain one.
 */
class MediaNotificationManager(private val service: MediaService) {
    /** Opens the app's launcher screen, which goes on to the full-screen player. */
    val contentIntent: PendingIntent = PendingIntent.getActivity(
        service, 100,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(service.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("net.selvabex.afr.EXTRA_START_FULLSCREEN", true),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    private val notificationManager = NotificationManagerCompat.from(service)
    private val controller = MediaControllerCompat(service, service.sessionToken!!)
    private var shown = false

    init {
        // A new title (the show on air, the song playing) or state (play or pause) refreshes a
        // notification on show; a pause has removed it with the service's foreground.
        controller.registerCallback(object : MediaControllerCompat.Callback() {
            override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
                if (shown) showNotification()
            }

            override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
                if (shown) showNotification()
            }
        })
    }

    /** Posts or refreshes the notification; nothing is shown before the session has metadata. */
    fun showNotification() {
        val metadata = controller.metadata ?: return
        val description = metadata.description
        val state = controller.playbackState
        val playing = state?.state == PlaybackStateCompat.STATE_PLAYING
        val skips = state?.customActions.orEmpty().any { it.action == "net.selvabex.afr.BACK_30" }
        val castName = controller.extras?.getString("net.selvabex.afr.CAST_NAME")
        val builder = NotificationCompat.Builder(service, "AFR_Audio_Channel")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(description.title)
            .setContentText(metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE) ?: description.subtitle)
            .setSubText(castName?.let { "Casting to $it" })
            .setContentIntent(contentIntent)
            .setDeleteIntent(
                MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_STOP)
            )
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setOngoing(playing)
        if (skips) builder.addAction(R.drawable.ic_back_30, "Back 30 Seconds", command(1, "CMD_BACK_30"))
        builder.addAction(
            if (playing) R.drawable.ic_play_pause else R.drawable.ic_play_arrow,
            if (playing) "Pause" else "Play",
            MediaButtonReceiver.buildMediaButtonPendingIntent(service, PlaybackStateCompat.ACTION_PLAY_PAUSE)
        )
        if (skips) builder.addAction(R.drawable.ic_forward_30, "Forward 30 Seconds", command(2, "CMD_FORWARD_30"))
        if (castName != null) {
            builder.addAction(
                android.R.drawable.ic_menu_close_clear_cancel, "Stop casting", command(3, "CMD_STOP_CASTING")
            )
        }
        builder.setStyle(
            MediaStyle().setMediaSession(service.sessionToken)
                .setShowActionsInCompactView(*if (skips) intArrayOf(0, 1, 2) else intArrayOf(0))
        )
        notificationManager.notify(NOTIFICATION_ID, builder.build())
        shown = true
    }

    fun hideNotification() {
        shown = false
        notificationManager.cancel(NOTIFICATION_ID)
    }

    /** A start of MediaService with one of the ACTION_CMD commands that onStartCommand runs. */
    private fun command(requestCode: Int, name: String): PendingIntent = PendingIntent.getService(
        service, requestCode,
        Intent(service, MediaService::class.java).setAction("net.selvabex.afr.ACTION_CMD").putExtra("CMD_NAME", name),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    private companion object {
        const val NOTIFICATION_ID = 488433
    }
}
