/*
 * Shows the current song and the recently played songs as rows added by hand to a LinearLayout.
 * BrowserAdapter is never attached to a view; it serves only as a row factory through
 * createRowView over the fragment's items list. onStart registers the update receiver and connects
 * PlaybackManager, and onStop unregisters the receiver. Each broadcast carries parallel "titles"
 * and "artists" lists, from which the receiver rebuilds items and every child view. Tapping a song
 * row passes the track at the same index of PlaybackManager's queue to the host activity, which
 * must implement SongFragmentListener.
 */
package net.selvabex.afr.ui

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import app.device.TagLogger
import app.items.HeaderItem
import app.list.ListItem
import app.items.SongItem
import app.model.Track
import app.network.PlaybackManager
import app.playback2.SongsFragmentTag
import kotlin.math.roundToInt
import net.selvabex.afr.R

/**
 * Shows the now-playing song and the recently played list. The list is rebuilt each time a
 * "net.selvabex.afr.SONGS_UPDATED" local broadcast arrives.
 */
class SongsFragment : Fragment() {

    /**
     * Only its count and createRowView are used, because no view displays it.
     */
    private lateinit var browserAdapter: SongsFragment.BrowserAdapter
    /**
     * A plain LinearLayout, so its rows are added and removed by hand.
     */
    private lateinit var listView: LinearLayout
    private val items: MutableList<ListItem> = mutableListOf()

    /**
     * A single instance, so that onStop and resetReceiver unregister the same object that was
     * registered.
     */
    private val updateReceiver = SongsUpdatedReceiver()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view: View = inflater.inflate(R.layout.fragment_songs, container, false)


        browserAdapter = BrowserAdapter(requireActivity(), items)
        // clear empties the shared items list, so the loop below adds no rows and the view stays
        // empty until the next broadcast.
        browserAdapter.clear()

        listView = view.findViewById<View>(R.id.listView) as LinearLayout

        for (i in 0 until browserAdapter.count) {
            val itemView = browserAdapter.createRowView(i)
            listView.addView(itemView)
        }

        setHasOptionsMenu(true)

