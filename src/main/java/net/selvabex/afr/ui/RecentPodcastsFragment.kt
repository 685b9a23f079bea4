/*
 * Shows recent podcast episodes from a media browser subscription to "recent_podcasts".
 * onCreateView builds the adapter over the shared items list and shows a "Loading..." row. onStart
 * subscribes, and the subscription callback replaces items with PodcastItem entries and rebuilds
 * the rows. Rows are not recycled: BrowserAdapter.buildRow inflates each one, and it is added
 * straight to a LinearLayout, so the adapter only builds rows by index. Clicking a row passes its
 * media item to the host activity, which must implement MediaFragmentListener, and onStop
 * unsubscribes.
 */
package net.selvabex.afr.ui

import android.app.Activity
import android.content.Context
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
import app.list.ListItem
import app.browse.PodcastItem
import app.browse.TextItem
import app.device.TagLogger
import app.playback2.MediaBrowserProvider
import app.playback2.RecentPodcastsFragmentTag
import app.util.DimensionUtils
import com.bumptech.glide.Glide
import net.selvabex.afr.R
import com.bumptech.glide.request.RequestOptions

class RecentPodcastsFragment : Fragment() {

    /**
     * Set in onCreateView, which runs before onStart, so it exists before the subscription
     * callback can use it.
     */
    private lateinit var browserAdapter: BrowserAdapter

    /**
     * The host activity, set in onCreateView and cleared in onDestroyView; while it is null, the
     * safe calls in subscribeRecent and onStop do nothing.
     */
    private var listener: MediaFragmentListener? = null

    /**
     * The same list the adapter is built on; buildRow reads rows from it by position.
     */
    private val items = ArrayList<ListItem>()

    /**
     * Built rows are added straight to this container, which is emptied and refilled on each load.
     */
    private lateinit var listView: LinearLayout

    /**
     * The contract the host activity must meet; both the fragment and BrowserAdapter cast their
     * context to it.
     */
    interface MediaFragmentListener : MediaBrowserProvider {
        fun onMediaItemClick(item: MediaBrowserCompat.MediaItem)
    }

    companion object {
        fun newInstance(): RecentPodcastsFragment {
            return RecentPodcastsFragment()
        }
    }

    private val subscriptionCallback: MediaBrowserCompat.SubscriptionCallback =
        object : MediaBrowserCompat.SubscriptionCallback() {
            // Only logs and shows a long toast, so rows that are already shown stay in place.
            override fun onError(parentId: String) {
                TagLogger.error(
                    RecentPodcastsFragmentTag.getTag(),
                    "browse fragment subscription onError, id=" + parentId
                )
                Toast.makeText(
                    requireActivity(),
                    R.string.error_loading_media,
                    Toast.LENGTH_LONG
                ).show()
            }

            override fun onChildrenLoaded(parentId: String, children: List<MediaBrowserCompat.MediaItem>) {
                super.onChildrenLoaded(parentId, children)
                try {
                    TagLogger.debug(
                        RecentPodcastsFragmentTag.getTag(),
                        "fragment onChildrenLoaded, parentId=" +
                                parentId +
                                " count=" +
                                children.size
                    )
                    // The adapter and the fragment share one list, so this line and the next empty
                    // it, including the "Loading..." row, before new children are added.
                    browserAdapter.clear()

                    items.clear()
                    // Rows were added to listView directly, so without this they would pile up
                    // with each load.
                    listView.removeAllViews()

                    // Only children whose title, subtitle and extras are all non-null become rows. A missing
                    // "show" or "episodeImage" extra becomes an empty string.
                    for (item in children) {
                        if (item.description.title != null && item.description.subtitle != null &&
                            item.description.extras != null) {
                            // Example: a child titled "Ep 5" with extras {show="News"} gives
                            // PodcastItem("Ep 5", "News", "", item).
                            items.add(PodcastItem(item.description.title.toString(), item.description.extras!!.getString("show", ""), item.description.extras!!.getString("episodeImage", ""), item))
                        }
                    }

                    // The visible rows come only from the buildRow loop below, one per adapter
                    // position.
                    browserAdapter.notifyDataSetChanged()
                    for (i in 0 until browserAdapter.count) {
                        val listViewItem = browserAdapter.buildRow(i)
                        if (listViewItem != null) {
                            listView.addView(listViewItem)
                        }
                    }
                } catch (t: Throwable) {
                    // A failure while rebuilding is only logged, so the list can be left partly
                    // filled.
                    TagLogger.error(
                        RecentPodcastsFragmentTag.getTag(), "Error on onChildrenLoaded: " + t.message
                    )
                }
            }
        }

