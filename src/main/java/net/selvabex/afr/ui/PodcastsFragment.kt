/*
 * Shows the podcast list as a vertical stack of row views that are inflated directly, with no
 * recycling. onCreateView draws a "Loading..." placeholder, onStart subscribes to the "podcasts"
 * media-browser node, and each onChildrenLoaded rebuilds every row from scratch. Each child that
 * has a title is looked up by name in the feed repository to get its display name and artwork, and
 * a "Downloaded Podcasts" entry goes first when the database holds any downloads. The items list
 * is shared by reference between the fragment and BrowserAdapter, and a downloads-updated local
 * broadcast triggers a fresh subscription while the fragment is started.
 */
package net.selvabex.afr.ui

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.playback2.MediaBrowserProvider
import app.playback2.PodcastsFragmentTag
import app.device.TagLogger
import app.network.PodcastFeedRepository
import app.podcast.db.PodcastDatabase
import app.list.ListItem
import app.browse.PodcastItem
import app.browse.TextItem
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import net.selvabex.afr.R
import kotlin.math.roundToInt

class PodcastsFragment : Fragment() {
    /**
     * Host activity, cast in onAttach and cleared in onDetach; while it is null,
     * subscribeToPodcasts does nothing because both of its calls go through safe calls.
     */
    private var listener: MediaFragmentListener? = null
    private lateinit var listView: LinearLayout

    /**
     * Wraps the same list object as items, so whatever is added to items is what the adapter
     * counts and what createItemView reads by position.
     */
    private lateinit var browserAdapter: BrowserAdapter
    private val items: MutableList<ListItem> = mutableListOf()

