/*
 * Runs podcast episode downloads through Android's DownloadManager and reports progress,
 * completion and errors to a callback for each download. Active downloads live in the downloads
 * map keyed by media URI, and the completion receiver is registered when the first entry is added
 * and unregistered once the map is empty again. download hands off to startDownload, which either
 * reuses a matching DownloadManager entry found by URL or enqueues a new request into a temporary
 * file, then starts a half-second progress poll. On completion the temp file is renamed to its
 * final name, the episode is recorded in PodcastDatabase, onSuccess is called and removeDownload
 * drops the entry.
 */
package app.lineup

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.support.v4.media.MediaMetadataCompat
import app.device.TagLogger
import app.media2.DownloadItem
import app.model.Episode
import app.podcast.db.PodcastDatabase
import app.util.FileUtils
import java.io.File
import java.util.Timer
import java.util.TimerTask

class PodcastDownloader (context: Context) {

    private val appContext: Context = context
    /**
     * Fetched again from PodcastDatabase.get before each use, so it stays null until
     * deleteDownload or finishDownload first runs.
     */
    private var storage: PodcastDatabase? = null
    /**
     * Keyed by the media URI string, which is also the value DownloadManager reports in
     * COLUMN_URI; the receiver and handleExistingDownload match rows against these keys.
     */
    private val downloads = HashMap<String, DownloadItem>()

    /**
     * True only while the URL is tracked here; the entry is removed once its download finishes,
     * fails or is stopped.
     */
    fun isDownloading(url : String) : Boolean {
        return downloads[url] != null;
    }

    fun download(metadata: MediaMetadataCompat, callback: DownloadCallback) {
        // An empty map means the receiver is currently unregistered, so it is registered before
        // the first entry is added.
        if(downloads.size == 0) {

            // From API 26 the overload that takes a flags argument is used; older releases only
            // have the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appContext.registerReceiver(completionReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED)
            }else{
                appContext.registerReceiver(completionReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
            }
        }

        val download = DownloadItem(metadata, callback)

        // A second request for a URL that is already in progress is ignored and keeps the first
        // callback; updateCallback redirects reports instead.
        if(downloads.containsKey(download.mediaUri))
            return

        startDownload(download)
    }

    fun updateCallback(url: String, callback: DownloadCallback) {
        val download = downloads[url]
        // Unknown URLs are ignored silently.
        download?.callback = callback
    }

    fun stopDownload(url: String) {
        TagLogger.debug(PodcastDownloaderTag.getTag(), "Stop: " + url)

        val download = downloads[url]

        if (download != null) {
            download.timer?.cancel()

            val manager =
                appContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // Removing the id cancels the transfer in DownloadManager, which also deletes the
            // partial temp file.
            manager.remove(download.downloadId)

            downloads.remove(download.mediaUri)

            // Mirrors removeDownload: the receiver is dropped once nothing is tracked.
            if (downloads.size == 0) {
                try {
                    appContext.unregisterReceiver(completionReceiver)
                } catch (e: IllegalArgumentException) {
                    // Can not crash the app if the receiver does not exist (we expect this).
                }
            }

            TagLogger.debug(PodcastDownloaderTag.getTag(), "Stopped: " + download.mediaUri)
        }
        else {
            TagLogger.debug(PodcastDownloaderTag.getTag(), "Can't stop. it looks like it's already downloaded")
        }
    }

    fun deleteDownload(fileName : String){
        storage = PodcastDatabase.get(appContext)
        // The file name is sanitized for the disk path, but the database row below is deleted by
        // the raw name passed in.
        val outFile =
            File(appContext.getExternalFilesDir(null), FileUtils.sanitizeFileName(fileName))

        // A missing file is not an error; only a failed delete of an existing file is logged, and
        // the database row is removed either way.
        if (outFile.exists() && !outFile.delete()) {
            TagLogger.debug("BackgroundDownload", "Was not able to delete podcast.")
        }
        storage?.deleteDownloadedPodcast(fileName)
    }

    interface DownloadCallback {
        fun onProgress(bytesSoFar: Long, totalSize: Long, mediaId: String)
        fun onSuccess(uriFileName: String)
        fun onError(error: String)
    }

