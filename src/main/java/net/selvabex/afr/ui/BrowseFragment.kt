/*
 * Shows the children of one media-browser node as a list inside a parent PodcastDetailFragment,
 * and keeps the parent's refresh spinner and error display in step with loading. onStart builds
 * the adapter and calls onConnected, which resolves the node id, passes it to the host and
 * subscribes to that node. The subscription callback rebuilds the shared items list and redraws
 * it; the list is grouped under artist headers for downloaded episodes, and the callback may also
 * ask for storage permission. A local PODCASTS_UPDATED broadcast and a granted permission both
 * rerun onConnected, and controller callbacks redraw rows so their play state stays current;
 * onStop undoes the subscription and registrations.
 */
package net.selvabex.afr.ui

import app.media.InitStatus
import app.media.MediaLibrary
import app.media.PodcastLibrary
import app.util.IdCodec
import app.playback2.MediaBrowserProvider
import app.playback2.MediaItemWrapper
import app.playback2.BrowseFragmentTag.tag as TAG
import app.items.HeaderItem
import app.list.ListItem
import holders.HeaderViewHolder
import holders.ItemViewHolder
import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v4.media.MediaMetadataCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.analytics.FirebaseAnalytics
import app.device.TagLogger
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import net.selvabex.afr.R

/**
 * The activity must implement BrowserHost (onAttach casts it) and the parent fragment must be a
 * PodcastDetailFragment (onCreateView casts it); either cast throws ClassCastException otherwise.
 */
class BrowseFragment : Fragment() {

    /**
     * setMediaId receives a decoded id or null from syncBrowseSource and onCreateView, and "AFR"
     * from onDestroyView; setBrowsing is true from onCreateView until onDestroyView.
     */
    interface BrowserHost : MediaBrowserProvider {
        fun setMediaId(mediaId: CharSequence?)
        fun setBrowsing(browsing: Boolean)
    }

    /**
     * The id resolved by the latest onConnected, which onStop unsubscribes from; null until
     * onConnected has run.
     */
    private var mediaId: String? = null
    /**
     * Set in onAttach and cleared in onDetach; every use goes through ?., so calls after detach do
     * nothing.
     */
    private var host: BrowserHost? = null

