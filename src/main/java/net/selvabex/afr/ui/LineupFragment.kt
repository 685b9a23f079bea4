/*
 * Shows a program lineup grouped by day in a pull-to-refresh ListView. onCreateView builds the
 * adapter over the fragment's items list, wires refresh and row taps, and starts a first fetch of
 * the "talk" lineup. Each fetch callback clears that same list, refills it with a HeaderItem each
 * time the day changes followed by the slot rows, and then notifies the adapter. Tapping a row
 * that has a non-empty link opens it in a Custom Tab when Play services report SUCCESS, or else
 * through a plain view intent.
 */
package net.selvabex.afr.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.common.ConnectionResult
import app.device.TagLogger
import app.items.HeaderItem
import app.list.ListItem
import app.lineup.LineupFetcher
import app.media2.ProgramSlot
import app.playback2.LineupFragmentTag
import app.playback2.LineupItemView
import net.selvabex.afr.R

class LineupFragment : Fragment() {

    /**
     * Nullable, so the callbacks reach it through a safe call; it is set in onCreateView.
     */
    private var lineupAdapter: LineupFragment.LineupAdapter? = null
    private lateinit var swipeLayout: SwipeRefreshLayout
    private lateinit var listView: ListView
    /**
     * Shared by reference with the adapter and mutated in place by both callbacks, so the adapter
     * always reads the current rows once notifyDataSetChanged runs.
     */
    private val items = mutableListOf<ListItem>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        TagLogger.debug(LineupFragmentTag.tag, "fragment.onCreateView")
        val view: View = inflater.inflate(R.layout.fragment_lineup, container, false)

        // The adapter wraps this exact list, and its resource id is 0 because getView inflates its
        // own row layouts.
        lineupAdapter = LineupAdapter(requireActivity(), items)

        val fetcher = LineupFetcher(requireActivity())

        swipeLayout = view.findViewById(R.id.swipe_layout)
        // Pull-to-refresh turns talk off through LineupFetcher.setTalkEnabled(false) and then
        // refetches "talk" with LineupCallback.
        swipeLayout.setOnRefreshListener {
            TagLogger.debug(LineupFragmentTag.tag, "on refresh: talk")

            LineupFetcher.setTalkEnabled(false)

            fetcher.fetchLineup("talk", requireActivity(), LineupCallback(this))
        }
        swipeLayout.setColorSchemeResources(R.color.primary)

        listView = view.findViewById(R.id.list_view)
        listView.adapter = lineupAdapter

        // position indexes items directly, because the list adds no header views of its own.
        listView.setOnItemClickListener { _, _, position, _ ->
            val item = items[position] as LineupItemView
            val link = item.link
            if (!link.isNullOrEmpty()) {

                val intentBuilder = CustomTabsIntent.Builder()
                // The dark color scheme is set only while an activity is attached, and both the
                // navigation bar and the toolbar use the primary color.
                if (activity != null) {
                    val colorSchemeParams = CustomTabColorSchemeParams.Builder().setNavigationBarColor(
                        ContextCompat.getColor(
                            requireActivity().applicationContext,
                            R.color.primary
                        )
                    )
                        .setToolbarColor(
                            ContextCompat.getColor(
                                requireActivity().applicationContext,
                                R.color.primary
                            )
                        ).build()
                    intentBuilder.setColorSchemeParams(
                        CustomTabsIntent.COLOR_SCHEME_DARK,
                        colorSchemeParams
                    )
                }

                val customTabsIntent = intentBuilder.build()

                // When Play services are available (SUCCESS) the link opens in a Custom Tab. Any
                // other status sends a plain ACTION_VIEW intent.
                if (BaseNavigationActivity.playServicesStatus == ConnectionResult.SUCCESS) {
                    // The link is trimmed before parsing, so surrounding whitespace does not end
                    // up in the URI.
                    customTabsIntent.launchUrl(
                        requireActivity(),
                        Uri.parse(link.trim())
                    )
                } else {
                    val intent =
                        Intent(Intent.ACTION_VIEW, Uri.parse(link.trim()))
                    startActivity(intent)
                }
            }
        }

        // Posted so that it runs after layout. The spinner starts only if no rows exist yet, so a
        // fetch that has already filled the list leaves it off.
        swipeLayout.post {
            if (listView.count < 1) {
                swipeLayout.isRefreshing = true
            }
        }

