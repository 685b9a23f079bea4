package app.listitem;

import app.list.ListItem;

/** A plain text row, such as the "Loading..." placeholder, shown as a header (never tapped). */
public record TextItem(String text) implements ListItem {
    @Override
    public boolean isHeader() {
        return true;
    }

    @Override
    public boolean isSeparator() {
        return false;
    }
}
