/*
 * Runs the radio screen: it reads the launch intent (a play-from-search action, a "mediaId" extra,
 * or a saved media id), lays out the songs and recent-podcasts fragments by screen size and by
 * whether music plays, and passes clicks to the media controller. The shared flag playsMusic is
 * set in onStart from the intent and later from NOW_PLAYING_UPDATED broadcasts, and each change
 * drives arrangeFragments. Search extras kept by handleLaunchIntent wait in pendingExtras until
 * onControllerSetup plays them. onStart registers the now-playing receiver, and onStop unregisters
 * it, stops the poller unless a live stream is playing and releases PlaybackManager. onCreate also
 * asks about push notifications and may show an update dialog.
 */
package net.selvabex.afr.ui

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.content.res.TypedArray
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.edit
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import app.playback2.MediaControllerActivity
import app.playback2.RadioActivityTag
import app.util.IdCodec
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.navigation.NavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import app.media.MediaLibrary
import app.media.StreamCatalog
import app.model.Track
import net.selvabex.afr.R
import app.network.NowPlayingPoller
import app.network.PlaybackManager
import push.PushSdk
import app.lineup.PreferencesStore
import app.lineup.ReleaseNotesChecker
import app.device.AsyncExecutor
import app.device.ConnectivityChecker
import app.device.TagLogger

/**
 * Acts as the listener for the songs, recent-podcasts and podcasts fragments and as the host for
 * BrowseFragment, so their clicks and title changes come back to the methods below.
 */