        // The first load uses NamedLineupCallback, whose failure path posts its spinner stop so
        // that it runs after the post above.
        fetcher.fetchLineup("talk", requireActivity(), NamedLineupCallback("talk", this))
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // The ListView releases the adapter when the view goes away, and a new adapter is built on
        // the next onCreateView.
        listView.adapter = null
    }

    companion object {
        /**
         * The section number goes into the arguments bundle, which the framework keeps when it
         * recreates the fragment.
         */
        fun newInstance(sectionNumber: Int): LineupFragment {
            val fragment =
                LineupFragment()
            val args = Bundle()
            args.putInt("section_number", sectionNumber)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TagLogger.debug(LineupFragmentTag.tag, "onCreate")

    }

    /**
     * Each getView inflates a fresh row, a header row or a lineup row, chosen by the item's
     * isHeader flag.
     */
    class LineupAdapter(context: Context, private val items: MutableList<ListItem>) : ArrayAdapter<ListItem>(context, 0, items) {
            private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                TagLogger.debug(LineupFragmentTag.tag, "getView")
                val item: ListItem? = items[position]
                // convertView is returned only when the item is null, and otherwise it is replaced
                // by a new inflation.
                var rowView: View? = convertView
                if (item != null) {
                    if (item.isHeader) {
                        item as HeaderItem

                        rowView = inflater.inflate(R.layout.items_row_header, parent, false)

                        // setOnClickListener marks the row clickable even with a null listener, so
                        // the row takes the tap itself and the ListView's item click listener does
                        // not run for header rows.
                        rowView!!.setOnClickListener(null)
                        rowView.setOnLongClickListener(null)
                        rowView.isLongClickable = false

                        val header = rowView.findViewById<View>(R.id.headerTitle) as TextView

                        header.text = item.title
                    } else {
                        item as LineupItemView
                        TagLogger.debug(LineupFragmentTag.tag, "Position: $position")

                        rowView = inflater.inflate(R.layout.items_row_lineup, parent, false)
                        val title = rowView!!.findViewById<View>(R.id.artist) as TextView
                        val description = rowView.findViewById<View>(R.id.description) as TextView

                        title.text = item.showName
                        // time holds the "start - end" text built by the callbacks.
                        description.text = item.time

                        // Rows whose link is empty take their own taps in the same way, so only
                        // rows with links reach the item click listener.
                        if (item.link!!.isEmpty()) {
                            rowView.setOnClickListener(null)
                            rowView.setOnLongClickListener(null)
                            rowView.isLongClickable = false
                        }
                    }
                }
                return rowView!!
            }
    }


    /**
     * Handles refresh results. The fragment parameter is used only to find the host activity on
     * failure.
     */
    inner class LineupCallback(private val fragment : LineupFragment) : LineupFetcher.LineupCallback {
        override fun onLineupLoaded(lineupList: List<ProgramSlot>, alwaysExecuted: Boolean) {
            TagLogger.debug(LineupFragmentTag.tag, "Lineup callback")

            // Headers are added only when the day differs from the previous slot's day, so slots
            // must arrive grouped by day. For example, days Mon, Mon, Tue give: Mon header, slot,
            // slot, Tue header, slot. A day that reappears later gets a second header.
            items.clear()
            var previousDay = ""
            for (i in lineupList.indices) {
                val item = lineupList[i]
                if (previousDay != item.day) {
                    previousDay = item.day
                    items.add(HeaderItem(item.day))
                }
                // Start and end are joined with " - ", so 09:00 and 10:00 become "09:00 - 10:00".
                items.add(LineupItemView(item.showName, item.startTime + " - " + item.endTime, item.link))
            }
            lineupAdapter?.notifyDataSetChanged()

            // The spinner is stopped only when the fetcher passes alwaysExecuted as true.
            if (alwaysExecuted) {
                swipeLayout.isRefreshing = false
            }

        }

        override fun onLineupFailed() {
            val hostActivity = fragment.activity
            if (hostActivity != null) {
                // The toast is posted to the UI thread, while the spinner stop below runs on the
                // calling thread.
                hostActivity.runOnUiThread {
                    Toast.makeText(fragment.activity, R.string.error_loading, Toast.LENGTH_LONG).show()
                }
                swipeLayout.isRefreshing = false
            }
        }

    }

    /**
     * Used for the first load. It rebuilds the list the same way as LineupCallback, and name
     * appears only in the log.
     */
    inner class NamedLineupCallback(private val name: String, private val fragment : LineupFragment ) : LineupFetcher.LineupCallback {

        override fun onLineupLoaded(lineupList: List<ProgramSlot>, alwaysExecuted: Boolean) {
            TagLogger.debug(LineupFragmentTag.tag, "got lineup for: $name")
            items.clear()
            var previousDay = ""
            for (i in lineupList.indices) {
                val item = lineupList[i]
                if (previousDay != item.day) {
                    previousDay = item.day
                    items.add(HeaderItem(item.day))
                }
                items.add(LineupItemView(item.showName, item.startTime + " - " + item.endTime, item.link))
            }

            lineupAdapter?.notifyDataSetChanged()

            if (alwaysExecuted) {
                swipeLayout.isRefreshing = false
            }
        }

        override fun onLineupFailed() {
            val hostActivity = fragment.activity
            if (hostActivity != null) {
                hostActivity.runOnUiThread {
                    Toast.makeText(fragment.activity, R.string.error_loading, Toast.LENGTH_LONG).show()
                }
                // Offline, this runs within onCreateView: posted, it follows the spinner's start.
                swipeLayout.post { swipeLayout.isRefreshing = false }
            }
        }

    }

}
