package app.device;

/** Identifies the app instance; its id names the heartbeat store. */
public interface AppInfo {
    String getAppId();
}
