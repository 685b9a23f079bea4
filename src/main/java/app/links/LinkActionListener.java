package app.links;

/**
 * Listener for the actions requested by links.
 */
public interface LinkActionListener {
    void onWebViewRequested(WebViewRequest request);

    /**
     * Takes a provider, so the listener decides when to obtain the message.
     */
    void onBrowserRequested(MessageProvider messageProvider);

    void onReplaceRequested(ReplaceRequest request);

    void onNavigationChanged(NavigationChange change);
}