    /**
     * Registered in onStart and unregistered in onStop, so download updates only reload the list
     * while the fragment is started.
     */
    private val downloadsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            TagLogger.debug(PodcastsFragmentTag.tag, "Downloads Updated")
            subscribeToPodcasts()
        }
    }

    private val subscriptionCallback = object : MediaBrowserCompat.SubscriptionCallback() {
        override fun onChildrenLoaded(parentId: String, children: MutableList<MediaBrowserCompat.MediaItem>) {
            try {
                TagLogger.debug(PodcastsFragmentTag.tag, "fragment onChildrenLoaded, parentId=" + parentId
                        + " count=" + children.size)
                TagLogger.debug(PodcastsFragmentTag.tag, children.toString())
                // Adapter, items and views are all cleared, so a repeated load, such as one after
                // a downloads broadcast, replaces the rows instead of appending to them; the
                // "Loading..." placeholder is removed here too.
                browserAdapter.clear()
                items.clear()
                listView.removeAllViews()
                val repo = PodcastFeedRepository(requireActivity())
                // The downloads entry is added before the feeds so it sits at the top; its image
                // is an android.resource URI built from the drawable's package, type and entry
                // name, and it goes through the same Glide path as feed artwork.
                if (PodcastDatabase.get(requireActivity()).downloadedPodcasts.isNotEmpty()) {
                    items.add(PodcastItem("Downloaded Podcasts", Uri.Builder()
                        .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                        .authority(resources.getResourcePackageName(R.drawable.downloaded_podcasts_art))
                        .appendPath(resources.getResourceTypeName(R.drawable.downloaded_podcasts_art))
                        .appendPath(resources.getResourceEntryName(R.drawable.downloaded_podcasts_art)).build().toString()))
                }
                for (child in children) {
                    if (child.description.title != null) {
                        // Matching is by title only and takes the first feed returned; if none
                        // matches, first() throws, the catch below logs it, and no rows are added
                        // back to the cleared layout.
                        val item = repo.findFeedsByName(child.description.title.toString()).first()
                        items.add(PodcastItem(item.name, item.image))
                    }
                }
                browserAdapter.notifyDataSetChanged()

                // Rows are built eagerly for every item because the LinearLayout has no adapter of
                // its own; a null from createItemView is skipped.
                for (i in 0 until browserAdapter.count) {
                    val view = browserAdapter.createItemView(i)
                    if (view != null) {
                        listView.addView(view)
                    }
                }
            } catch (t: Throwable) {
                TagLogger.error(PodcastsFragmentTag.tag, "Error on onChildrenLoaded", t)
            }
        }

        // Shows a long toast; any rows already on screen are left as they are.
        override fun onError(parentId: String) {
            TagLogger.error(PodcastsFragmentTag.tag, "browse" +
                    " fragment subscription onError, " + "id=" + id)
            Toast.makeText(requireActivity(), R.string.error_loading_media, Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.ui_list, parent, false)

        browserAdapter = BrowserAdapter(requireActivity(), items)

        listView = rootView.findViewById(R.id.linearLayoutList)
        // Placeholder shown until the first onChildrenLoaded clears items and listView.
        items.add(TextItem("Loading..."))
        browserAdapter.notifyDataSetChanged()

        for (i in 0 until browserAdapter.count) {
            val view = browserAdapter.createItemView(i)
            if (view != null) {
                listView.addView(view)
            }
        }
        setHasOptionsMenu(true)
        return rootView
    }

    override fun onDetach() {
        super.onDetach()
        TagLogger.debug(PodcastsFragmentTag.tag, "onDetach")
        listener = null
    }

    override fun onStart() {
        super.onStart()
        subscribeToPodcasts()
        // The receiver is registered only when an activity is attached; onStop makes the same
        // check before unregistering.
        if (activity != null) {
            LocalBroadcastManager.getInstance(requireActivity())
                .registerReceiver(downloadsReceiver, IntentFilter("net.selvabex.afr.DOWNLOADS_UPDATED"))
        }
    }

    /**
     * Unsubscribing first leaves one subscription on "podcasts" and asks the browser for its
     * children again, which reach subscriptionCallback; with no listener or no media browser both
     * calls are skipped.
     */
    private fun subscribeToPodcasts() {
        TagLogger.debug(PodcastsFragmentTag.tag, "OnConnected")
        if (!this.isDetached) {
            listener?.getMediaBrowser()?.unsubscribe("podcasts")
            listener?.getMediaBrowser()?.subscribe("podcasts", subscriptionCallback)
        }
    }

    override fun onStop() {
        super.onStop()
        if (activity != null) {
            try {
                LocalBroadcastManager.getInstance(requireActivity())
                    .unregisterReceiver(downloadsReceiver)
            } catch (e: IllegalArgumentException) {
                TagLogger.debug(PodcastsFragmentTag.tag, "downloadsUpdated receiver not :" + " ${e.message}")
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        TagLogger.debug(PodcastsFragmentTag.tag, "onAttach")
        // Throws ClassCastException if the hosting context does not implement
        // MediaFragmentListener.
        listener = context as MediaFragmentListener?
    }

    /**
     * Used only as a row factory through createItemView; the rows go into a plain LinearLayout, so
     * ArrayAdapter's own getView is not used by this fragment.
     */
    private class BrowserAdapter(
        private val activity: Activity, private val items: MutableList<ListItem>
    ) : ArrayAdapter<ListItem>(activity, 0, items) {
        private var inflater: LayoutInflater =
            activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        /**
         * Row clicks go straight to the host activity, so the activity must implement
         * MediaFragmentListener, as onAttach also requires.
         */
        private var listener: MediaFragmentListener = activity as MediaFragmentListener

        fun createItemView(position: Int): View? {
            val item = items[position]
            if (item != null) {
                // Header items are cast to TextItem and all other items to PodcastItem, so a
                // ListItem of any other kind throws ClassCastException here.
                return if (item.isHeader) {
                    val view = inflater.inflate(R.layout.adapter_text_item, null, false)

                    view.setOnClickListener(null)
                    view.setOnLongClickListener(null)
                    view.isLongClickable = false

                    val titleView =
                        view.findViewById<TextView>(R.id.afrpodcast_category_text_view_item_text)
                    val text = (item as TextItem).text

                    titleView.text = text

                    view
                } else {
                    val podcastItem = item as PodcastItem

                    val view = inflater.inflate(R.layout.afr_media_list_item, null, false)

                    // The displayed title is passed as the media id, so the listener resolves
                    // podcasts by name, including the "Downloaded Podcasts" entry.
                    view.setOnClickListener {
                        listener.onMediaSelected(
                            podcastItem.title
                        )
                    }
                    view.setOnLongClickListener(null)
                    view.isLongClickable = false

                    val titleView = view.findViewById<TextView>(R.id.title)

                    val mediaIcon = view.findViewById<ImageView>(R.id.media_icon)

                    titleView.text = podcastItem.title

                    // Asks for a 200-pixel-wide image through a query parameter on the URL, then
                    // center-crops it to 200 by 200 pixels.
                    Glide.with(activity as AppCompatActivity)
                        .load(podcastItem.imageUrl + "?width=200").apply(
                            RequestOptions().centerCrop().override(200, 200)).into(mediaIcon)

                    // Row height comes from list_item_height rounded to whole pixels; the 1-pixel
                    // bottom margin separates the rows.
                    val dimensionInPixels: Int =
                        activity.resources.getDimension(R.dimen.list_item_height).roundToInt()
                    val lineLayoutParams =
                        RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dimensionInPixels)
                    lineLayoutParams.setMargins(0, 0, 0, 1) // Vertical spacing
                    view.layoutParams = lineLayoutParams

                    view
                }
            } else {
                return null
            }
        }
    }

    interface MediaFragmentListener : MediaBrowserProvider {
        fun onMediaSelected(mediaId: String)
    }
}
