package app.items

import app.list.ListItem

/** A section title row. */
class HeaderItem(val title: String) : ListItem {
    override fun isHeader(): Boolean = true

    override fun isSeparator(): Boolean = false
}
