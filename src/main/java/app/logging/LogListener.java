package app.logging;

/**
 * Listener handed to {@link Logger#addLogListener}. The served push SDK (OneSignal 5.1.20) has no
 * log-listener hook, so nothing is delivered to it yet.
 */
public interface LogListener {
}
