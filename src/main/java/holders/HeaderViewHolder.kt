package holders

import android.view.View
import android.widget.TextView
import net.selvabex.afr.R

/** A header row of the episode list (item_header): the show name over its downloaded episodes. */
class HeaderViewHolder(itemView: View) : ItemViewHolder(itemView) {
    val textView: TextView = itemView.findViewById(R.id.headerTitle)
}
