package holders

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** The one base of the episode list's rows, so one adapter holds headers and episodes. */
open class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
