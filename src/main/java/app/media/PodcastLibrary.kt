package app.media

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.device.AppInfoUrlBuilder
import app.device.AsyncExecutor
import app.device.TagLogger
import app.model.Episode
import app.podcast.db.PodcastDatabase
import app.res.FeedUrlStrings
import app.media.InitStatus as LoadState
import app.media.TrackItem as PodcastRecord
import java.util.Collections
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentSkipListMap
import net.selvabex.afr.core.audioplayer.MediaService

/**
 * Repository Layer
 * Handles data access and orchestrates between database and network
 * 
 * Responsibilities:
 * - Coordinate between PodcastDatabase and remote fetching
 * - Manage in-memory cache of metadata
 * - Decide when to use cache vs database vs network
 * - Single shared instance via getInstance()
 */
internal class PodcastLibrary {
    /**
     * Created on first use. init() must run before any method that touches database, mediaProvider
     * or uiModeManager, since those are lateinit and throw until set.
     */
    companion object {
        private var instance: PodcastLibrary? = null
        private val TAG = PodcastLibraryTag.getTag()

        fun getInstance(): PodcastLibrary {
            if (instance == null) {
                instance = PodcastLibrary()
            }
            return instance!!
        }

        /**
         * Callback for when show podcasts are fetched from web
         */
        private fun onShowPodcastsFetched(
            podcastLibrary: PodcastLibrary,
            showName: String,
            originalLoadState: LoadState?,
            mediaService: MediaService,
            mediaId: String,
            onStateChange: (Boolean) -> Unit,
            podcasts: List<Episode>
        ) {
            //Save to DB, update cache and update LoadStates
            if (podcasts.any()) {
                // Must run before the index is rebuilt, because it finds the show's ids through
                // the existing genre entry. Once rebuilt, the stale ids would no longer be
                // reachable by show name. An empty fetch skips this whole block, so cache and
                // database keep their old episodes.
                podcastLibrary.removePodcastsByShow(showName)
                podcastLibrary.database.deleteShow(showName)

                for (episode in podcasts) {
                    podcastLibrary.database.insertPodcast(episode)
                }

                // Re-reads from the database instead of using the fetched list, so the published
                // metadata matches what was actually stored.
                for (episode in podcastLibrary.database.getPodcastsByShow(showName)) {
                    podcastLibrary.mediaProvider.updateMetadata(episode.id, podcastLibrary.toMediaMetadata(episode))
                }

                podcastLibrary.rebuildGenreIndex()

                // With INITIALIZED_DB the caller was already answered from cached rows, so the
                // browser is told to reload children rather than calling back a second time.
                if (originalLoadState == LoadState.INITIALIZED_DB) {
                    mediaService.notifyChildrenChanged(mediaId)
                    // The show's episode list (BrowseFragment) reloads on this and stops refreshing.
                    LocalBroadcastManager.getInstance(mediaService).sendBroadcast(Intent("net.selvabex.afr.PODCASTS_UPDATED"))
                } else {
                    // Reads the state WebPodcastFetch.call() set before this callback ran: true
                    // only when the fetch returned episodes.
                    onStateChange(podcastLibrary.showLoadStates.get(showName) == LoadState.INITIALIZED)
                }
            } else if (originalLoadState != LoadState.INITIALIZED_DB) {
                onStateChange(false)
            }
        }

        /**
         * Callback for when recent podcasts are fetched from web
         */
        private fun onRecentsFetched(
            podcastLibrary: PodcastLibrary,
            originalLoadState: LoadState,
            mediaService: MediaService,
            mediaId: String,
            onStateChange: (Boolean) -> Unit,
            podcasts: List<Episode>
        ) {
            //Save to DB, update cache and update LoadStates
            if (podcasts.any()) {
                podcastLibrary.database.clearRecentPodcasts()
                // "recents" is the genre toMediaMetadata gives to ids ending with "r".
                podcastLibrary.removePodcastsByShow("recents") //clear recents

                for (episode in podcasts) {
                    podcastLibrary.database.insertRecentPodcast(episode)
                }

                for (episode in podcastLibrary.database.getRecentPodcasts()) {
                    podcastLibrary.mediaProvider.updateMetadata(episode.id, podcastLibrary.toMediaMetadata(episode))
                }

                podcastLibrary.rebuildGenreIndex()

                if (originalLoadState == LoadState.INITIALIZED_DB) {
                    mediaService.notifyChildrenChanged(mediaId)
                } else {
                    onStateChange(podcastLibrary.recentsLoadState == LoadState.INITIALIZED)
                }
            } else if (originalLoadState != LoadState.INITIALIZED_DB) {
                onStateChange(false)
            }
        }

        /**
         * Comparator for sorting downloaded podcasts by artist then filename
         */
        private fun compareByArtistThenFileName(compareItem1: MediaMetadataCompat, compareItem2: MediaMetadataCompat): Int {
            // Orders by artist ascending, ignoring case, then by file name descending. Example:
            // artists "a" and "B" give "a" first; with equal artists, files "x2" and "x1" give
            // "x2" first.
            val artistComp1 = compareItem1.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
            val artistComp2 = compareItem2.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
            val artistComparison = artistComp1.compareTo(artistComp2, ignoreCase = true)

            if (artistComparison == 0) {
                val filenameComp1 = compareItem1.getString("__file_name__")
                val filenameComp2 = compareItem2.getString("__file_name__")
                return filenameComp2.compareTo(filenameComp1, ignoreCase = true)
            }

            return artistComparison
        }
    }