class RadioActivity : MediaControllerActivity(),
    SongsFragment.SongFragmentListener,
    RecentPodcastsFragment.MediaFragmentListener,
    PodcastsFragment.MediaFragmentListener, BrowseFragment.BrowserHost,
    PodcastItemViewHolder.OnMediaItemClickListener {

    private lateinit var mediaLibrary: MediaLibrary
    /**
     * Extras of a play-from-search intent, held because the controller may not be connected yet;
     * null means no search is pending, and onControllerSetup clears it after one use.
     */
    private var pendingExtras: Bundle? = null

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    private lateinit var songsFragment: SongsFragment
    private lateinit var recentPodcastsFragment: RecentPodcastsFragment

    /**
     * Last known music flag. onStart and NowPlayingReceiver compare incoming values against it so
     * that the fragments are rearranged only when the value changes.
     */
    private var playsMusic = false
    /**
     * Kept as one instance so that onStop unregisters the same object that onStart registered.
     */
    private val nowPlayingReceiver = NowPlayingReceiver()

    /**
     * Reads the id from the fragment tagged "show_container", so it is null whenever no podcast
     * detail fragment is present; onSaveInstanceState relies on this.
     */
    private val mediaId: String?
        get() {
            val currentFragment = findShowFragment()

            return currentFragment?.mediaId
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        TagLogger.debug(RadioActivityTag.tag, "onCreate")
        setContentView(R.layout.radio_activity)

        initializeToolbar(false)
        // On recreation the saved media id is passed in, so the detail fragment for that id can be
        // shown again when the intent carries neither a search nor a "mediaId".
        handleLaunchIntent(savedInstanceState, this.intent)

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        this.title = "Lakeside Radio"

        // Select correct nav item
        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        if (navigationView != null) {
            navigationView.menu.findItem(R.id.nav_radio).isChecked = true
        }

        this.mediaLibrary = MediaLibrary.Companion.getInstance()

        this.songsFragment = SongsFragment.newInstance()
        this.recentPodcastsFragment = RecentPodcastsFragment.newInstance()
        /* Setup firebase analytics */
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // Get push notification permissions
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Below API 33 the app asks with its own dialog. Both buttons set the "ask" flag, so
            // after either answer the dialog is not shown again. If the dialog is dismissed
            // without a button, the flag stays false and the question returns on the next
            // onCreate.
            val preference = PreferenceManager.getDefaultSharedPreferences(this)
            val hasSeenDialog = preference.getBoolean("pref_key_push_notifications_ask", false)
            if (!hasSeenDialog) {
                val dialogBuilder = AlertDialog.Builder(this)

                dialogBuilder.setMessage("Would you like to get push notifications from Lakeside Radio?")
                    .setTitle("Push Notifications")

                dialogBuilder.setPositiveButton("Yes") { _, _ ->
                    PushSdk.user.pushSubscription.optIn()

                    // Records that the user was asked and that they opted in; the "No" branch
                    // writes the same ask flag with false.
                    preference
                        .edit {
                            putBoolean("pref_key_push_notifications_ask", true)
                            putBoolean("pref_key_push_notifications", true)
                        }
                }

                dialogBuilder.setNegativeButton("No") { _, _ ->
                    PushSdk.user.pushSubscription.optOut()

                    preference
                        .edit {
                            putBoolean("pref_key_push_notifications_ask", true)
                            putBoolean("pref_key_push_notifications", false)
                        }
                }

                val dialog = dialogBuilder.create()
                dialog.show()
            }
        } else {
            // On API 33 and up, PushSdk handles the system permission request. It runs in
            // lifecycleScope, so the coroutine is tied to this activity's lifecycle.
            lifecycleScope.launch {
                PushSdk.notifications.requestPermission(true)
            }
        }

        // Check for new release
        if (ConnectivityChecker.isAnyNetworkConnected(this)) {
            // The check runs only while ReleaseNotesChecker.enabled is false. remindUpdateLater
            // sets that flag to true, so after "Remind Me Later" later onCreate calls skip the
            // check for as long as the flag stays set.
            if (!ReleaseNotesChecker.enabled) {
                val task = ReleaseNotesChecker.ReleaseNotesTask(this)

                // A result that comes back after this activity is finishing or destroyed (a
                // rotation's new activity runs its own check) shows no dialog.
                AsyncExecutor().execute(
                    task
                ) { result -> if (!isFinishing && !isDestroyed) showUpdateDialog(this, result as ReleaseNotesChecker.ReleaseNotes?) }
            }
        }

        // Runs only on first creation, so recreating the activity (for example, after a rotation)
        // does not open the full-screen player again. Later intents are handled in onNewIntent.
        if (savedInstanceState == null) {
            startFullScreenIfRequested(intent)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        TagLogger.debug(RadioActivityTag.tag, "onNewIntent, intent=$intent")
        // Passes null saved state, so only the new intent's search action or "mediaId" extra can
        // change navigation here.
        handleLaunchIntent(null, intent)
        startFullScreenIfRequested(intent)
    }

    override fun onResume() {
        super.onResume()
        TagLogger.debug(RadioActivityTag.tag, "onResume")
        // The station name selects the poller index: "AFR Talk" starts index 0 and "AFR Music"
        // starts index 1. Any other value, including null, starts no polling.
        val currentStation = RadioPlayerFragment.getCurrentStation()

        if (currentStation == "AFR Talk") {
            NowPlayingPoller.provider.getInstance().startWithIndex(0, applicationContext)
        } else if (currentStation == "AFR Music") {
            NowPlayingPoller.provider.getInstance().startWithIndex(1, applicationContext)
        }
        // Each resume logs a SELECT_CONTENT event with screen name "Radio".
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Radio")
        this.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved under the same key that handleLaunchIntent reads back when no intent data takes
        // precedence.
        val mediaId = this.mediaId

        if (mediaId != null) {
            outState.putString("net.selvabex.afr.audioplayer.MEDIA_ID", mediaId)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onControllerSetup() {
        TagLogger.debug(RadioActivityTag.tag, "send MEDIA_CONTROLLER_CONNECTED")
        // Tells local listeners that the controller is ready before any pending search is played.
        val intent = Intent("net.selvabex.afr.MEDIA_CONTROLLER_CONNECTED")
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        val displayMetrics = this.resources.displayMetrics
        // Width in dp is pixels divided by density. For example, 1920 px at density 3.0 is 640 dp,
        // so in landscape the player is resized; 2560 px at density 2.0 is 1280 dp, so it is not.
        val dpWidth = displayMetrics.widthPixels / displayMetrics.density
        // Is land
        if (this.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && dpWidth < 700) {
            this.resizePlayerView()
        }

        // Replays a voice search held since launch. The query is null when the extras have no
        // "query" key. Clearing pendingExtras stops a later controller setup from playing the same
        // search again.
        if (this.pendingExtras != null) {
            val query = this.pendingExtras?.getString("query")
            val controller = MediaControllerCompat.getMediaController(this)
            controller.transportControls.playFromSearch(query, this.pendingExtras)

            this.pendingExtras = null
        }
    }

    /**
     * If no controller is attached, the click is ignored. Otherwise, playback that is playing,
     * buffering or connecting is stopped before the new media id is played.
     */
    override fun onMediaItemClick(mediaItem: MediaBrowserCompat.MediaItem) {
        TagLogger.debug(RadioActivityTag.tag, "onMediaItemSelected, mediaId=${mediaItem.mediaId}")
        val controller = MediaControllerCompat.getMediaController(this)

        if (controller != null) {
            // Interrupt current playback if it is playing, buffering or connecting
            if (arrayOf(
                    PlaybackStateCompat.STATE_PLAYING,
                    PlaybackStateCompat.STATE_BUFFERING,
                    PlaybackStateCompat.STATE_CONNECTING
                ).contains(controller.playbackState.state)
            ) {
                controller.transportControls.stop()
            }

            // Start the audioplayer
            controller.transportControls.playFromMediaId(mediaItem.mediaId, null)
        }
    }

    /**
     * "Downloaded Podcasts" is used as it stands. Any other title is prefixed, so "Morning"
     * becomes "Podcasts$/Morning", because "$/" is a literal dollar sign: a slash cannot start a
     * string template. navigateToBrowser does nothing if a detail fragment is already shown.
     */
    override fun onMediaSelected(title: String) {
        TagLogger.debug(RadioActivityTag.tag, "onMediaItemSelected, title=$title")

        if (title == "Downloaded Podcasts") {
            navigateToBrowser("Downloaded Podcasts")
        } else {
            navigateToBrowser("Podcasts$/$title")
        }
    }

    /**
     * A null id makes the title fall back to the app name.
     */
    override fun setMediaId(mediaId: CharSequence?) {
        TagLogger.debug(RadioActivityTag.tag, "Setting toolbar title to $mediaId")

        this.title = mediaId ?: getString(R.string.app_name)
    }

    /**
     * Depending on the screen size of the device, arrange the fragments in this activity.
     *
     * If nothing plays music, remove the "Songs" View
     */
    private fun arrangeFragments(playsMusic: Boolean) {
        // A screen counts as large when it is at least 800 dp wide, or at least 600 dp in both
        // width and height. For example, 900x500 dp and 700x650 dp are large, and 700x500 dp is
        // small.
        val metrics = this.resources.displayMetrics
        val dpWidth = metrics.widthPixels / metrics.density
        val dpHeight = metrics.heightPixels / metrics.density
        val fragmentManager = supportFragmentManager
        if (dpWidth >= 800 || (dpWidth >= 600 && dpHeight >= 600)) {
            // Large screens
            TagLogger.debug(RadioActivityTag.tag, "Width >= 800")
            if (playsMusic) {
                TagLogger.debug(RadioActivityTag.tag, "Plays music")
                // If the songs fragment is already attached, only its receiver is reset and the
                // method returns, leaving the recents placement unchanged.
                if (fragmentManager.findFragmentByTag("songs") != null) {
                    this.songsFragment.resetReceiver()
                    return
                } else {
                    TagLogger.debug(RadioActivityTag.tag, "songs_container_small null")
                    // If the small recents container is missing or holds a view, the recents
                    // fragment is removed and a fresh instance is added to the main recents
                    // container under the tag "recents".
                    val recentPodcasts = findViewById<ViewGroup>(R.id.recents_container_small)
                    if (recentPodcasts == null || recentPodcasts.childCount != NONE) {
                        val recentsRemoveTransaction = fragmentManager.beginTransaction()
                        recentsRemoveTransaction.remove(this.recentPodcastsFragment).commit()
                        this.recentPodcastsFragment = RecentPodcastsFragment.newInstance()

                        val recentsId = findViewById<LinearLayout>(R.id.recents_container)!!.id
                        val recentsAddTransaction = fragmentManager.beginTransaction()
                        recentsAddTransaction.add(recentsId, this.recentPodcastsFragment, "recents").commit()
                    }
                    // The songs fragment is added under the tag "songs", which is the tag the
                    // early return above looks for on the next call.
                    if (fragmentManager.findFragmentByTag("songs_small") == null) {
                        // Songs
                        val songsId = findViewById<LinearLayout>(R.id.songs_container)!!.id
                        val songsAddTransaction = fragmentManager.beginTransaction()
                        songsAddTransaction.add(songsId, this.songsFragment, "songs").commit()
                    }
                }
            } else {
                TagLogger.debug(RadioActivityTag.tag, "does not play music")

                // Without music, the songs fragment is removed and PlaybackManager is released. A
                // fresh SongsFragment is kept so it can be added again later.
                if (fragmentManager.findFragmentByTag("songs") != null) {
                    // Remove songs fragment
                    val songsRemoveTransaction = fragmentManager.beginTransaction()
                    songsRemoveTransaction.remove(fragmentManager.findFragmentByTag("songs")!!).commit()
                    PlaybackManager.getInstance().release()
                    this.songsFragment = SongsFragment.newInstance()
                }

                if (fragmentManager.findFragmentByTag("recents") != null) {
                    // Remove recents fragment
                    val recentsRemoveTransaction = fragmentManager.beginTransaction()
                    recentsRemoveTransaction.remove(fragmentManager.findFragmentByTag("recents")!!).commit()
                    // Running the commit at once makes the findFragmentByTag check below see the
                    // removal. Without it, the old fragment would still be found and recents would
                    // not be re-added to the small container.
                    supportFragmentManager.executePendingTransactions()
                    this.recentPodcastsFragment = RecentPodcastsFragment.newInstance()
                }

                if (fragmentManager.findFragmentByTag("recents") == null) {
                    val recentsId = findViewById<LinearLayout>(R.id.recents_container_small)!!.id

                    // Recents
                    val recentsAddTransaction = fragmentManager.beginTransaction()
                    recentsAddTransaction.add(recentsId, this.recentPodcastsFragment, "recents").commit()
                }
            }
        } else {
            // Smaller screens
            val recentPodcasts = findViewById<ViewGroup>(R.id.recents_container_small)
            // On small screens, a recents fragment sitting in the small container is moved to the
            // main recents container as a fresh instance.
            if (recentPodcasts != null && recentPodcasts.childCount != NONE) {
                val recentsRemoveTransaction = fragmentManager.beginTransaction()
                recentsRemoveTransaction.remove(this.recentPodcastsFragment).commit()
                this.recentPodcastsFragment = RecentPodcastsFragment.newInstance()

                val recentsId = findViewById<LinearLayout>(R.id.recents_container)!!.id
                val recentsAddTransaction = fragmentManager.beginTransaction()
                recentsAddTransaction.add(recentsId, this.recentPodcastsFragment, "recents").commit()
            }

            // Recents
            val recentsId = findViewById<LinearLayout>(R.id.recents_container)!!.id
            val recentsReplaceTransaction = fragmentManager.beginTransaction()
            // Always runs on small screens, so the current recents instance ends up in
            // recents_container under the tag "recents", even when it was just added there.
            recentsReplaceTransaction.replace(recentsId, this.recentPodcastsFragment, "recents").commit()

            // As on large screens, an attached songs fragment only has its receiver reset.
            // Otherwise the fragment is placed in songs_container with replace.
            if (playsMusic) {
                if (fragmentManager.findFragmentByTag("songs") != null) {
                    this.songsFragment.resetReceiver()

                    return
                }

                if (fragmentManager.findFragmentByTag("songs") == null) {
                    // Songs
                    val songsId = findViewById<LinearLayout>(R.id.songs_container)!!.id
                    val songsAddTransaction = fragmentManager.beginTransaction()
                    songsAddTransaction.replace(songsId, this.songsFragment, "songs").commit()

                    return
                }
            } else if (fragmentManager.findFragmentByTag("songs") != null) {
                // Remove songs fragment
                val songsRemoveTransaction = fragmentManager.beginTransaction()
                songsRemoveTransaction.remove(fragmentManager.findFragmentByTag("songs")!!).commit()
                PlaybackManager.getInstance().release()

                this.songsFragment = SongsFragment.newInstance()

                return
            }
        }
    }

    override fun setBrowsing(isBrowsing: Boolean) {
        this.setNavigationIconState(isBrowsing)
    }

    /**
     * Sources are checked in order: a play-from-search action first, then a "mediaId" extra, then
     * the saved id. A search never opens the browser here; it only fills pendingExtras.
     */
    private fun handleLaunchIntent(savedInstanceState: Bundle?, intent: Intent?) {
        var mediaId: String? = null

        // Uses contains on the action string, so any action that includes the search action text
        // matches.
        if (intent?.action != null &&
            intent.action!!.contains(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)
        ) {
            // In case we've been started from a search query, prepare to start the audioplayer
            // with that query once the media controller has connected
            this.pendingExtras = intent.extras

            TagLogger.debug(RadioActivityTag.tag, "Starting from voice search query=" +
                if (pendingExtras != null) this.pendingExtras!!.getString("query") else "QUERY Null")
        } else if (intent?.getStringExtra("mediaId") != null) {
            mediaId = intent.getStringExtra("mediaId")
        } else if (savedInstanceState != null) {
            // If there is a saved media ID, use it
            mediaId = savedInstanceState.getString("net.selvabex.afr.audioplayer.MEDIA_ID")
        }
        if (mediaId != null) {
            // The id is decoded by IdCodec. The detail browser opens only when StreamCatalog does
            // not report the decoded id as a live stream.
            val showId = IdCodec.decode(mediaId)

            if (!StreamCatalog.Companion.isLiveStream(showId)) {
                navigateToBrowser(mediaId)
            }
        }
    }

    /**
     * If a detail fragment is already attached, this does nothing, even when the new media id
     * differs from the one it shows.
     */
    private fun navigateToBrowser(mediaId: String?) {
        TagLogger.debug(RadioActivityTag.tag, "navigateToBrowser, mediaId=$mediaId")
        var fragment = findShowFragment()

        if (fragment == null) {
            fragment = PodcastDetailFragment()

            val args = Bundle()
            args.putString("media_id", mediaId)
            fragment.arguments = args

            val transaction = supportFragmentManager.beginTransaction()
            // The four animations apply to enter, exit, pop-enter and pop-exit in that order, so
            // going back slides the fragment out to the right.
            transaction.setCustomAnimations(
                R.anim.slide_in_from_right,
                R.anim.slide_out_to_left,
                R.anim.slide_in_from_left,
                R.anim.slide_out_to_right
            )
            transaction.replace(R.id.radio_activity_container, fragment, "show_container")

            // Only a real media id adds a back-stack entry, so a null id replaces the container
            // without letting Back undo it.
            if (mediaId != null) {
                transaction.addToBackStack(null)
            }
            transaction.commit()
        }
    }

    private fun findShowFragment(): PodcastDetailFragment? {
        return supportFragmentManager.findFragmentByTag("show_container") as PodcastDetailFragment?
    }

    /**
     * Size the `RadioPlayerFragment` to the screen height below the action bar, less a tenth.
     */
    private fun resizePlayerView() {
        // Nothing is resized unless a RadioPlayerFragment with a created view is in
        // radio_player_container.
        val fragment =
            this.supportFragmentManager.findFragmentById(R.id.radio_player_container) as RadioPlayerFragment?

        if (fragment != null && fragment.view != null) {
            val displayMetrics = this.resources.displayMetrics
            val actionBarSizeTypedArray: TypedArray =
                this.theme.obtainStyledAttributes(intArrayOf(android.R.attr.actionBarSize))
            val actionBarHeight = actionBarSizeTypedArray.getDimension(0, 0f)
            // The styled-attributes array is recycled after the one dimension is read. The default
            // of 0 applies when the theme has no action bar size.
            actionBarSizeTypedArray.recycle()
            // Subtract the action bar and another 20 dp
            val screenHeight = (displayMetrics.heightPixels - actionBarHeight - 20 * displayMetrics.density)
            val params = fragment.requireView().layoutParams

            // For example, 1080 px height, density 3.0 and a 168 px action bar give 1080 - 168 -
            // 60 = 852. Removing a tenth leaves 766.8, which becomes 766 px.
            params.height = ((screenHeight - screenHeight / 10).toInt())

            fragment.view?.layoutParams = params
        }
    }

    private fun startFullScreenIfRequested(intent: Intent?) {
        // A missing intent or a missing extra both mean false.
        val shouldStartFullScreen =
            intent?.getBooleanExtra("net.selvabex.afr.EXTRA_START_FULLSCREEN", false) ?: false
        if (shouldStartFullScreen) {
            // CLEAR_TOP with SINGLE_TOP makes an existing FullScreenPlayerActivity come to the
            // front instead of stacking a second copy.
            val nowPlayingIntent =
                Intent(this, FullScreenPlayerActivity::class.java)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startActivity(nowPlayingIntent)
        }
    }

    override fun onStart() {
        super.onStart()
        TagLogger.debug(RadioActivityTag.tag, "onStart")
        // Registered on every start and unregistered in onStop, so broadcasts reach the receiver
        // only while the activity is started.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            this.nowPlayingReceiver,
            IntentFilter("net.selvabex.afr.NOW_PLAYING_UPDATED")
        )

        // Returns early when the intent has the extra and it equals the stored flag. An intent
        // without the extra always rearranges, with playsMusic set to false.
        if (intent != null && intent.hasExtra("playsMusic")) {
            if (intent != null && playsMusic == intent.getBooleanExtra("playsMusic", false)) {
                return
            }
        }

        playsMusic = intent != null && intent.getBooleanExtra("playsMusic", false)
        arrangeFragments(playsMusic)
    }

    override fun onStop() {
        super.onStop()

        TagLogger.debug(RadioActivityTag.tag, "onStop")

        // Update NowPlayingPoller
        val mediaController = MediaControllerCompat.getMediaController(this)
        // The poller keeps running only when the current title is a live stream that is playing or
        // buffering. A paused live stream, any other media, or missing metadata or state stops it.
        if (mediaController != null &&
            mediaController.metadata != null && mediaController.playbackState != null
        ) {
            val title = mediaController.metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)

            if (StreamCatalog.Companion.isLiveStream(title)) {
                if (!arrayOf(
                        PlaybackStateCompat.STATE_PLAYING,
                        PlaybackStateCompat.STATE_BUFFERING
                    ).contains(mediaController.playbackState.state)
                ) {
                    NowPlayingPoller.provider.getInstance().stop()
                }
            } else {
                NowPlayingPoller.provider.getInstance().stop()
            }
        } else {
            NowPlayingPoller.provider.getInstance().stop()
        }

        // Release resources
        PlaybackManager.getInstance().release()

        val manager = LocalBroadcastManager.getInstance(this)

        // An IllegalArgumentException from unregistering is logged as a warning and does not
        // propagate.
        try {
            manager.unregisterReceiver(this.nowPlayingReceiver)
        } catch (e: IllegalArgumentException) {
            TagLogger.warn(RadioActivityTag.tag, "nowPlayingUpdated receiver not registered")
        }
    }

    /**
     * Handles NOW_PLAYING_UPDATED broadcasts and calls arrangeFragments only when the music flag
     * changes. A null intent sets the flag to false and rearranges.
     */
    private inner class NowPlayingReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            TagLogger.debug(RadioActivityTag.tag, "Now Playing Updated")

            // An error broadcast is rewritten to mean "no music" before the comparison, so errors
            // remove the songs view.
            if (intent != null && intent.getBooleanExtra("error", false)) {
                intent.putExtra("playsMusic", false)
            }

            if (intent != null &&
                playsMusic == intent.getBooleanExtra("playsMusic", false)
            ) {
                return
            }

            playsMusic = intent != null && intent.getBooleanExtra("playsMusic", false)
            this@RadioActivity.arrangeFragments(this@RadioActivity.playsMusic)
        }
    }

    override fun onTrackClicked(songItem: Track) {
        // A track with no image shows a toast and opens no dialog.
        if (songItem.image == null) {
            Toast.makeText(this, "Could not get song info", Toast.LENGTH_LONG).show()
            return
        }

        // Google Analytics
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Song Clicked")
        bundle.putString(
            FirebaseAnalytics.Param.ITEM_NAME,
            "Title: " + songItem.title + " | Artist: " + songItem.artist
        )
        this.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)


        val insetDialog = Dialog(this)

        insetDialog.setContentView(R.layout.song_dialog)

        val songTitle = insetDialog.findViewById<TextView>(R.id.song_title)
        val songAlbum = insetDialog.findViewById<TextView>(R.id.song_album)
        val songArtist = insetDialog.findViewById<TextView>(R.id.song_artist)
        val songImage = insetDialog.findViewById<ImageView>(R.id.song_image)

        // The close button cancels the dialog. The store button acts only when the track has a
        // description, which it opens as a URL.
        val songCloseButton = insetDialog.findViewById<ImageButton>(R.id.song_close_button)
        val songStoreButton = insetDialog.findViewById<ImageButton>(R.id.song_itunes_button)

        songTitle.text = songItem.title
        songAlbum.text = songItem.image
        songArtist.text = songItem.artist

        songCloseButton.setOnClickListener { view ->
            insetDialog.cancel()
        }

        songStoreButton.setOnClickListener { view ->
            if (songItem.description != null) {
                // Google Analytics
                val bundleGA = Bundle()
                bundleGA.putString(FirebaseAnalytics.Param.ITEM_ID, "Get Song")
                bundleGA.putString(
                    FirebaseAnalytics.Param.ITEM_NAME,
                    "Store: Apple Music | Title: " + songItem.title + " | Artist: " + songItem.artist
                )
                // Logs a second analytics event just before leaving for the external link.
                this.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundleGA)

                // Open new activity where intent is this url
                val url = songItem.description!!
                val callIntent = Intent(Intent.ACTION_VIEW, url.toUri())
                startActivity(callIntent)
            }
        }

        // Glide loads the track artwork into the dialog image, center-cropped.
        Glide.with(this)
            .load(songItem.artwork)
            .apply(RequestOptions().centerCrop())
            .into(songImage)

        // The dialog is 500 dp wide when the screen is at least 522 dp wide; for example, at
        // density 2.0 and 540 dp it gets 1000 px. Narrower screens use full width. It is shown
        // only when its window attributes exist.
        val baseSize = 500
        val layoutParams = WindowManager.LayoutParams()

        if (insetDialog.window?.attributes != null) {
            layoutParams.copyFrom(insetDialog.window!!.attributes)
            val displayMetrics = this.resources.displayMetrics
            val dpWidth = displayMetrics.widthPixels / displayMetrics.density

            // Use a 500 dp wide dialog when the screen is at least 522 dp wide
            if (dpWidth >= 522) {
                layoutParams.width = (baseSize * displayMetrics.density).roundToInt()
            } else {
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
            }

            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT

            layoutParams.y = 16
            layoutParams.x = 16

            // The dialog is shown before the copied and resized attributes are set on its window.
            insetDialog.show()
            insetDialog.window?.attributes = layoutParams
        }
    }

    companion object {
        /**
         * Child count that marks an empty container in arrangeFragments.
         */
        const val NONE = 0

        /**
         * The dialog appears only when a result exists and the stored skip version is lower than
         * result.version. Each "!!" in the notes becomes a line break, so "Fixes!!Speed" shows on
         * two lines.
         */
        private fun showUpdateDialog(activity: RadioActivity, result: ReleaseNotesChecker.ReleaseNotes?) {
            if (result != null && PreferencesStore.getSkipVersionCode(activity) < result.version) {
                val dialogBuilder = AlertDialog.Builder(activity)
                dialogBuilder.setMessage(
                    "Would you like to update now?\n\nRelease Notes: " + Regex("!!")
                        .replace(result.releaseNotes, "\n")
                )
                    .setTitle("App Update Available")
                dialogBuilder.setPositiveButton("Yes") { dialog, id ->
                    openUpdateUrl(result, activity, dialog, id)
                }
                dialogBuilder.setNegativeButton("Skip This Version") { dialog, id ->
                    skipUpdateVersion(activity, result, dialog, id)
                }
                dialogBuilder.setNeutralButton("Remind Me Later") { dialog, id ->
                    remindUpdateLater(dialog, id)
                }
                val dialog = dialogBuilder.create()

                dialog.show()
            }
        }

        private fun openUpdateUrl(result: ReleaseNotesChecker.ReleaseNotes, activity: RadioActivity, dialogInterface: DialogInterface, which: Int) {
            // Opens the release's URL with ACTION_VIEW.
            val callIntent = Intent(Intent.ACTION_VIEW, result.url.toUri())

            activity.startActivity(callIntent)
        }

        private fun skipUpdateVersion(activity: RadioActivity, result: ReleaseNotesChecker.ReleaseNotes, dialogInterface: DialogInterface, which: Int) {
            // Stores this version, so showUpdateDialog's lower-than check fails for this version
            // and any earlier one, but a higher version prompts again.
            PreferencesStore.setSkipVersionCode(activity, result.version)
        }

        private fun remindUpdateLater(dialogInterface: DialogInterface, which: Int) {
            // Setting the flag makes onCreate skip the release check for as long as the flag stays
            // set.
            ReleaseNotesChecker.enabled = true
        }
    }
}
