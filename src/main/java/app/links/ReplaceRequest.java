package app.links;

/** A link's request to replace the shown content with its target. */
public interface ReplaceRequest {
}
