/*
 * Shows one podcast episode row in a list: its title, formatted date, playback-state icon, and a
 * single button that downloads, cancels or deletes the episode. bind fills the views and wires the
 * button for the episode it is given. The shared downloadCallback then updates the same views and
 * the library as PodcastDownloader reports progress, success or failure. A row click is forwarded
 * to the hosting activity, which must implement OnMediaItemClickListener. After a download
 * finishes or is deleted, a DOWNLOADS_UPDATED local broadcast is sent and the podcasts list
 * fragment under the "show_container" fragment is reloaded.
 */
package net.selvabex.afr.ui

import holders.ItemViewHolder
import app.media.PodcastLibrary
import app.media.InitStatus
import app.util.IdCodec
import app.podcast.db.PodcastDatabase
import app.lineup.PreferencesStore
import app.lineup.PodcastDownloader
import app.playback2.MediaBrowserProvider
import app.playback2.PodcastItemViewHolderTag
import app.playback2.MediaItemWrapper
import app.playback.QueueManager
import app.device.ConnectivityChecker
import app.device.TagLogger
import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.drawable.AnimationDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.github.rahatarmanahmed.cpv.CircularProgressView
import net.selvabex.afr.R
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * This class implements each item in our `RecyclerView` using the
 * ViewHolder pattern.
 */

