package holders

import android.view.View
import android.widget.TextView
import net.selvabex.afr.R

/** A header row of the episode list: one text. */
class HeaderViewHolder(itemView: View) : ItemViewHolder(itemView) {
    val textView: TextView = itemView.findViewById<View>(R.id.headerTitle) as TextView
}
