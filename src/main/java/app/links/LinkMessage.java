package app.links;

/** The message a link action belongs to. */
public interface LinkMessage {
}
