package app.browse

import app.list.ListItem

/** A plain text row (a placeholder such as "Loading..."), drawn as a header. */
class TextItem(val text: String) : ListItem {
    fun text(): String = text

    override fun isHeader(): Boolean = true

    override fun isSeparator(): Boolean = false
}