    private lateinit var appContext: Context
    private lateinit var database: PodcastDatabase
    private lateinit var mediaProvider: MediaLibrary
    private val webClient = RemoteTrackSource()

    // In-memory caches
    private var metadataById = ConcurrentSkipListMap<String, PodcastRecord>()
    /**
     * Keyed by genre as set in toMediaMetadata, so show names, "recents" and "Downloaded Podcasts"
     * share one key space.
     */
    private var podcastsByGenre = ConcurrentSkipListMap<String, MutableList<MediaMetadataCompat>>()

    // Load state tracking
    private var showLoadStates = ConcurrentSkipListMap<String, LoadState>()
    private var downloadedLoadState: LoadState = LoadState.NON_INITIALIZED
    private var recentsLoadState: LoadState = LoadState.NON_INITIALIZED

    private lateinit var uiModeManager: UiModeManager

    fun init(context: Context, mediaProvider: MediaLibrary) {
        appContext = context.applicationContext
        this.mediaProvider = mediaProvider

        database = PodcastDatabase.get(appContext)
        uiModeManager = appContext.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
    }

    /**
     * Both branches leave the show at NON_INITIALIZED. This also registers a new show, which
     * matters because the later state updates use replace(), and replace() does nothing for an
     * absent key.
     */
    fun resetShowLoadState(name: String) {
        if(showLoadStates.containsKey(name)){
            showLoadStates.replace(name, LoadState.NON_INITIALIZED)
        } else {
            showLoadStates.put(name, LoadState.NON_INITIALIZED)
        }
    }

    fun putPodcast(mediaId: String, metadata: PodcastRecord) {
        metadataById.put(mediaId, metadata)
    }

    fun rebuildGenreIndex() {
        // Built into a fresh map and swapped in at the end, so readers see either the old index or
        // the complete new one. Every record needs a non-null genre, since the skip-list map
        // rejects null keys.
        val lookup = ConcurrentSkipListMap<String, MutableList<MediaMetadataCompat>>()

        // Group the metadata of each record by genre
        for (record in metadataById.values) {
            val genre = record.metadata.getString(MediaMetadataCompat.METADATA_KEY_GENRE)

            if (lookup.get(genre) == null) {
                lookup.put(genre, ArrayList())
            }

            lookup.get(genre)?.add(record.metadata)
        }

        podcastsByGenre = lookup
    }

    fun updateDownloadStatus(podcastId: String, status: Long) {
        TagLogger.debug(TAG, "removeLocalUrl podcast id: $podcastId")

        val podcastRecord = getPodcastById(podcastId)
        val metadata = podcastRecord?.metadata
        // Removes every "D" in the id, not just a trailing one. Example: "123D" looks up "123".
        val downloadedRecord = getPodcastById(podcastId.replace("D", "", false))
        val downloadedMetadata = downloadedRecord?.metadata

        if (metadata != null) {
            val clone = MediaMetadataCompat.Builder(metadata)
                .putLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS, status)
                .build()

            mediaProvider.updateMetadata(podcastId, clone)
        }