    private fun subscribeRecent() {
        TagLogger.debug(RecentPodcastsFragmentTag.getTag(), "onConnected")
        // A detached fragment skips subscribing.
        if (isDetached) {
            return
        }
        // Drop any earlier subscription before subscribing again.
        listener?.getMediaBrowser()?.unsubscribe("recent_podcasts")
        listener?.getMediaBrowser()?.subscribe("recent_podcasts", subscriptionCallback)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val root: View = inflater.inflate(R.layout.fragment_secondary_recent, container, false)
        // Built on the fragment's items list, which holds nothing until the placeholder below is
        // added.
        browserAdapter = BrowserAdapter(requireActivity(), items)

        listView = root.findViewById(R.id.recentPodcastsList)

        // Placeholder that stays until the first onChildrenLoaded clears items.
        items.add(TextItem("Loading..."))

        browserAdapter.notifyDataSetChanged()
        for (i in 0 until browserAdapter.count) {
            val listViewItem = browserAdapter.buildRow(i)
            if (listViewItem != null) {
                listView.addView(listViewItem)
            }
        }

        // Assigned after the rows are built; if the host does not implement MediaFragmentListener,
        // this cast throws ClassCastException.
        listener = context as MediaFragmentListener
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        TagLogger.debug(RecentPodcastsFragmentTag.getTag(), "onDestroyView")
        // From here until the next onCreateView, the safe calls on listener skip all media browser
        // calls.
        listener = null
    }

    override fun onStart() {
        super.onStart()
        // Subscribes again every time onStart runs. The unsubscribe inside keeps callbacks from piling
        // up.
        subscribeRecent()
    }

    override fun onStop() {
        super.onStop()
        // The subscription made in onStart ends here; the next onStart subscribes again.
        listener?.getMediaBrowser()?.unsubscribe("recent_podcasts", subscriptionCallback)
    }

    /**
     * Builds standalone row views on demand rather than through getView, inflating its own layouts
     * in buildRow.
     */
    private class BrowserAdapter(context: Activity, list: List<ListItem>) :
        ArrayAdapter<ListItem?>(context, 0, list) {
        private val activity: Activity
        private var inflater: LayoutInflater
        /**
         * Taken from the same activity but held apart from the fragment's listener, and never
         * cleared.
         */
        private var listener: MediaFragmentListener
        private val items: List<ListItem>

        init {
            activity = context
            items = list
            inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            listener = context as MediaFragmentListener
        }

        fun buildRow(position: Int): View? {
            // position must be in 0 until count; both callers loop over exactly that range.
            val item: ListItem? = items[position]
            if (item != null) {
                // Header items are cast to TextItem and all others to PodcastItem, so any other
                // ListItem type fails the cast.
                if (item.isHeader) {
                    val headerView: View = inflater.inflate(R.layout.list_header, null, false)
                    // Headers get no click or long-click handling.
                    headerView.setOnClickListener(null)
                    headerView.setOnLongClickListener(null)
                    headerView.setLongClickable(false)
                    headerView.findViewById<TextView>(R.id.headerTitle)
                        .setText((item as TextItem).text())
                    return headerView
                } else {
                    val podcastItem = item as PodcastItem
                    val rowView: View =
                        inflater.inflate(R.layout.list_row_secondary_full, null, false)
                    rowView.setOnClickListener {
                        // Passes the original MediaItem stored in the PodcastItem to the host.
                        listener.onMediaItemClick(podcastItem.mediaItem()!!)
                    }
                    rowView.setOnLongClickListener(null)
                    rowView.setLongClickable(false)
                    val primaryText: TextView = rowView.findViewById(R.id.text_primary)
                    val secondaryText: TextView = rowView.findViewById(R.id.text_secondary)
                    val image: ImageView = rowView.findViewById(R.id.image)
                    primaryText.setText(podcastItem.title())
                    secondaryText.setText(podcastItem.show())

                    // The image URL gets "?width=240" appended, and the result is center-cropped
                    // into a 240 by 150 pixel target.
                    Glide.with(activity as AppCompatActivity)
                        .load(podcastItem.imageUrl() + "?width=240")
                        .apply(RequestOptions().centerCrop().override(240, 150))
                        .into(image)

                    // The row height comes from the offset_10dp dimension passed through
                    // DimensionUtils.toPx, and the row fills the full width.
                    val rowHeight = DimensionUtils.toPx(
                        activity.getResources().getDimension(
                            R.dimen.offset_10dp
                        )
                    )
                    val params: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        rowHeight
                    )
                    // A one-pixel bottom margin leaves a gap between consecutive rows.
                    params.setMargins(0, 0, 0, 1)
                    rowView.setLayoutParams(params)
                    return rowView
                }
            }
            // Reached only for a null entry; callers skip null rows.
            return null
        }
    }
}
