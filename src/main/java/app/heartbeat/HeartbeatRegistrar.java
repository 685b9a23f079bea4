package app.heartbeat;

/** Marker for parts that want heartbeats recorded; while one is registered, flush records. */
public interface HeartbeatRegistrar {
}