        // The mediaId check here is what makes the !! below hold.
        if (downloadedMetadata != null && downloadedMetadata.description?.mediaId != null) {
            val clone = MediaMetadataCompat.Builder(downloadedMetadata)
                .putLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS, status)
                .build()

            val localMediaId = clone.description.mediaId!!
            mediaProvider.updateMetadata(localMediaId, clone)
        }

        rebuildGenreIndex()
    }

    fun removePodcastsByShow(show: String) {
        TagLogger.debug(TAG, "Delete podcasts by show")

        // Only ids present in the current index for this show are dropped. If the show is not
        // indexed, nothing is removed.
        val prevPodcastsForShow = podcastsByGenre.get(show)

        if(prevPodcastsForShow != null){
            for(podcast in prevPodcastsForShow) {
                 metadataById.remove(podcast.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
            }

            podcastsByGenre.remove(show)
        }
    }

    fun clearDownloadById(mediaId: String){
        TagLogger.debug(TAG, "clearDownloadById: $mediaId")

        // Remove from in-memory cache
        if(mediaId.endsWith("D")){
            metadataById.remove(mediaId)
        } else {
            metadataById.remove(mediaId+"D")
        }

        // Forces the next download request to reload from the database.
        downloadedLoadState = LoadState.NON_INITIALIZED
        getDownloadedPodcasts()
    }

    fun getShowLoadStates(): ConcurrentSkipListMap<String, LoadState>{
        return showLoadStates
    }

    fun getDownloadedPodcasts(): Iterable<MediaMetadataCompat>? {
        // Returns empty until a database load has set INITIALIZED, even if cached records exist.
        if (downloadedLoadState == LoadState.INITIALIZED && podcastsByGenre.containsKey("Downloaded Podcasts")) {
            val downloadedPodcasts = podcastsByGenre.get("Downloaded Podcasts")

            if (downloadedPodcasts != null) {
                // Sorts the shared index list in place, so every holder of that list sees the new
                // order.
                Collections.sort(
                    downloadedPodcasts
                ) { o1, o2 -> compareByArtistThenFileName(o1, o2) }
            }

            return downloadedPodcasts
        }

        return emptyList()
    }

    fun requestDownloadedPodcasts(callback: (Boolean) -> Unit) {
        TagLogger.debug(TAG, "getDownloadedPodcasts called")
        downloadedLoadState = LoadState.NON_INITIALIZED
        loadDownloadedPodcastsFromDb()
        // Synchronous. False when the database holds no downloaded rows.
        callback(downloadedLoadState == LoadState.INITIALIZED) // Return true only if loaded successfully
    }

    fun getPodcastById(mediaId: String): PodcastRecord? {
        if (metadataById.containsKey(mediaId)) {
            return metadataById.get(mediaId)
        }

        return null
    }

    fun getPodcastForShow(url: String, name: String, service: MediaService, parentMediaId: String, callback: (Boolean) -> Unit) {
        TagLogger.debug(TAG, "getPodcastForShow")
        // A show already filled from the web is served from cache with no refetch.
        if (showLoadStates.get(name) == LoadState.INITIALIZED) {
            callback(true)
            return
        }

        // Load from database immediately (synchronously)
        if (uiModeManager.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION) {
            loadPodcastsByShowFromDb(name)
        }

        // Only signal initial success if we actually have cached data to show
        if (showLoadStates.get(name) == LoadState.INITIALIZED_DB) {
            callback(true)
        }
        // Captured after the database load, so it records whether the caller was already answered.
        // The fetch callback uses this to choose between calling back and notifying children. If
        // the fetch returns nothing, a caller not yet answered is called back with false.
        val originalLoadState = showLoadStates.get(name)

        // Asynchronously fetch fresh data from web
        val executor = AsyncExecutor()
        val fetcher = WebPodcastFetch(url, name)
        executor.execute(
            fetcher
        ) { episodes -> onShowPodcastsFetched(this, name, originalLoadState, service, parentMediaId, callback, episodes as List<Episode>) }
    }

    fun getPodcastsByShow(show: String): Iterable<MediaMetadataCompat>? {
        TagLogger.debug(TAG, "getPodcastsByShow: $show")

        if (!podcastsByGenre.containsKey(show)) {
            return emptyList()
        }

        // The first item's id suffix decides the ordering for the whole list. The result is a new
        // sorted list and the index is left unchanged.
        var result: List<MediaMetadataCompat>? = podcastsByGenre.get(show)

        if (!result.isNullOrEmpty()) {
            val firstMetadata = result[0]
            val mediaId = firstMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)

            // Recents are ordered newest first, with equal dates ordered by media id descending.
            if (mediaId.endsWith("r")) {
                val dateComparator: Comparator<MediaMetadataCompat> = DateDescComparator()
                val mediaIdTieBreakComparator: Comparator<MediaMetadataCompat> =
                    MediaIdTieBreakComparator(dateComparator)

                result = result.sortedWith(
                    mediaIdTieBreakComparator
                )
            } else {
                result = result.sortedWith(
                    DateComparator()
                )
            }
        }

        return result
    }

    fun getRecentPodcast(parentMediaId: String, service: MediaService, callback: (Boolean) -> Unit) {
        TagLogger.debug(TAG, "getRecentPodcast")
        if (recentsLoadState == LoadState.INITIALIZED) {
            callback(true)
            return
        }

        // Load from database immediately (synchronously)
        if (uiModeManager.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION) {
            loadRecentPodcastsFromDb()
        }

        // Only signal initial success if we actually have cached data to show
        if (recentsLoadState == LoadState.INITIALIZED_DB) {
            callback(true)
        }
        val originalLoadState = recentsLoadState

        // Asynchronously fetch fresh data from web
        val context = service.applicationContext
        val executor = AsyncExecutor()
        val fetcher = RecentPodcastFetch(context)
        executor.execute(
            fetcher
        ) { episodes -> onRecentsFetched(this, originalLoadState, service, parentMediaId, callback, episodes as List<Episode>) }
    }

    /**
     * Fetches the recent podcasts from the web
     */
    private inner class RecentPodcastFetch(private val context: Context) : Callable<List<Episode>> {
        override fun call(): List<Episode> {
            TagLogger.debug(TAG, "Get Recent Podcasts From Web")

            // Runs on the executor thread before onRecentsFetched. INITIALIZING marks the fetch as
            // in progress, and an empty result restores the earlier state.
            val originalLoadState = recentsLoadState
            recentsLoadState = LoadState.INITIALIZING
            val url = context.getResources().getString(FeedUrlStrings.recentPodcastsUrl)
            val apiUrl = AppInfoUrlBuilder.buildAppInfoUrl(url, context)
            val episodes = try { webClient.fetchTracks(apiUrl) } catch (e: RuntimeException) { emptyList<Episode>() }

            // Mark as INITIALIZED
            if (episodes.any()) {
                recentsLoadState = LoadState.INITIALIZED
            } else {
                // If fetch failed, restore original state
                recentsLoadState = originalLoadState
            }

            return episodes
        }
    }

    private inner class WebPodcastFetch(
        private val url: String,
        private val name: String
    ) : Callable<List<Episode>> {
        override fun call(): List<Episode> {
            TagLogger.debug(TAG, "Get Podcasts From Web")

            // Null means the show was never registered, so the replace calls below have no effect.
            val originalLoadState = getShowLoadStates().get(name)
            getShowLoadStates().replace(name, LoadState.INITIALIZING)
            val episodes = try { webClient.fetchTracks(url) } catch (e: RuntimeException) { emptyList<Episode>() }

            // Mark as INITIALIZED
            if (episodes.any()) {
                getShowLoadStates().replace(name, LoadState.INITIALIZED)
            } else {
                // If fetch failed, restore original state
                if (originalLoadState != null) {
                    getShowLoadStates().replace(name, originalLoadState)
                }
            }

            return episodes
        }
    }

    /**
     * Load recent podcasts FROM DATABASE (synchronous)
     * Populates memory cache
     */
    private fun loadRecentPodcastsFromDb() {
        TagLogger.debug(TAG, "getRecentPodcastsFromDB Started")

        // Load from database
        val episodes = database.getRecentPodcasts()
        if (!episodes.any()) {
            return // recentsLoadState is left unchanged
        }

        // Populate metadata cache
        for (episode in episodes) {
            metadataById.put(episode.id, PodcastRecord(episode.id, toMediaMetadata(episode)))
        }

        // Rebuild genre index for browse operations
        rebuildGenreIndex()

        // Only rows whose ids end with "r" land under "recents". The state becomes
        // INITIALIZED_DB only if at least one did.
        if (getPodcastsByShow("recents") != null) {
            val podcasts = getPodcastsByShow("recents")
            if (podcasts != null && podcasts.any()) {
                recentsLoadState = LoadState.INITIALIZED_DB
            }
        }
    }

    /**
     * Load downloaded podcasts FROM DATABASE (synchronous)
     * Populates memory cache
     */
    private fun loadDownloadedPodcastsFromDb() {
        TagLogger.debug(TAG, "getDownloadedPodcastsFromDB Started")

        // Load from database
        val episodes = database.getDownloadedPodcasts()
        if (!episodes.any()) {
            return // downloadedLoadState remains NON_INITIALIZED
        }

        // Populate metadata cache
        for (episode in episodes) {
            // Rows are added under their own ids, so existing entries with the same id are
            // overwritten rather than duplicated.
            metadataById.put(episode.id, PodcastRecord(episode.id, toMediaMetadata(episode)))
        }

        // Rebuild genre index for browse operations
        rebuildGenreIndex()

        // Mark as INITIALIZED
        downloadedLoadState = LoadState.INITIALIZED
    }

    /**
     * Load podcasts for a show FROM DATABASE (synchronous)
     * Populates memory cache
     */
    private fun loadPodcastsByShowFromDb(show: String) {
        TagLogger.debug(TAG, "getPodcastsFromDB Started: $show")

        // Load from database
        val episodes = database.getPodcastsByShow(show)
        if (!episodes.any()) {
            return // showLoadStates is left unchanged for this show
        }

        // Populate metadata cache
        for (episode in episodes) {
            metadataById.put(episode.id, PodcastRecord(episode.id, toMediaMetadata(episode)))
        }

        // Rebuild genre index for browse operations
        rebuildGenreIndex()

        if (getPodcastsByShow(show) != null) {
            val podcasts = getPodcastsByShow(show)
            if (podcasts != null && podcasts.any()) {
                // replace() has no effect unless resetShowLoadState has registered this show.
                showLoadStates.replace(show, LoadState.INITIALIZED_DB)
            }
        }
    }

    /**
     * Convert database entity to MediaMetadataCompat
     */
    private fun toMediaMetadata(episode: Episode): MediaMetadataCompat {
        val genre: String //This classifies the episode into a group based on the podcast source

        // These suffixes pick the genre keys that getPodcastsByShow, removePodcastsByShow and
        // getDownloadedPodcasts look up. Any other id is grouped by its show name.
        if (episode.id.endsWith("r")) {
            genre = "recents"
        } else if (episode.id.endsWith("D")) {
            genre = "Downloaded Podcasts"
        } else {
            genre = episode.show
        }

        return MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, episode.id)
            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, episode.url)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, episode.show)
            .putString(MediaMetadataCompat.METADATA_KEY_DATE, episode.date)
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, episode.image)
            .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, episode.showImage)
            .putString(MediaMetadataCompat.METADATA_KEY_GENRE, genre)
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, episode.title)
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, episode.duration.toLong())
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, episode.subtitle)
            .putString("__file_name__", episode.filename)
            .putString("__site_url__", episode.siteUrl)
            .putLong(
                MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS,
                if (episode.isAvailable) MediaDescriptionCompat.STATUS_DOWNLOADED else MediaDescriptionCompat.STATUS_NOT_DOWNLOADED
            )
            .build()
    }
}
