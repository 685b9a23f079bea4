package holders

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Base of the episode list's row holders (episode rows and header rows). */
open class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