    /**
     * True only while the rationale dialog is showing, so loads that arrive meanwhile do not
     * prompt again; the dialog's OK button resets it before launching the request.
     */
    private var permissionRequested = false
    /**
     * Registered in a field initializer because the Activity Result API requires registration
     * before the fragment is started.
     */
    private val permissionLauncher = this.registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> onStoragePermissionResult(granted) }

    /**
     * Assigned in onCreateView; recyclerView and showFragment are read later by onStart and the
     * callbacks.
     */
    private lateinit var recyclerView: RecyclerView
    private var mediaRepository = MediaLibrary.Companion.getInstance()
    private var podcastLibrary = PodcastLibrary.getInstance()
    /**
     * The adapter holds this same list object, so onChildrenLoaded clears and refills it in place
     * and then only needs notifyDataSetChanged.
     */
    private val items: MutableList<ListItem> = mutableListOf()
    /**
     * Recreated on every onStart; callbacks that touch it before the first onStart would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var browserAdapter: BrowserAdapter

    private lateinit var showFragment: PodcastDetailFragment

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Falls back to null when there are no arguments or no "media_id" key; onConnected then uses
     * the browser root instead.
     */
    fun getMediaId(): String? {
        val bundle = arguments
        if (bundle != null) {
            return bundle.getString("media_id")
        }
        return null
    }

    /**
     * False when there are no arguments; the value becomes the adapter's downloadMode.
     */
    private fun isDownloadRequested(): Boolean {
        val bundle = arguments
        return bundle != null && bundle.getBoolean("download")
    }

    private fun getBrowserConnection(): MediaBrowserCompat? {
        return host?.getMediaBrowser()
    }

    /**
     * Registered in onStart and unregistered in onStop, so updates only reload the list while the
     * fragment is started.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            TagLogger.debug(TAG, "Podcasts Updated")
            onConnected()
        }
    }

    /**
     * On grant, onConnected resubscribes and the list reloads; on denial nothing else changes.
     */
    private fun onStoragePermissionResult(granted: Boolean) {
        if (granted) {
            TagLogger.debug(TAG, "External storage permission granted.")
            onConnected()
        } else {
            TagLogger.debug(TAG, "External storage permission was not granted.")
        }
    }

    /**
     * Each row computes its play state from the controller in onBindViewHolder, so redrawing every
     * row is enough to refresh the play and pause icons.
     */
    private val controllerCallback = object : MediaControllerCompat.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            super.onMetadataChanged(metadata)
            if (metadata == null) return
            TagLogger.debug(TAG, "Received metadata change to media "
                    + metadata.description.mediaId)
            browserAdapter.notifyDataSetChanged()
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            super.onPlaybackStateChanged(state)
            TagLogger.debug(TAG, "Received state change: $state")

            // Skipped when the fragment has no context, since requireActivity would throw there.
            if(context?.getApplicationContext() != null)
                showFragment.checkForUserVisibleErrors(
                    false,
                    requireActivity().applicationContext
                )
            browserAdapter.notifyDataSetChanged()
        }
    }

    private val subscriptionCallback: MediaBrowserCompat.SubscriptionCallback = object :
        MediaBrowserCompat.SubscriptionCallback() {
        // Every step runs inside one try so that any failure while rebuilding still turns off the
        // parent's refresh spinner.
        override fun onChildrenLoaded(parentId: String, children: List<MediaBrowserCompat.MediaItem>) {
            try {
                TagLogger.debug(
                    TAG, "fragment onChildrenLoaded, parentId="
                            + parentId + " count=" + children.size
                )
                if(context != null)
                    showFragment.checkForUserVisibleErrors(
                        children.isEmpty(),
                        requireActivity().applicationContext
                    )
                // Artist of the last header added; it starts empty, so the first episode with a
                // non-empty artist always gets a header.
                var currentHeader = ""

                // Cleared before refilling; without this, every reload would append duplicates.
                items.clear()

                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Podcast")
                // The analytics item name is what parentId names (a show name), not the raw id.
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, IdCodec.decode(parentId))
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)

                // A header is added only when an episode's artist differs from the previous
                // header, so grouping follows the order of children: artists A, A, B, A give
                // headers A, B, A. Episodes with no metadata or an empty artist get no header and
                // sit under the previous one.
                if (parentId == "Downloaded Podcasts") {
                    showFragment.checkForUserVisibleErrors(
                        false,
                        requireActivity().applicationContext
                    )
                    // group downloaded episodes under a header per artist
                    for (item in children) {
                        if (item.description.mediaId != null) {
                            val episodeId: String =
                                IdCodec.decode(item.description.mediaId!!)
                            // An empty decoded id skips the metadata lookup, but the episode row
                            // is still added below.
                            if (episodeId.length > 0) {
                                val episodeMetadata: MediaMetadataCompat? =
                                    mediaRepository.getMetadata(episodeId)
                                if (episodeMetadata != null &&
                                    episodeMetadata
                                        .getString(MediaMetadataCompat.METADATA_KEY_ARTIST).length > 0 &&
                                    currentHeader != episodeMetadata
                                        .getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
                                ) {
                                    val headItem = HeaderItem(
                                        episodeMetadata
                                            .getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
                                    )
                                    items.add(headItem)
                                    currentHeader = episodeMetadata
                                        .getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
                                }
                            }
                        }
                        // Every child becomes a row, whether or not a header was added before it.
                        items.add(MediaItemWrapper(item))
                    }
                    showFragment.setSwipeRefreshing(false)
                } else {
                    showFragment.checkForUserVisibleErrors(
                        children.isEmpty(),
                        requireActivity().applicationContext
                    )
                    for (item in children) {
                        items.add(MediaItemWrapper(item))
                    }
                }

                // still refreshing list, keep the message on refreshing
                // set to false when show metadata eventually loads
                if (children.isEmpty()) showFragment.setSwipeRefreshing(false)
                else if (children[0].description.mediaId != null) {
                    // The first child's decoded id is looked up as a podcast, and the spinner
                    // stops when it has no metadata, has an empty artist, or its artist's load
                    // state is INITIALIZED. Otherwise the spinner stays on until a later reload,
                    // such as one started by the update broadcast, finds the show loaded.
                    val podcastId: String = IdCodec.decode(children[0].description.mediaId!!)
                    val podcast = podcastLibrary.getPodcastById(podcastId)
                    val podcastMetadata = podcast?.getMetadata()
                    val artistName = podcastMetadata?.getString(
                        MediaMetadataCompat.METADATA_KEY_ARTIST
                    )
                    if (podcastMetadata == null || podcastMetadata
                            .getString(MediaMetadataCompat.METADATA_KEY_ARTIST).length <= 0 ||
                        ((podcastLibrary.getShowLoadStates()[artistName] != null) &&
                            (podcastLibrary.getShowLoadStates()[artistName] ==
                            InitStatus.INITIALIZED))
                    ) {
                        showFragment.setSwipeRefreshing(false)
                    }
                }

                // Checked on every load, but only acts when the permission is missing and no
                // rationale dialog is already showing.
                if (ContextCompat.checkSelfPermission(
                        requireActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED && !permissionRequested
                ) {
                    // When a rationale is due, a non-cancelable dialog is shown and only its OK
                    // button launches the request; otherwise the request is launched right away.
                    // The result arrives in onStoragePermissionResult.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                    ) {
                        // Display a dialog with rationale.
                        permissionRequested = true
                        val alertDialogBuilder =
                            AlertDialog.Builder(requireActivity())
                        alertDialogBuilder
                            .setMessage(
                                "The external storage permission is used to download podcasts." +
                                        " Without it you will not be able to download podcasts."
                            )
                            .setCancelable(false)
                            .setPositiveButton(
                                "OK"
                            ) { _, _ ->
                                permissionRequested = false
                                permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            }
                        val alertDialog = alertDialogBuilder.create()
                        alertDialog.show()
                    } else {
                        permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    }
                }

                // One full redraw after the list is rebuilt and the parent is updated.
                browserAdapter.notifyDataSetChanged()
            } catch (t: Throwable) {
                TagLogger.error(
                    TAG, "Error on onChildrenLoaded ", t)
                showFragment.setSwipeRefreshing(false)
            }
        }

        // The log line prints the fragment's tag, not parentId; the spinner stops whether or not
        // the fragment is still attached.
        override fun onError(parentId: String) {
            TagLogger.error(
                TAG,"browse fragment subscription onError, id=" + tag
            )
            showFragment.setSwipeRefreshing(false)
            // The toast and the error display need an activity, so they are skipped once the
            // fragment has lost its context.
            if(context?.applicationContext != null) {
                Toast.makeText(
                    requireActivity(), R.string.error_loading_media,
                    Toast.LENGTH_LONG
                ).show()
                showFragment.checkForUserVisibleErrors(
                    true,
                    requireActivity().applicationContext
                )
            }
        }
    }

    /**
     * A mediaId of "AFR" sends null to the host; any other non-null id is decoded first, and a
     * null id leaves the host unchanged.
     */
    private fun syncBrowseSource() {
        if ("AFR" == mediaId) {
            host?.setMediaId(null)
            return
        }
        mediaId?.let { nonNullMediaId ->
            TagLogger.debug(TAG, IdCodec.decode(nonNullMediaId))
            host?.setMediaId(IdCodec.decode(nonNullMediaId))
        }
    }

    /**
     * Runs before onStart, which depends on the recyclerView and showFragment set here.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        TagLogger.debug(TAG, "onCreate")

        val rootView: View = inflater.inflate(R.layout.fragment_list, container, false)

        // This fragment must be a child of PodcastDetailFragment, or this cast throws.
        showFragment = parentFragment as PodcastDetailFragment
        recyclerView = rootView.findViewById(R.id.podcast_list)
        // This local value shadows the field; the field itself is set later in onConnected.
        val mediaId = getMediaId()
        if (mediaId != null) {
            host?.setMediaId(IdCodec.decode(mediaId))
        }
        host?.setBrowsing(true)
        return rootView
    }

    /**
     * Undoes onCreateView by giving the host "AFR" and turning browsing off.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        host?.setMediaId("AFR")
        host?.setBrowsing(false)
    }

    override fun onDetach() {
        super.onDetach()
        host = null
    }

    /**
     * The adapter is built before onConnected because the subscription and controller callbacks
     * call notifyDataSetChanged on it. The items list survives restarts, so a new adapter shows
     * the previous rows until the next load.
     */
    override fun onStart() {
        super.onStart()
        val mediaId = getMediaId()
        val mediaBrowser = getBrowserConnection()
        TagLogger.debug(TAG, "onStart, mediaId=$mediaId onConnected=${mediaBrowser?.isConnected}")

        firebaseAnalytics = FirebaseAnalytics.getInstance(requireActivity())
        // downloadMode comes from the "download" argument and is passed to every media row's bind.
        browserAdapter = BrowserAdapter(requireActivity(), items,
            isDownloadRequested())
        mediaRepository.init(requireActivity())

        recyclerView.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(requireActivity())
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = browserAdapter
        browserAdapter.notifyDataSetChanged()
        onConnected()
        LocalBroadcastManager
            .getInstance(requireActivity())
            .registerReceiver(
                receiver,
                IntentFilter("net.selvabex.afr.PODCASTS_UPDATED")
            )

    }

    /**
     * Throws ClassCastException if the activity does not implement BrowserHost.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        host = context as BrowserHost
    }

    /**
     * Returns early when detached, which skips unsubscribing and unregistering.
     */
    override fun onStop() {
        super.onStop()
        if (getContext() == null) return

        val mediaBrowser = getBrowserConnection()
        // Unsubscribes only on a connected browser; mediaId is the id from the last onConnected.
        if (mediaBrowser != null && mediaBrowser.isConnected) {
            mediaId?.let { nonNullMediaId ->
                mediaBrowser.unsubscribe(nonNullMediaId) }
        }

        MediaControllerCompat.getMediaController(requireActivity())?.unregisterCallback(
            controllerCallback
        )
        // If unregistering throws IllegalArgumentException, it is logged and the stop still
        // completes.
        try {
            LocalBroadcastManager
                .getInstance(requireActivity())
                .unregisterReceiver(receiver)
        } catch (e: IllegalArgumentException) {
            TagLogger.debug(TAG, "mPodcastsUpdate receiver not registered")
        }
    }

    /**
     * Called from onStart, the update broadcast and a granted permission, so it must tolerate
     * repeats. It returns early when the fragment is being removed or has no context. The id is
     * resolved from the arguments first and then from the browser root.
     */
    fun onConnected() {
        TagLogger.debug(TAG, "OnConnected")
        if (isRemoving) return
        if (getContext() == null) return

        mediaId = getMediaId()
        if (mediaId == null) {
            mediaId = getBrowserConnection()?.getRoot()
        }
        syncBrowseSource()

        // Turned off again by onChildrenLoaded or onError once the subscription answers.
        showFragment.setSwipeRefreshing(true)

        val freshMediaId = mediaId
        // Unsubscribing first drops any earlier subscription to the same id, so each call starts a
        // fresh load through subscriptionCallback. With no browser connection, both calls are
        // skipped.
        if (freshMediaId != null) {
            getBrowserConnection()?.unsubscribe(freshMediaId)
            getBrowserConnection()?.subscribe(freshMediaId, subscriptionCallback)
        }

        // The callback is registered again on every call, and onStop unregisters it.
        val controller = MediaControllerCompat.getMediaController(requireActivity())
        if (controller != null) {
            controller.registerCallback(controllerCallback)
        }
    }

    /**
     * Reads the fragment's live items list; view type 1 is a header row, and 0 is a media row.
     */
    private class BrowserAdapter(private val activity: Activity,
                         private val items: List<ListItem>,
                         private val downloadMode: Boolean)
        : RecyclerView.Adapter<ItemViewHolder>() {

        override fun getItemViewType(position: Int): Int {
            val item = items[position]

            return if (item != null && item.isHeader) 1 else 0
        }

        /**
         * The casts rely on onCreateViewHolder creating a HeaderViewHolder for headers and a
         * PodcastItemViewHolder for all other rows.
         */
        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            val item = items[position]

            if (item != null) {
                if (item.isHeader) {
                    val headerViewHolder = holder as HeaderViewHolder
                    val headerItem = item as HeaderItem
                    headerViewHolder.textView.text = headerItem.title
                } else {
                    // bind item to view
                    val podcastItemViewHolder = holder as PodcastItemViewHolder
                    val mediaItemWrapper = item as MediaItemWrapper

                    // Shadows the outer item; from here on, item is the wrapped
                    // MediaBrowserCompat.MediaItem.
                    val item = mediaItemWrapper.getMediaItem()
                    // 1 = not the current item, 2 = current but not playing, 3 = playing
                    var playbackState = 1
                    val mediaController = MediaControllerCompat.getMediaController(
                        activity
                    )
                    val metadata: MediaMetadataCompat? = mediaController?.metadata
                    val mediaId = mediaController?.metadata?.description?.mediaId
                    // if media in queue item is playing, set correct play/pause icon
                    if (metadata != null && mediaId != null &&
                        item.description.mediaId != null &&
                        mediaId.contains(
                            IdCodec.decode((item.description.mediaId)!!)
                                .replace("D", ""))) {
                        val mediaControllerPlaybackState: PlaybackStateCompat? =
                            mediaController?.getPlaybackState()
                        // ERROR, NONE and STOPPED leave the row at 1; PLAYING gives 3, and every
                        // other state, such as paused or buffering, gives 2.
                        if (mediaControllerPlaybackState != null &&
                            !(arrayOf(
                                PlaybackStateCompat.STATE_ERROR,
                                PlaybackStateCompat.STATE_NONE,
                                PlaybackStateCompat.STATE_STOPPED
                            ).contains(mediaControllerPlaybackState.getState()))) {
                            playbackState = if (mediaControllerPlaybackState.getState() ==
                                PlaybackStateCompat.STATE_PLAYING) 3
                            else 2
                        }
                    }
                    podcastItemViewHolder.bind(
                        activity,
                        item.description,
                        mediaItemWrapper,
                        playbackState,
                        downloadMode)
                }
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * View type 0 inflates the media layout, and any other value inflates the header layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            return if (viewType == 0) {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_media, parent, false)
                PodcastItemViewHolder(view, parent)
            } else {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_header, parent, false)
                HeaderViewHolder(view)
            }
        }
    }

    companion object {
        /**
         * Creates the fragment with no arguments, so getMediaId returns null and onConnected
         * browses from the root.
         */
        fun newInstance(): BrowseFragment {
            return BrowseFragment()
        }
    }
}
