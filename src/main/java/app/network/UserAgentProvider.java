package app.network;

/** Supplies the user-agent string recorded with each heartbeat. */
public interface UserAgentProvider {
    String getUserAgent();
}
