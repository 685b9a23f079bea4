package app.links;

/**
 * Supplies the {@link LinkMessage} for a link action.
 */
@FunctionalInterface
public interface MessageProvider {

    /**
     * Returns the message for the current action.
     *
     * @return a {@link LinkMessage} instance
     */
    LinkMessage getMessage();
}
