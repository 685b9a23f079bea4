package app.items

import app.list.ListItem

/** A played song row: its display number, title and artist, and its index in the songs queue. */
class SongItem(val number: String, val title: String, val artist: String, val position: Int) : ListItem {
    override fun isHeader(): Boolean = false

    override fun isSeparator(): Boolean = false
}
