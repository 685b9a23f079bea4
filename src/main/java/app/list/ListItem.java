/*
 * Lets list code tell header and separator rows from ordinary entries.
 */
package app.list;

public interface ListItem {
    boolean isHeader();

    boolean isSeparator();
}