    private val completionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra yields 0, which matches no row and ends in the Empty row branch.
            val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0)
            val manager =
                (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)

            // Get cursor to extract download info
            val query = DownloadManager.Query()

            query.setFilterById(downloadId)
            val cursor = manager.query(query)

            // Check if we have at least one row and
            // if download was succeeded
            if (!cursor.moveToFirst()) {
                TagLogger.error(
                    "Background Download",
                    "Empty row"
                )
                cursor.close()
                return
            }

            // A failure is only logged here; the status is read again below to choose between
            // moveToFinalPath and onError.
            if (DownloadManager.STATUS_SUCCESSFUL != cursor.getInt(
                    cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                )
            ) {
                TagLogger.warn(
                    "Background Download",
                    "Download Failed"
                )
            }

            val uri =
                cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI))

            // Broadcasts for downloads not tracked in the map, such as other apps' downloads, are
            // skipped and only the cursor is closed.
            downloads[uri]?.let { download ->
                // The download with this uri is finished and removed from the downloads here.
                try {
                    query.setFilterById(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L))

                    val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                    val reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON)

                    // The cursor is not queried again, so this moves back to the same row that was
                    // read above.
                    if (cursor.moveToFirst()) {
                        val status = cursor.getInt(statusIndex)
                        val reason = cursor.getInt(reasonIndex)

                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            TagLogger.debug(
                                "Background Download",
                                "Download Done"
                            )
                            moveToFinalPath(download)

                        } else {
                            // A reason not listed in reasonText leaves the text after "reason:"
                            // empty.
                            download.callback.onError("Download operation failed with status $status and reason: ${reasonText(reason)}")
                        }
                    } else {
                        download.callback.onError("cancelled or terminated")
                    }
                } catch (e: Exception) {
                    download.callback.onError(e.message ?: "")
                } finally {
                    // This runs whether or not the rename succeeded, so a tracked download is
                    // always untracked after its completion broadcast; the rename has already
                    // moved the file away from the temp path that DownloadManager removes.
                    removeDownload(download)
                }
            }
            cursor.close()
        }
    }

    private fun finishDownload(download: DownloadItem) {
        TagLogger.debug(PodcastDownloaderTag.getTag(), download.getUriFileName())

        storage = PodcastDatabase.get(appContext)
        // The episode is stored with the downloaded flag set to true before the callback hears of
        // success.
        storage?.insertDownloadedPodcast(
            Episode(
                download.mediaId,
                download.title,
                download.mediaUri,
                download.artist,
                download.getSubtitle(),
                download.duration,
                download.date,
                download.albumArtUri,
                download.artUri,
                download.fileName,
                true,
                download.siteUrl
            )
        )

        download.callback.onSuccess(download.getUriFileName())
    }

    /**
     * Returns true only when the existing entry has already succeeded and its URI is tracked here;
     * it then finishes and untracks the download, so startDownload skips the timer. Any other
     * status returns false and the caller polls the entry instead.
     */
    private fun handleExistingDownload(downloadId: Long): Boolean {
        val downloadManager =
            appContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query().setFilterById(downloadId)
        val cursor = downloadManager.query(query)

        val columnIndexStatus: Int = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
        val columnIndexUri: Int = cursor.getColumnIndex(DownloadManager.COLUMN_URI)

        if(cursor.moveToFirst()) {
            val status = cursor.getInt(columnIndexStatus)
            val uri = cursor.getString(columnIndexUri)

            downloads[uri]?.let {
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    moveToFinalPath(it)
                    removeDownload(it)
                    cursor.close()
                    return true
                }
            }
        }

        cursor.close()

        return false
    }

    /**
     * Shared cleanup for both completion paths: it stops polling, removes the DownloadManager
     * entry, untracks the URI and unregisters the receiver when nothing is left.
     */
    private fun removeDownload(download: DownloadItem) {
        download.timer?.cancel()

        // A download id of -1 means nothing is known to DownloadManager, so there is nothing to
        // remove there.
        if (download.downloadId != -1L) {
            val manager =
                appContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            manager.remove(download.downloadId)
        }

        downloads.remove(download.mediaUri)

        if (downloads.size == 0) {
            try {
                appContext.unregisterReceiver(completionReceiver)
            } catch (e: IllegalArgumentException) {
                // Can not crash the app if the receiver does not exist (we expect this).
            }
        }
    }

    private fun moveToFinalPath(download: DownloadItem) {
        val fromPath = File(appContext.getExternalFilesDir(null), download.tempFileName)
        // Anything after the first question mark is dropped from the final name; for example,
        // episode.mp3?token=1 becomes episode.mp3.
        val toPath =
            File(
                appContext.getExternalFilesDir(null),
                download.fileName.split("\\?".toRegex()).toTypedArray()[0]
            )

        // Both paths are in the same external files directory; if the rename fails, onError is
        // reported and the temp file stays where it is.
        if (fromPath.renameTo(toPath)) {
            finishDownload(download)
        } else {
            download.callback.onError("Cannot copy from temporary path to actual path")
        }
    }

    /**
     * Scans the DownloadManager entries that are running, paused, pending or successful and
     * returns the id of the first one whose URI equals url exactly, or -1 if there is none, so
     * failed entries are never reused.
     */
    private fun findDownloadId(url: String): Long {
        val manager = appContext.applicationContext
            .getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query()
        var id = -1L
        query.setFilterByStatus(
            DownloadManager.STATUS_RUNNING or DownloadManager.STATUS_PAUSED or DownloadManager.STATUS_PENDING or DownloadManager.STATUS_SUCCESSFUL
        )
        val cursor = manager.query(query)
        val idIndex = cursor.getColumnIndex(DownloadManager.COLUMN_ID)
        val uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_URI)
        cursor.moveToFirst()
        // For an empty cursor isAfterLast is already true, so the loop is skipped and -1 is
        // returned.
        while (!cursor.isAfterLast) {
            val uri = cursor.getString(uriIndex)
            if (url == uri) {
                id = cursor.getLong(idIndex)
                break
            }
            cursor.moveToNext()
        }
        cursor.close()

        return id
    }

    // Maps a DownloadManager failure reason to the name of its constant.
    private fun reasonText(reason: Int): String {
        return when (reason) {
            DownloadManager.ERROR_CANNOT_RESUME -> "ERROR_CANNOT_RESUME"
            DownloadManager.ERROR_DEVICE_NOT_FOUND -> "ERROR_DEVICE_NOT_FOUND"
            DownloadManager.ERROR_FILE_ALREADY_EXISTS -> "ERROR_FILE_ALREADY_EXISTS"
            DownloadManager.ERROR_FILE_ERROR -> "ERROR_FILE_ERROR"
            DownloadManager.ERROR_HTTP_DATA_ERROR -> "ERROR_HTTP_DATA_ERROR"
            DownloadManager.ERROR_INSUFFICIENT_SPACE -> "ERROR_INSUFFICIENT_SPACE"
            DownloadManager.ERROR_TOO_MANY_REDIRECTS -> "ERROR_TOO_MANY_REDIRECTS"
            DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> "ERROR_UNHANDLED_HTTP_CODE"
            DownloadManager.ERROR_UNKNOWN -> "ERROR_UNKNOWN"
            else -> ""
        }
    }

    private fun startDownload(download: DownloadItem) {
        // The entry is tracked first so that handleExistingDownload and the receiver can find it
        // by URI.
        downloads[download.mediaUri] = download

        val downloadUri: Uri = Uri.parse(download.mediaUri)
        // Reusing a matching DownloadManager entry avoids enqueueing the same URL twice when the
        // map was empty but DownloadManager still knows the download.
        download.downloadId = findDownloadId(download.mediaUri)
        if(download.downloadId == -1L) {
            val outputPath = File(appContext.getExternalFilesDir(null), download.tempFileName)

            // A leftover temp file is deleted first, so the path that moveToFinalPath renames from
            // is not held by an older file.
            if (outputPath.exists()) {
                if (!outputPath.delete()) {
                    TagLogger.debug(
                        "Background Download",
                        "not able to delete file: " + download.tempFileName
                    )
                }
            }

            val manager = appContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val request = DownloadManager.Request(downloadUri).apply {
                setTitle("Downloading: ${download.title}")
                // Show Notification
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                // Set path to download this file
                setDestinationInExternalFilesDir(appContext, null, download.tempFileName)
            }
            download.downloadId = manager.enqueue(request)
        }
        else{
            // An entry that has already finished is completed at once; otherwise polling resumes
            // for it.
            if(handleExistingDownload(download.downloadId))
                return
        }
        startProgressTimer(download)
    }

    private fun startProgressTimer(download: DownloadItem) {
        // The guard keeps a download from getting a second timer. The first poll runs after 500 ms
        // and then every 500 ms on the Timer's own thread, so onProgress is not called on the main
        // thread.
        if(download.timer == null) {
            val manager =
                appContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            download.timer = Timer()
            download.timer?.schedule(ProgressTask(download, manager), 500, 500)
        }
    }

    /**
     * Reads one DownloadManager row on each tick and forwards byte counts; it only stops when
     * stopDownload or removeDownload cancels the timer.
     */
    private class ProgressTask(private val download: DownloadItem, private val manager: DownloadManager ) : TimerTask() {
        override fun run() {
            val query = DownloadManager.Query().setFilterById(download.downloadId)
            val cursor = manager.query(query)

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        val downloadedBytes = cursor.getInt(
                            cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                        ).toLong()
                        val totalBytes = cursor.getInt(
                            cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                        ).toLong()

                        // DownloadManager reports a total of -1 while the size is unknown, so no
                        // progress is sent until the size is known.
                        if(totalBytes != -1L)
                            download.callback.onProgress(downloadedBytes, totalBytes, download.mediaId)
                    }
                } catch (e: java.lang.Exception) {
                    // Errors are only logged, and the next tick tries again.
                    TagLogger.error(PodcastDownloaderTag.getTag(), "DownloadManager get download info Error: ", e);
                }
                cursor.close()
            }
        }
    }

    companion object {

        private var instance: PodcastDownloader? = null
        /**
         * Lazily creates the single instance from the application context so it does not keep a
         * shorter-lived context; later calls ignore the context they pass.
         */
        fun getInstance(context: Context) : PodcastDownloader {
            if(instance == null) {
                instance = PodcastDownloader(context.applicationContext)
            }
            return instance!!
        }

    }
}