class PodcastItemViewHolder(
    itemView: View,
    private val parent: ViewGroup // Store parent for inflating dialog layout
) : ItemViewHolder(itemView), View.OnClickListener {
    private val playbackIcon: ImageView = itemView.findViewById(R.id.media_playback_icon)
    private val titleView: TextView = itemView.findViewById(R.id.title)
    private val dateView: TextView = itemView.findViewById(R.id.date)
    private val downloadIcon: ImageView = itemView.findViewById(R.id.download_icon)
    private val downloadButton: FrameLayout = itemView.findViewById(R.id.download_button)

    private val progressView: CircularProgressView = itemView.findViewById(R.id.progressView)
    /**
     * Set on every bind; onClick reads it, so a click before the first bind would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var item: MediaItemWrapper

    private val podcastLibrary = PodcastLibrary.getInstance()
    /**
     * Copied from bind and read only by deletePodcast, to decide whether to leave the downloads
     * screen once it is empty.
     */
    private var wifiOnly: Boolean = false
    /**
     * The episode id that IdCodec extracts from the bound media id. onProgress compares it with
     * the reported id so a rebound holder ignores progress for other episodes.
     */
    private var trackId: String = ""
    /**
     * True from startDownload, or from bind finding a running download, until success, error or
     * cancel. The button handler will not start a second download while it is true.
     */
    private var downloading: Boolean = false
    // The episode whose download this holder's callback follows; the holder may be rebound meanwhile.
    private var downloadTrackId: String = ""
    /**
     * Kept from the last bind so the callback can reach the UI thread, the broadcast manager and
     * the fragment manager after bind returns.
     */
    private var activity: Activity? = null
    private var clickListener: OnMediaItemClickListener? = null

    /**
     * One callback object per holder, handed to the downloader both on a new download and when
     * bind reattaches to a running one. Its effects therefore land on whatever row this holder
     * currently shows.
     */
    private val downloadCallback = object : PodcastDownloader.DownloadCallback {
        override fun onSuccess(podcastUrl: String) {
            TagLogger.debug(PodcastItemViewHolderTag.getTag(), "Download done: $podcastUrl")
            downloading = false
            progressView.visibility = View.GONE
            progressView.progress = 0f

            // The status is written only if the library still knows the episode, so a missing
            // entry is skipped rather than updated.
            if (podcastLibrary.getPodcastById(downloadTrackId) != null) {
                podcastLibrary.updateDownloadStatus(downloadTrackId, MediaDescriptionCompat.STATUS_DOWNLOADED)
            }

            val act = activity as AppCompatActivity
            act.let {
                val podcastsListFragment = findPodcastsListFragment(it)
                podcastsListFragment?.let { fragment ->
                    if (fragment.getMediaId() != null) {
                        // The show key is the second segment of the fragment's media id split on
                        // "$/", e.g. "a$/b" gives "b" and "a$/b$/c" also gives "b". Marking it
                        // NON_INITIALIZED makes the following onConnected reload the show instead
                        // of reusing cached state.
                        podcastLibrary.getShowLoadStates().replace(
                            fragment.getMediaId()!!.split("$/")[1],
                            InitStatus.NON_INITIALIZED
                        )

                        activity?.let {
                            LocalBroadcastManager.getInstance(it)
                                .sendBroadcast(Intent("net.selvabex.afr.DOWNLOADS_UPDATED"))
                        }

                        fragment.onConnected()
                    }
                }
            }
        }

        override fun onError(error: String) {
            TagLogger.error(PodcastItemViewHolderTag.getTag(), "Download Error: $error")
            downloading = false

            downloadIcon.setImageResource(R.drawable.ic_download)
            progressView.visibility = View.GONE
            progressView.progress = 0f
        }

        override fun onProgress(loaded: Long, total: Long, mediaId: String) {
            // Progress is applied on the UI thread, and only while the holder still shows the
            // episode in mediaId. The total becomes the max, so 25 of 100 bytes fills a quarter of
            // the circle.
            activity?.runOnUiThread {
                if (trackId == mediaId) {
                    downloadIcon.setImageResource(R.drawable.ic_downloading)
                    progressView.visibility = View.VISIBLE
                    progressView.maxProgress = total.toFloat()
                    progressView.progress = loaded.toFloat()
                }
            }
        }
    }

    private var iconTint: ColorStateList? = null
    private var animationTint: ColorStateList? = null

    /**
     * This method binds the data to the [View]s for each item.
     */
    fun bind(
        activity: Activity,
        description: MediaDescriptionCompat,
        mediaItem: MediaItemWrapper,
        playbackState: Int,
        wifiOnly: Boolean
    ) {
        // Re-registered on every bind, so clicks always go to this holder's current item.
        itemView.setOnClickListener(this)

        // The tints are resolved once per holder and then reused on later binds.
        if (iconTint == null || animationTint == null) {
            loadTintColors(activity)
        }

        this.wifiOnly = wifiOnly

        val downloader = PodcastDownloader.getInstance(activity)

        this.item = mediaItem
        this.activity = activity

        // The hosting activity must implement OnMediaItemClickListener; any other activity makes
        // this cast throw ClassCastException.
        clickListener = activity as OnMediaItemClickListener

        // With a null media id, trackId keeps the value from the previous bind.
        description.mediaId?.let {
            trackId = IdCodec.extractMusicId(it)
        }

        titleView.text = description.title

        Log.d(PodcastItemViewHolderTag.getTag(), trackId)

        // Rows with no track id or no title skip all download handling and just hide the download
        // icon.
        if (trackId.isNotEmpty() && description.title != null) {
            val podcast = podcastLibrary.getPodcastById(trackId)

            // An id that is not in PodcastLibrary aborts bind with IllegalArgumentException.
            val metadata = podcast?.getMetadata()
                ?: throw IllegalArgumentException("Invalid trackId $trackId")

            val sdf = SimpleDateFormat("yyyy/MM/dd", Locale.US)
            val podcastDateFormat = SimpleDateFormat("MMM dd, yyyy", Locale.US)

            // A stored date in year/month/day form is reformatted as an abbreviated month, day and
            // year. If parsing fails, the error is logged and the raw string is shown unchanged.
            var date = metadata.getString(MediaMetadataCompat.METADATA_KEY_DATE)
            try {
                sdf.parse(date)?.let {
                    date = podcastDateFormat.format(it)
                }
            } catch (e: ParseException) {
                TagLogger.error(PodcastItemViewHolderTag.getTag(), "Error parsing date: ", e)
            }

            dateView.text = date
            // A downloaded episode shows the delete icon, and the button handler deletes it on
            // click.
            if (metadata.getLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS) == MediaDescriptionCompat.STATUS_DOWNLOADED) {
                downloadIcon.visibility = View.VISIBLE
                downloadIcon.setImageResource(R.drawable.ic_delete)
            } else {
                // Not-downloaded episodes hide the download icon below Android R when
                // write-storage permission is missing, and on any device whose manufacturer string
                // is "Amazon". The button frame still gets its click handler.
                if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) || (Build.MANUFACTURER == "Amazon")) {
                    downloadIcon.visibility = View.GONE
                } else {
                    downloadIcon.visibility = View.VISIBLE
                    downloadIcon.setImageResource(R.drawable.ic_download)
                }
            }

            // The progress and the downloading flag are reset because a recycled holder may still
            // show another row's download.
            progressView.visibility = View.GONE
            progressView.progress = 0f
            downloading = false

            // Download is in progress update icon to show progress
            if (downloader.isDownloading(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))) {
                // Reattaches this holder's callback to a download that is already running, so
                // progress and completion reach the newly bound row.
                downloader.updateCallback(
                    metadata
                        .getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)!!,
                    downloadCallback
                )

                downloading = true
                downloadTrackId = trackId

                downloadIcon.setImageResource(R.drawable.ic_downloading)
                progressView.visibility = View.VISIBLE
            }

            // The handler checks the download cases in order: cancel a running download, else
            // delete a downloaded file, else start a download unless one is already flagged. It
            // captures this bind's metadata and trackId.
            downloadButton.setOnClickListener {
                TagLogger.debug(PodcastItemViewHolderTag.getTag(), "Download Close Clicked")

                if (downloader.isDownloading(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))) {
                    cancelDownload(metadata, downloader)
                } else if (metadata.getLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS) == MediaDescriptionCompat.STATUS_DOWNLOADED) {
                    deletePodcast(activity, metadata, trackId, downloader)
                } else if (!downloading) {
                    confirmMobileDownload(activity, metadata, parent, downloader)
                }
            }
        } else {
            downloadIcon.visibility = View.GONE
        }

        // Value 1 shows the play/pause icon, 2 the play arrow, and 3 the animated equalizer. Any
        // other value hides the icon.
        when (playbackState) {
            1 -> {
                playbackIcon.setImageResource(R.drawable.ic_play_pause)
                playbackIcon.visibility = View.VISIBLE
            }
            2 -> {
                playbackIcon.setImageResource(R.drawable.ic_play_arrow)
                playbackIcon.visibility = View.VISIBLE
            }
            3 -> {
                val drawable = ContextCompat.getDrawable(
                        activity,
                        R.drawable.ic_equalizer_24px_animated
                    ) as AnimationDrawable?

                if (drawable != null) {
                    // The equalizer frames take animationTint, loaded by loadTintColors, before
                    // the animation starts.
                    DrawableCompat.setTintList(drawable, animationTint)
                    playbackIcon.setImageDrawable(drawable)
                    playbackIcon.visibility = View.VISIBLE
                    drawable.start()
                }
            }
            else -> playbackIcon.visibility = View.GONE
        }
    }

    override fun onClick(view: View) {
        clickListener?.onMediaItemClick(item.getMediaItem())
    }

    /**
     * Activities hosting these rows implement this to receive row clicks and to act as a
     * MediaBrowserProvider.
     */
    interface OnMediaItemClickListener : MediaBrowserProvider {
        fun onMediaItemClick(mediaItem: MediaBrowserCompat.MediaItem)
    }

    private fun loadTintColors(context: Context) {
        val iconColor = ContextCompat.getColor(context, R.color.amber)
        iconTint = ColorStateList.valueOf(iconColor)

        val animationColor = ContextCompat.getColor(context, R.color.amber_dark)
        animationTint = ColorStateList.valueOf(animationColor)
    }

    /**
     * Deletes a podcast from download. Called when the download close button is clicked.
     */
    private fun deletePodcast(
        activity: Activity,
        metadata: MediaMetadataCompat,
        trackId: String,
        downloader: PodcastDownloader
    ) {
        TagLogger.debug(PodcastItemViewHolderTag.getTag(), "Delete Podcast")

        // Act on the transport controls if this podcast is the current queue item
        val currentMetadata = QueueManager.create(activity.resources, null).getCurrentItem()
        // The current queue item is stopped when its media id contains trackId with every "D"
        // removed, e.g. trackId "D42" matches any media id containing "42".
        if (currentMetadata?.description?.mediaId?.contains(trackId.replace("D", "")) == true) {
            MediaControllerCompat.getMediaController(activity)?.transportControls?.stop()
        }

        // The status change, the file deletion and the reload run 300 ms later on the main looper,
        // after the stop request above has been issued.
        Handler(Looper.getMainLooper()).postDelayed({
            podcastLibrary.updateDownloadStatus(trackId, MediaDescriptionCompat.STATUS_NOT_DOWNLOADED)
            podcastLibrary.clearDownloadById(trackId)

            // The file to delete is named by the "__file_name__" entry of the episode's metadata.
            val file = metadata.getString("__file_name__")
            downloader.deleteDownload(file)

            TagLogger.debug(PodcastItemViewHolderTag.getTag(), "send DOWNLOADS_UPDATED")
            LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("net.selvabex.afr.DOWNLOADS_UPDATED"))

            val activity = activity as AppCompatActivity

            val podcastsListFragment = findPodcastsListFragment(activity)

            // When wifiOnly is set and no downloaded podcast remains, the emptied downloads screen
            // is left. Otherwise the list fragment is reloaded.
            if (wifiOnly && PodcastDatabase.get(activity).getDownloadedPodcasts().isNullOrEmpty()) {
                // Leaving the back stack entry replaces the now-empty screen instead of reloading
                // it.
                activity.supportFragmentManager.popBackStack()
            } else {
                podcastsListFragment?.onConnected()
            }
        }, 300)
    }

    /**
     * Called when the download icon is clicked. The download will start after the user accepts
     * the warning if the app is not on Wifi.
     */
    private fun confirmMobileDownload(
        activity: Activity,
        metadata: MediaMetadataCompat,
        parent: ViewGroup,
        downloader: PodcastDownloader) {

        TagLogger.debug(PodcastItemViewHolderTag.getTag(), "Download Podcast")
        // The warning dialog appears only on mobile data, and only while the stored
        // cell-download-warn flag is not set. Otherwise the download starts at once.
        if (ConnectivityChecker.isMobileDataConnected(activity) && !PreferencesStore.isCellDownloadWarn(activity)) {
            // Inflate the custom layout
            val inflater = LayoutInflater.from(activity)
            val dialogView = inflater.inflate(R.layout.dialog_download_data, parent, false)
            val dontShowAgainCheckBox = dialogView.findViewById<CheckBox>(R.id.dontShowCheckBox)

            // Build the dialog using the custom layout
            AlertDialog.Builder(activity)
                    .setMessage("Are you sure you want to download this over a mobile network? The podcasts can be over 100MB.")
                    .setTitle("Data Usage Warning!")
                    .setView(dialogView)
                    .setPositiveButton("Yes") { _, _ ->
                        if (dontShowAgainCheckBox.isChecked) {
                            // Ticking the checkbox sets the flag, so later downloads on mobile
                            // data skip the dialog. Choosing No just closes the dialog without
                            // downloading.
                            PreferencesStore.setCellDownloadWarn(activity, true)
                        }
                        startDownload(metadata, downloader)
                    }.setNegativeButton("No", null)
                    .create()
                    .show()
        } else {
            startDownload(metadata, downloader)
        }
    }

    /**
     * Finds the PodcastsListFragment by searching through fragment hierarchy.
     */
    private fun findPodcastsListFragment(activity: AppCompatActivity): BrowseFragment? {
        // Looks the fragment up in two steps, by tag in the activity and then in that fragment's
        // child manager. Null is returned if either tag is absent.
        val showFragment = activity.supportFragmentManager.findFragmentByTag("show_container") as PodcastDetailFragment?

        return showFragment?.childFragmentManager?.findFragmentByTag("podcasts_list_container") as BrowseFragment?
    }

    /**
     * Start the actual download.
     */
    private fun startDownload(metadata: MediaMetadataCompat, downloader: PodcastDownloader) {
        TagLogger.debug(PodcastItemViewHolderTag.getTag(), "Start Download")

        // The flag and downloadTrackId are set before the request, so onSuccess updates this
        // episode even if the holder is rebound meanwhile.
        downloading = true
        downloadTrackId = trackId

        downloadIcon.setImageResource(R.drawable.ic_downloading)
        progressView.visibility = View.VISIBLE

        downloader.download(metadata, downloadCallback)
    }

    /**
     * Cancel the download.
     */
    private fun cancelDownload(
        metadata: MediaMetadataCompat,
        downloader: PodcastDownloader
    ) {
        // The row is reset to the download icon at once, without waiting for the downloader. The
        // download to stop is identified by its media URI.
        downloading = false
        downloadIcon.setImageResource(R.drawable.ic_download)
        progressView.visibility = View.GONE

        val url = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)
        downloader.stopDownload(url)
    }
}
