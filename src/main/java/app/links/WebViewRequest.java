package app.links;

/** A link's request to open its target in an in-app web view. */
public interface WebViewRequest {
}