        return view
    }



    override fun onDestroy() {
        super.onDestroy()
        TagLogger.debug(SongsFragmentTag.tag, "onDestroy")

    }

    override fun onStart() {
        super.onStart()
        TagLogger.debug(SongsFragmentTag.tag, "onStart")

        if (activity != null) {
            LocalBroadcastManager.getInstance(requireActivity())
                .registerReceiver(updateReceiver, IntentFilter("net.selvabex.afr.SONGS_UPDATED"))
            PlaybackManager.getInstance().connect(requireActivity())
        }
    }

    override fun onStop() {
        super.onStop()
        TagLogger.debug(SongsFragmentTag.tag, "onStop")

        // An IllegalArgumentException from unregistering is logged and ignored, so onStop
        // completes.
        if (activity != null) {
            try {
                LocalBroadcastManager.getInstance(requireActivity())
                    .unregisterReceiver(updateReceiver)
            } catch (e: IllegalArgumentException) {
                TagLogger.debug(SongsFragmentTag.tag, "songsUpdated receiver not registered")
            }
        }
    }

    /**
     * Disconnects and unregisters, then in finally always re-registers and reconnects, even when
     * the first step threw.
     */
    fun resetReceiver() {
        if (activity != null) {
            try {
                PlaybackManager.getInstance().disconnect()
                LocalBroadcastManager.getInstance(requireActivity())
                    .unregisterReceiver(updateReceiver)
            } catch (e: IllegalArgumentException) {
                TagLogger.debug(SongsFragmentTag.tag, "songsUpdated receiver not registered")
            } finally {
                LocalBroadcastManager.getInstance(requireActivity())
                    .registerReceiver(updateReceiver, IntentFilter("net.selvabex.afr.SONGS_UPDATED"))
                PlaybackManager.getInstance().connect(requireActivity())
            }
        }
    }

    private inner class SongsUpdatedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            //we got the songs update.
            TagLogger.debug(SongsFragmentTag.tag, "Songs Updated")
            // Both extras are required, and if either is missing the current rows stay as they
            // are.
            val titles = intent.getStringArrayListExtra("titles")
            val artists = intent.getStringArrayListExtra("artists")
            if (titles == null || artists == null) {
                return
            }
            //Songs are returned most recent first.
            browserAdapter.clear()

            items.clear()

            // Old row views are removed before the rebuilt rows are added.
            if (listView.childCount > 0) {
                listView.removeAllViews()
            }

            items.add(HeaderItem("Now Playing"))

            //if not empty the first is the current song.
            if (titles.isNotEmpty()) {
            val artist: String = artists[0]
            items.add(SongItem("1.", titles[0], if (artist.isNotEmpty()) "By: $artist" else artist, 0))
            }

            items.add(HeaderItem(("Recently Played")))
            // Songs from index 1 go under Recently Played, labelled i+1 with queue position i. For
            // titles [A, B, C] the rows are "1." A at position 0, then "2." B at 1 and "3." C at
            // 2. artists is read at each index of titles, so it must be at least as long.
            for (i in 1 until titles.size) {
                var artist: String = artists[i]

                if (artist.isNotEmpty()) artist = "By: $artist"

                items.add(SongItem("${i+1}.", titles[i], artist, i))
            }

            browserAdapter.notifyDataSetChanged()

            // Rows are rebuilt in items order, so headers stay above their songs.
            for (i in 0 until browserAdapter.count) {

                val itemView = browserAdapter.createRowView(i)

                listView.addView(itemView)
            }
        }

    }


    /**
     * BrowserAdapter casts its context to this interface in init, so a host activity that does not
     * implement it fails when the adapter is created.
     */
    interface SongFragmentListener {

        fun onTrackClicked(track: Track)

    }

    private class BrowserAdapter(context: Activity, private val items: MutableList<ListItem>) : ArrayAdapter<ListItem>(context,0, items) {

        private val listener: SongFragmentListener
        private val inflater: LayoutInflater =context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

       init {
           listener = this.context as SongFragmentListener
       }

        /**
         * Builds a detached row for one position. Rows are inflated without a parent, so song rows
         * get their layout params set here.
         */
        fun createRowView(position : Int) : View {

            lateinit var view: View
            val item: ListItem? = items[position]

            if (item != null) {
                if (item.isHeader) {
                    item as HeaderItem
                    view = inflater.inflate(R.layout.items_row_header, null, false)
                    view.setOnClickListener(null)
                    view.setOnLongClickListener(null)
                    view.isLongClickable = false

                    val header = view.findViewById<View>(R.id.headerTitle) as TextView
                    header.text = item.title
                } else {
                    item as SongItem


                    view = inflater.inflate(R.layout.items_row, null, false)
                    // The item's position indexes the current playback queue. The listener is
                    // called only on API N and above and only when the queue has that index;
                    // otherwise the tap does nothing.
                    view.setOnClickListener {
                        val currentTracks = PlaybackManager.getInstance().queue
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            if (currentTracks.size > item.position) {
                                listener.onTrackClicked(currentTracks[item.position])
                            }
                        }
                    }
                    view.setOnLongClickListener(null)
                    view.isLongClickable = false

                    // Row height comes from the dimension resource, rounded to whole pixels.
                    val heightPx = context.resources.getDimension(R.dimen.browser_track_height).roundToInt()

                    val layoutParams = RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        heightPx
                    )

                    view.layoutParams = layoutParams

                    // The music note drawable is set as the title's background.
                    val image = VectorDrawableCompat.create(context.resources, R.drawable.baseline_music_note_black_48dp, context.theme) as Drawable

                    val title = view.findViewById<View>(R.id.title) as TextView
                    val artist = view.findViewById<View>(R.id.artist) as TextView
                    val number = view.findViewById<View>(R.id.number) as TextView

                    title.text = item.title
                    title.background = image
                    artist.text = item.artist
                    number.text = item.number
                }
            }

            return view


        }

    }

    companion object {
        fun newInstance(): SongsFragment {
            return SongsFragment()
        }
    }

}
