package app.playback2

import app.list.ListItem

/** A lineup row: the show's name, its "start - end" time and its link (empty when it has none). */
class LineupItemView(val showName: String, val time: String, val link: String?) : ListItem {
    override fun isHeader(): Boolean = false

    override fun isSeparator(): Boolean = false
}
